/*
 * Launches the real Processing sketch once for the whole class and drives its game logic from the
 * test thread. Before any test runs, the sketch draws a few frames and then stops looping, so
 * afterwards `frames` draws exactly one `draw()` per `redraw()` request and waits for `frameCount`
 * to rise. Key handling is simulated by setting `key` and `keyCode` and calling the handlers
 * directly, and private fields are read by reflection. Every test shares the same sketch, so
 * `play()` resets it to an empty city, and the start-screen test is ordered first, before the
 * other tests change the screen flags.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;

/** Starts the real sketch on the display (Xvfb in CI) and drives it through its key handlers and frames. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EscapeFromMonsterCityTest
{
	/**
	 * Shared by every test, so state left by one test carries into the next unless it is reset.
	 */
	static EscapeFromMonsterCity sketch;

	@BeforeAll
	static void launch() throws Exception
	{
		sketch = new EscapeFromMonsterCity();
		// `runSketch` starts the animation thread and returns, so the wait below is what ensures
		// the sketch is really drawing.
		PApplet.runSketch(new String[]{"--bgcolor=#ECE9D8", "EscapeFromMonsterCity"}, sketch);
		// Waits up to 30 seconds for three frames and fails the whole class if drawing never
		// starts.
		long end = System.currentTimeMillis() + 30000;
		while (sketch.frameCount < 3 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(sketch.frameCount >= 3, "the sketch did not start drawing");
		// From here on, frames are drawn only on `redraw()`, which lets each test step the game
		// one frame at a time.
		sketch.noLoop();
		// Let a frame that was under way finish before the tests touch the state.
		for (int count = -1; count != sketch.frameCount; Thread.sleep(200))
			count = sketch.frameCount;
	}

	/** Runs n frames of draw() on the animation thread, one at a time. */
	static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++) {
			// Compares against the count from before the request, waiting up to 5 seconds for it
			// to rise; a stalled animation thread fails the test instead of hanging.
			int count = sketch.frameCount;
			sketch.redraw();
			long end = System.currentTimeMillis() + 5000;
			while (sketch.frameCount == count && System.currentTimeMillis() < end)
				Thread.sleep(1);
			assertTrue(sketch.frameCount > count, "no frame was drawn");
		}
	}

	static void press(int key, int keyCode)
	{
		// Arrow keys are passed as `CODED` with the arrow in `keyCode`; letters pass the character
		// and its upper-case code.
		sketch.key = (char) key;
		sketch.keyCode = keyCode;
		sketch.keyPressed();
	}

	static void release(int key, int keyCode)
	{
		sketch.key = (char) key;
		sketch.keyCode = keyCode;
		sketch.keyReleased();
	}

	static double field(String name) throws Exception
	{
		// Throws if the field does not exist, and fails with a cast error if its value is not a
		// number.
		Field field = EscapeFromMonsterCity.class.getDeclaredField(name);
		field.setAccessible(true);
		return ((Number) field.get(sketch)).doubleValue();
	}

	/** A game in play in an empty city, with no key held. */
	static void play()
	{
		// After restart, the city is emptied so that nothing blocks or catches the player, and
		// held-key flags left by earlier tests are cleared.
		sketch.restart();
		sketch.buildings.clear();
		sketch.monsters.clear();
		sketch.up = sketch.down = sketch.left = sketch.right = sketch.z = false;
		sketch.showStartScreen = sketch.showEndScreen = false;
		sketch.playing = true;
	}

	@Test
	@Order(1)
	void startShowsTheStartScreen() throws Exception
	{
		// Ordered first because the later tests overwrite `showStartScreen` and `playing`.
		assertEquals("Escape from Monster City", sketch.frame.getTitle());
		assertEquals(500, sketch.width);
		assertEquals(500, sketch.startScreen.width);
		assertEquals(500, sketch.endScreen.width);
		assertTrue(sketch.showStartScreen);
		assertFalse(sketch.playing);
	}

	@Test
	void spaceOnTheStartScreenBeginsPlay() throws Exception
	{
		sketch.showStartScreen = true;
		sketch.showEndScreen = sketch.playing = false;
		// A key other than space leaves the start screen up.
		press('a', 'A');
		release('a', 'A');
		frames(1);
		assertTrue(sketch.showStartScreen);
		assertFalse(sketch.playing);
		press(' ', ' ');
		release(' ', ' ');
		frames(1);
		assertFalse(sketch.showStartScreen);
		assertTrue(sketch.playing);
	}

	@Test
	void upAndDownWalkAlongTheHeading() throws Exception
	{
		play();
		// The player starts at (500, 500), and one frame with up held moves him one unit along
		// (cos, sin) of the heading in degrees.
		double heading = Math.toRadians(field("heading"));
		press(PApplet.CODED, PApplet.UP);
		frames(1);
		assertEquals(500 + Math.cos(heading), field("playerX"), 1e-3);
		assertEquals(500 + Math.sin(heading), field("playerY"), 1e-3);
		// With up and down both held, the second frame still moves forward, so x reaches 500 +
		// 2cos; releasing up then lets down step back one unit.
		press(PApplet.CODED, PApplet.DOWN);
		frames(1);
		assertEquals(500 + 2 * Math.cos(heading), field("playerX"), 1e-3, "up wins over down");
		release(PApplet.CODED, PApplet.UP);
		frames(1);
		assertEquals(500 + Math.cos(heading), field("playerX"), 1e-3);
		assertEquals(500 + Math.sin(heading), field("playerY"), 1e-3);
		release(PApplet.CODED, PApplet.DOWN);
	}

	@Test
	void leftAndRightTurnThreeDegreesAFrame() throws Exception
	{
		play();
		// Left takes 3 degrees off per frame and right adds 3: two left frames give −6, one right
		// frame gives −3, and a frame with no key leaves it there.
		double heading = field("heading");
		press(PApplet.CODED, PApplet.LEFT);
		frames(2);
		assertEquals(heading - 6, field("heading"), 1e-9);
		release(PApplet.CODED, PApplet.LEFT);
		press(PApplet.CODED, PApplet.RIGHT);
		frames(1);
		release(PApplet.CODED, PApplet.RIGHT);
		frames(1);
		assertEquals(heading - 3, field("heading"), 1e-9);
	}

	@Test
	void zRunsFiveTimesAsFast() throws Exception
	{
		play();
		double heading = Math.toRadians(field("heading"));
		// With z held, one frame of walking covers 5 units instead of 1.
		press('z', 'Z');
		press(PApplet.CODED, PApplet.UP);
		frames(1);
		release('z', 'Z');
		release(PApplet.CODED, PApplet.UP);
		assertEquals(500 + 5 * Math.cos(heading), field("playerX"), 1e-3);
		assertEquals(500 + 5 * Math.sin(heading), field("playerY"), 1e-3);
	}

	@Test
	void aBuildingStopsThePlayerOnOneAxisAndHeSlidesAlongIt() throws Exception
	{
		play();
		// Turn until the heading is diagonal enough to move on both axes.
		press(PApplet.CODED, PApplet.RIGHT);
		// Folds the heading into [0, 90); a value of 30 to 60 keeps both |cos| and |sin| at 0.5 or
		// more, so a single step moves on both axes. For example, −3 becomes 87, and right keeps
		// turning until the value falls in range.
		for (double diagonal; (diagonal = (field("heading") % 90 + 90) % 90) < 30 || diagonal > 60; )
			frames(1);
		release(PApplet.CODED, PApplet.RIGHT);
		double heading = Math.toRadians(field("heading"));
		// +1 when walking toward larger x, −1 toward smaller x.
		double side = Math.signum(Math.cos(heading));
		// A wall 20 wide and 200 long, 0.25 from the player's edge on the side he walks toward.
		sketch.buildings.add(sketch.new Building((float) (500 + side * 20.25), 500, 20, 200, 100));
		press(PApplet.CODED, PApplet.UP);
		frames(1);
		release(PApplet.CODED, PApplet.UP);
		// The wall stops the x step, since 0.25 is less than any step of at least 0.5, while y
		// still advances by sin because the wall is 200 long.
		assertEquals(500, field("playerX"), 1e-3);
		assertEquals(500 + Math.sin(heading), field("playerY"), 1e-3);
	}

	@Test
	void buildingsFartherThan300MoveToThePlayersOtherSide() throws Exception
	{
		play();
		// Each coordinate is 301 from the player, so after one frame it is placed 300 away on the
		// opposite side: 199 becomes 800 and 801 becomes 200.
		EscapeFromMonsterCity.Building building = sketch.new Building(199, 801, 30, 30, 100);
		sketch.buildings.add(building);
		frames(1);
		assertEquals(800, building.bX, 1e-3);
		assertEquals(200, building.bY, 1e-3);
	}

	@Test
	void monstersChaseStopAndComeBack() throws Exception
	{
		play();
		EscapeFromMonsterCity.Monster near = sketch.new Monster(580, 500, 20);
		near.heading = 180;
		EscapeFromMonsterCity.Monster between = sketch.new Monster(500, 650, 20);
		EscapeFromMonsterCity.Monster far = sketch.new Monster(500, 750, 20);
		far.chasing = true;
		EscapeFromMonsterCity.Monster left = sketch.new Monster(199, 500, 20);
		EscapeFromMonsterCity.Monster below = sketch.new Monster(500, 801, 20);
		// Buildings in the bands where the monsters come back, to be avoided.
		sketch.buildings.add(sketch.new Building(790, 400, 60, 60, 100));
		sketch.buildings.add(sketch.new Building(600, 210, 60, 60, 100));
		for (EscapeFromMonsterCity.Monster monster : new EscapeFromMonsterCity.Monster[]{near, between, far, left, below})
			sketch.monsters.add(monster);
		frames(1);

		// The monster 80 away starts chasing and steps 3 toward the player; the one 150 away stays
		// idle, and the chasing one 250 away stops and does not move.
		assertTrue(near.chasing);
		assertEquals(577, near.x, 1e-3);
		assertFalse(between.chasing);
		assertEquals(650, between.y, 1e-3);
		assertFalse(far.chasing);
		assertEquals(750, far.y, 1e-3);

		// A monster over 300 off on one axis reappears in a 25-wide band at the far edge on the
		// other side, within 250 of the player on the other axis, and clear of the buildings
		// placed in those bands.
		assertTrue(left.x >= 775 && left.x <= 800, "put back on the right: " + left.x);
		assertTrue(left.y >= 250 && left.y <= 750);
		assertTrue(below.y >= 200 && below.y <= 225, "put back on top: " + below.y);
		assertTrue(below.x >= 250 && below.x <= 750);
		for (Object building : sketch.buildings) {
			assertFalse(sketch.doesMonsterCollideBuilding(left, (EscapeFromMonsterCity.Building) building));
			assertFalse(sketch.doesMonsterCollideBuilding(below, (EscapeFromMonsterCity.Building) building));
		}

		// Gives the signed shortest turn from the first angle to the second: 350 to 10 is +20, 10
		// to 350 is −20, and 550 and −170 are both 190 modulo 360, so the turn is 0.
		assertEquals(20, near.getRotationalDistance(350, 10), 1e-9);
		assertEquals(-20, near.getRotationalDistance(10, 350), 1e-9);
		assertEquals(0, near.getRotationalDistance(550, -170), 1e-9);
	}

	@Test
	void aMonsterTouchingThePlayerEndsTheGame() throws Exception
	{
		play();
		// A monster 25 from the player ends the game within one frame.
		sketch.monsters.add(sketch.new Monster(525, 500, 20));
		frames(1);
		assertTrue(sketch.showEndScreen);
	}

	@Test
	void spaceOnTheEndScreenGivesAFreshCity() throws Exception
	{
		play();
		press(PApplet.CODED, PApplet.UP);
		frames(1);
		release(PApplet.CODED, PApplet.UP);
		sketch.monsters.add(sketch.new Monster((float) field("playerX") + 20, (float) field("playerY"), 20));
		frames(1);
		assertTrue(sketch.showEndScreen);
		// Space on the end screen rebuilds the city: the player is back at (500, 500), buildings
		// do not overlap each other or his 20-wide square, and monsters start at least 100 away
		// and outside every building.
		press(' ', ' ');
		release(' ', ' ');
		frames(1);
		assertFalse(sketch.showEndScreen);
		assertTrue(sketch.showStartScreen);
		assertEquals(500, field("playerX"));
		assertEquals(500, field("playerY"));
		assertFalse(sketch.buildings.isEmpty());
		for (int i = 0; i < sketch.buildings.size(); i++) {
			EscapeFromMonsterCity.Building building = (EscapeFromMonsterCity.Building) sketch.buildings.get(i);
			for (int j = i + 1; j < sketch.buildings.size(); j++)
				assertFalse(sketch.doBuildingsCollide(building, (EscapeFromMonsterCity.Building) sketch.buildings.get(j)));
			assertFalse(Math.abs(building.bX - 500) < 10 + building.xLength / 2 && Math.abs(building.bY - 500) < 10 + building.yLength / 2);
		}
		for (Object object : sketch.monsters) {
			EscapeFromMonsterCity.Monster monster = (EscapeFromMonsterCity.Monster) object;
			assertTrue(PApplet.dist(500, 500, monster.x, monster.y) >= 100);
			for (Object building : sketch.buildings)
				assertFalse(sketch.doesMonsterCollideBuilding(monster, (EscapeFromMonsterCity.Building) building));
		}
	}

	@Test
	void xAndCNudgeTheLightAndPrintIt() throws Exception
	{
		// `System.out` is swapped to capture what the handlers print, and restored in `finally` so
		// that later output still appears even if a handler throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Each x adds 0.01 and each c takes 0.01 off, with one printed line per press: 0.01,
			// 0.02, 0.01.
			sketch.lightZ = 0;
			press('x', 'X');
			press('x', 'X');
			press('c', 'C');
		} finally {
			System.setOut(out);
		}
		assertEquals(0.01f, sketch.lightZ, 1e-6);
		// `\R` splits on any kind of line break, so the count holds on every platform.
		String[] lines = printed.toString().trim().split("\\R");
		assertEquals(3, lines.length);
		assertEquals(0.02f, Float.parseFloat(lines[1]), 1e-6);
		assertEquals(0.01f, Float.parseFloat(lines[2]), 1e-6);
	}
}
