import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class EscapeFromMonsterCity extends PApplet
{
	PImage startScreen, endScreen;
	boolean showStartScreen=true, playing=false, showEndScreen=false;

	private double heading = 0.0;
	private float playerX = 500.0f, playerY = 500.0f;
	private float playerWidth = 10.0f;
	
	boolean up, down, left, right, z;
	float lightZ = 0.0f;

	ArrayList monsters = new ArrayList(), buildings = new ArrayList();

	public void setup()
	{
		if(!online)
			frame.setTitle("Escape from Monster City");
		// P3D is required for spotLight and box.
		size(500, 500, P3D);
		startScreen = loadImage("StartScreen.png");
		endScreen = loadImage("EndScreen.png");
		restart();
	}

	public void restart()
	{
	    /* Initial player location */
		playerX = 500.0f;
		playerY = 500.0f;

	    /* Clear the buildings and monsters from the last game */
		buildings.clear();
		monsters.clear();

	    heading = random(360);

	    /* Make 50 attempts at placing a building within the range of [200, 800] for x, y.
	     * With random x and y dimensions and a z dimension between 50 and 200 */
	    for(int i = 0; i < 50; i++) {
	      float buildX = random(200.0f, 800.0f);
	      float buildY = random(200.0f, 800.0f);
	      float buildXLength = random(25.0f, 100.0f);
	      float buildYLength = random(25.0f, 100.0f);
	      float buildZLength = random(50.0f, 200.0f);
	      
	      Building building = new Building(buildX, buildY, buildXLength, buildYLength, buildZLength);
	      
	      boolean collides = false;
	      for(int n = 0; n < buildings.size(); n++) {
	          /* If this new building collides with a building, ignore it */
	          if(doBuildingsCollide(building, (Building)buildings.get(n))) {
	              collides = true;
	              break;
	          }
	      }
	      if(collides)
	          continue;
	          
	      /* If this new building collides with the player, ignore it */
	      if(playerY + playerWidth > building.bY - building.yLength / 2 && playerY - playerWidth < building.bY - building.yLength / 2 + building.yLength
	              && playerX + playerWidth > building.bX - building.xLength / 2 && playerX - playerWidth < building.bX - building.xLength / 2 + building.xLength)
	          continue;
	          
	      buildings.add(building);
	    }

	    /** Make 10 attempts at creating a monster. With random x and y coords and random size between 20 and 30 */
	    for (int i=0;i<10;i++)
	    {	
	    	/* Create a monster */
	    	float monsterX = random(0, 1000);
	        float monsterY = random(0, 1000);
	        float monsterSize = random(20, 30);
	        
	        Monster monster = new Monster(monsterX, monsterY, monsterSize);
	        
	        /* If this new monster is too close to the player, ignore it */
	        if(dist(playerX, playerY, monsterX, monsterY) < 100)
        		continue;
	        
	        /* If this new monster intersects with a building, ignore it */
	        boolean collides = false;
	        for(int a = 0; a < buildings.size(); a++) {
	        	if(doesMonsterCollideBuilding(monster, (Building)buildings.get(a))) {
	        		collides = true;
	        		break;
	        	}
	        }
	        if(collides)
	        	continue;
	        
	        monsters.add(monster);
	    }
	}

	public void draw()
	{
		background(2.75f);

		if (showStartScreen)
		{
			image(startScreen, 0, 0);
			return;
		}
		else if (showEndScreen)
		{
			fill(0);
			rect(0, 0, width, height);
			image(endScreen, 0, 0);
			return;
		}

		// The light sits above the screen centre at z 1000 and points almost straight down. It is
		// tilted slightly (0.075) toward the heading, with a 90-degree cone.
		spotLight(255.0f, 255.0f, 255.0f, 250.0f, 250.0f, 1000.0f, (float) (0.075f * Math.cos(Math.toRadians(heading))), (float) (0.075f * Math.sin(Math.toRadians(heading))), -1.0f, (float) Math.PI / 2, 300.0f);

		double playerSpeedX = 0.0, playerSpeedY = 0.0;
		double speed = 0.0;

		
		// Up takes priority when both up and down are held.
		if(up)
			speed = 1.0;
		else if(down)
			speed = -1.0;
			
		/* Allow running by holding down on z */
		if(z)
			speed *= 5;
		
		/* Turn the player */
		if(left)
			heading -= 3.0;
		// Screen y grows downward, so adding to the heading turns clockwise on screen.
		if(right)
			heading += 3.0;

		/* Calculate the player speed, based on heading */
		playerSpeedX = speed * Math.cos(Math.toRadians(heading));
		playerSpeedY = speed * Math.sin(Math.toRadians(heading));

		/* Collision detection */
		for (int j=0;j<buildings.size();j++)
		{
			Building building = (Building)buildings.get(j);
			
			/* Check for X axis collision */
			if (playerY+playerWidth > building.bY-building.yLength/2 && playerY-playerWidth < building.bY-building.yLength/2+building.yLength && playerX+playerSpeedX+playerWidth > building.bX-building.xLength/2 && playerX+playerSpeedX-playerWidth < building.bX-building.xLength/2+building.xLength)
			{	
				// X and Y are tested separately, each against the other axis's current position.
				// Blocking one axis still lets the player slide along a wall.
				playerSpeedX = 0;
			}
			
			/* Check for Y axis collision */
			if (playerX+playerWidth > building.bX-building.xLength/2 && playerX-playerWidth < building.bX-building.xLength/2+building.xLength && playerY+playerSpeedY+playerWidth > building.bY-building.yLength/2 && playerY+playerSpeedY-playerWidth < building.bY-building.yLength/2+building.yLength)
			{
				playerSpeedY = 0;
			}
			
			/* Recycle the buildings that go off of the screen to create the illusion of moving forever */
			if (building.bX < playerX-300)
			{
				// Buildings are kept within ±300 of the player. The window shows only ±250, so the
				// jump happens off screen and the city appears endless.
				building.bX = playerX+300;
			}
			else if (building.bX > playerX+300)
			{
				building.bX = playerX-300;
			}
			
			if (building.bY < playerY-300)
			{
				building.bY = playerY+300;
			}
			else if (building.bY > playerY+300)
			{
				building.bY = playerY-300;
			}
		}
		
		/* Move the player, relative to collisions */
		playerX += playerSpeedX;
		playerY += playerSpeedY;

		/* Draw the buildings */
		for (int i=0;i<buildings.size();i++)
		{
			Building building = (Building)buildings.get(i);
			building.drawBuilding();
		}
		
		/**
		 * Draw the player
		 */
		normal(0, 0, 1);
		pushMatrix();
		fill(color(255,255,255));
		translate(250, 250);
		ellipse(0, 0, playerWidth*2, playerWidth*2);

		// Eyes sit on the body's edge at ±45 degrees from the heading.
		float eye1X = (float) (playerWidth * Math.cos(Math.toRadians(heading - 45)));
		float eye1Y = (float) (playerWidth * Math.sin(Math.toRadians(heading - 45)));

		fill(color(255, 255, 255));
		ellipse(eye1X, eye1Y, 10, 10);
		fill(color(0, 0, 0));
		ellipse(eye1X, eye1Y, 2, 2);

		float eye2X = (float) (playerWidth * Math.cos(Math.toRadians(heading + 45)));
		float eye2Y = (float) (playerWidth * Math.sin(Math.toRadians(heading + 45)));

		fill(color(255, 255, 255));
		ellipse(eye2X, eye2Y, 10, 10);
		fill(color(0, 0, 0));
		ellipse(eye2X, eye2Y, 2, 2);
		popMatrix();
		
		/* Draw the monsters */
		for (int i=0;i<monsters.size();i++)
		{
			Monster monster = (Monster)monsters.get(i);
			monster.step();
			monster.drawMonster();
		}
	}
	
	public boolean doesMonsterCollideBuilding(Monster monster, Building building)
	{
		/* Check for collision */	
		if ( monster.y+monster.monsterSize > building.bY-building.yLength/2 && monster.y-monster.monsterSize < building.bY-building.yLength/2+building.yLength 
				&& monster.x+monster.monsterSize > building.bX-building.xLength/2 &&monster.x-monster.monsterSize < building.bX-building.xLength/2+building.xLength )
		{
			return true;
		}
		
		return false;
	}
	
	public boolean doBuildingsCollide(Building building, Building otherBuilding)
	{
	  // Strict comparisons mean buildings that only touch along an edge are not counted as
	  // overlapping.
	  if(building.bX - building.xLength/2 < otherBuilding.bX + otherBuilding.xLength/2
				&& building.bX + building.xLength/2 > otherBuilding.bX - otherBuilding.xLength/2
				&& building.bY - building.yLength/2 < otherBuilding.bY + otherBuilding.yLength/2
				&& building.bY + building.yLength/2 > otherBuilding.bY - otherBuilding.yLength/2)
	  {
	    return true;
	  }
	  
	  return false;
	}

	public void keyPressed()
	{
		if (key == CODED)
		{
			if (keyCode == UP)
				up = true;
			else if (keyCode == DOWN)
				down = true;
			else if (keyCode == LEFT)
				left = true;
			else if (keyCode == RIGHT)
				right = true;
		} 
		else if (key == 'z')
		{
			z = true;
		} 
		else if (key == 'x')
		{
			lightZ = lightZ + .01f;
			println(lightZ);
		} 
		else if (key == 'c')
		{
			lightZ = lightZ - .01f;
			println(lightZ);
		}
	}

	public void keyReleased()
	{
		if (key == CODED)
		{
			if (keyCode == UP)
				up = false;
			else if (keyCode == DOWN)
				down = false;
			else if (keyCode == LEFT)
				left = false;
			else if (keyCode == RIGHT)
				right = false;
		}
		else if (key == 'z')
		{
			z = false;
		}
		else if (keyCode == ' ')
		{
			// Leaving the end screen calls restart so the next game gets a fresh city.
			if (showStartScreen)
			{
				showStartScreen = false;
				playing = true;
			}
			else if (showEndScreen)
			{
				showEndScreen = false;
				showStartScreen = true;
				restart();
			}
		}
	}

    /** Represents a building */
	class Building
	{
		float bX, bY, xLength, yLength, zLength, buildingFill;

		public Building(float bX, float bY, float xLength, float yLength, float zLength)
		{
			// The grey shade is chosen once, so it stays the same across frames and recycling.
			buildingFill = random(100, 255);
			this.bX = bX;
			this.bY = bY;
			this.xLength = xLength;
			this.yLength = yLength;
			this.zLength = zLength;
		}
		public void drawBuilding()
		{
			pushMatrix();
			fill(buildingFill);
			// The player stays fixed at the screen centre (250, 250), so the world is shifted by
			// the player's position. Example: bX = 600 and playerX = 500 draw at screen x 350.
			translate(bX-playerX+250, bY-playerY+250);
			box(xLength, yLength, zLength);
			popMatrix();
		}
	}
	
	/** Represents a monster */
	class Monster
	{
		float x, y, monsterSize;
		double heading = random(360f);
		double deltaHeading, speed, maxTurn = 10.0;
		boolean chasing = false;

		/* Creates a new monster, with x and y set to specified x and y */
		Monster(float x, float y, float monsterSize)
		{
			this.x = x;
			this.y = y;
			this.monsterSize = monsterSize;
		}
		
		/* Do one step of this Monster, which may adjust its heading */
		public void step()
		{	
			/* Compute the distance between the current monster and the player */
			double distance = dist(x, y, playerX, playerY);
			
			/* Did the monster catch the player? */
			if(distance < monsterSize + playerWidth)
				showEndScreen = true;
			
			// Starting at 100 but stopping only beyond 200 gives hysteresis. Between those
			// distances the previous chasing state is kept.
			if(distance < 100) /* Monster starts chasing the player, if available */
			{
				chasing = true;
			} else if(distance > 200) { /* Monster stops chasing the player */
				chasing = false;
			}

			/* Bring any monsters that went off the screen back */
			int ri = 0;
			boolean flag = false;

			/* Where is the monster? */
			if(x < playerX-300) /* Off to the left, move it to the right */
			{
				// 275–300 puts the monster just outside the visible half-width of 250. It stays
				// inside the 300 limit so the next frame does not wrap it again.
				x = playerX + random(275, 300);
				y = playerY + random(-250, 250);

				ri = 1;
				flag = true;
			}
			else if(x > playerX+300) /* Off to the right, move it to the left */
			{
				x = playerX - random(275, 300);
				y = playerY + random(-250, 250);

				ri = -1;
				flag = true;
			}

			int bi = 0;
			
			if(y < playerY-300) /* Off the top, move it to the bottom */
			{
				y = playerY + random(275, 300);
				x = playerX + random(-250, 250);

				bi = 1;
				flag = true;
			}
			else if(y > playerY+300) /* Off the bottom, move it to the top */
			{
				y = playerY - random(275, 300);
				x = playerX + random(-250, 250);

				bi = -1;
				flag = true;
			}

			/* Keep repositioning until there isn't a collision */
			while(flag)
			{
				// Both coordinates are re-picked on every pass until the monster's square overlaps
				// no building.
				flag = false;

				// ri and bi remember which edge was crossed, so each retry keeps the monster on
				// that side. A value of 0 means that axis is re-picked across the visible span.
				if(ri == 0)
					x = playerX + random(-250, 250);
				else if(ri < 0)
					x = playerX - random(275, 300);
				else if(ri > 0)
					x = playerX + random(275, 300);

				if(bi == 0)
					y = playerY + random(-250, 250);
				else if(bi < 0)
					y = playerY - random(275, 300);
				else if(bi > 0)
					y = playerY + random(275, 300);

				for(int i = 0; i < buildings.size(); i++)
				{
					Building building = (Building)buildings.get(i);
					
					if(doesMonsterCollideBuilding(this, building)) {
						flag = true;
						break;
					}
				}
			}
			
			/* Do the actual monster movements, if the monster is chasing a player */
			if(chasing)
			{
				double dx = playerX - x, dy = playerY - y;

				/* Compute the new angle for monster to travel in */
				double dh = Math.toDegrees(Math.atan2(dy, dx));				
				/* Compute the distance between the new heading and current heading */
				double rotationalDistance = getRotationalDistance(heading, dh);
				
				/* Gradually increase the turn to face the player */
				if(rotationalDistance < -10)
				{
					// deltaHeading keeps its value between frames and grows by a random amount up
					// to 10 per frame. The turn rate therefore ramps up, clamped to ±maxTurn.
					deltaHeading -= 10 * Math.random();
					deltaHeading = Math.max(-maxTurn, deltaHeading);
				} else if(rotationalDistance > 10) {
					deltaHeading += 10 * Math.random();
					deltaHeading = Math.min(maxTurn, deltaHeading);
				} else {
					// Within 10 degrees of the target the turn is cancelled outright, which lets
					// the speed check below pick the fast speed.
					deltaHeading = 0;
				}

				/* If the turn correction is 0 (looking in the correct direction), go fast */
				if(deltaHeading == 0)
					speed = 3;
				else /* Off course - go slow */
					speed = 1;

				heading += deltaHeading;

				/* Calculate the speed, based on heading */
				double monsterSpeedX = speed * Math.cos(Math.toRadians(heading));
				double monsterSpeedY = speed * Math.sin(Math.toRadians(heading));
				
				/* Collision detection */
				for (int j=0;j<buildings.size();j++)
				{
					Building building = (Building)buildings.get(j);
					
					/* Check for X axis collision */
					if (y+monsterSize > building.bY-building.yLength/2 && y-monsterSize < building.bY-building.yLength/2+building.yLength 
						&& x+monsterSpeedX+monsterSize > building.bX-building.xLength/2 &&x+monsterSpeedX-monsterSize < building.bX-building.xLength/2+building.xLength)
					{
						monsterSpeedX = 0;
					}
					
					/* Check for Y axis collision */
					if (x+monsterSize > building.bX-building.xLength/2 && x-monsterSize < building.bX-building.xLength/2+building.xLength 
							&& y+monsterSpeedY+monsterSize > building.bY-building.yLength/2 &&y+monsterSpeedY-monsterSize < building.bY-building.yLength/2+building.yLength)
						{
							monsterSpeedY = 0;
						}
				}
				
				/* Move the monster, relative to collisions */
				x += monsterSpeedX;
				y += monsterSpeedY;
			}
		}

		/* Draw the monster */
		public void drawMonster()
		{
			pushMatrix();
			fill(255);
			translate(x - playerX + 250, y - playerY + 250);
			ellipse(0, 0, monsterSize*2, monsterSize*2);

			float eye1X = (float) (0.6f * monsterSize * Math.cos(Math.toRadians(heading - 45)));
			float eye1Y = (float) (0.6f * monsterSize * Math.sin(Math.toRadians(heading - 45)));

			if(chasing)
				fill(color(255, 0, 0));
			else
				fill(color(255, 255, 255));
			ellipse(eye1X, eye1Y, 10, 10);
			
			if(chasing) {
				fill(color(0, 0, 0));
				ellipse(eye1X, eye1Y, 2, 2);
			}

			float eye2X = (float) (0.6f * monsterSize * Math.cos(Math.toRadians(heading + 45)));
			float eye2Y = (float) (0.6f * monsterSize * Math.sin(Math.toRadians(heading + 45)));

			if(chasing)
				fill(color(255, 0, 0));
			else
				fill(color(255, 255, 255));
			ellipse(eye2X, eye2Y, 10, 10);
			
			if(chasing) {
				fill(color(0, 0, 0));
				ellipse(eye2X, eye2Y, 2, 2);
			}
			
			popMatrix();
		}

		/* Given the current heading and desired heading, calculates the
		 * number of degrees to turn
		 */
		public double getRotationalDistance(double startingHeading, double desiredHeading)
		{
			// Wraps the raw difference into [-180, 180] so the monster turns the short way.
			// Example: from 350 to 10, the difference is -340, which becomes +20. The difference
			// is first reduced modulo 360, so headings that have grown past 360 work too.
			double headingDifference = (desiredHeading - startingHeading) % 360.0;

			if(Math.abs(headingDifference) <= 180.0)
				return headingDifference;
			else if(headingDifference < 0)
				return 360.0 + headingDifference;
			else if(headingDifference > 0)
				return headingDifference - 360.0;
			
			return 0;
		}

	}

	public static void main(String args[])
	{
		// The sketch name passed here must match this class name.
		PApplet.main(new String[]{"--bgcolor=#ECE9D8", "EscapeFromMonsterCity"});
	}
}
