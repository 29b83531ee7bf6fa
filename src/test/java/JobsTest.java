/*
 * Drives the game end to end through World's static entry points: each test loads a level from
 * text, presses and releases keys, advances whole frames with World.update, then reads the player
 * kart's fields, the object list, the messages and the sound state. The helpers build on one
 * another: flat gives the tile rows, play loads them and settles the kart, and frames, until and
 * tap advance time while keys are held or pressed for one frame. All game state is static and
 * shared, so reset must run before every test and no test relies on another having run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.Test;

/** One test a job of the game, played through World as the window plays it. */
public class JobsTest {
	/**
	 * Key bits passed to World.keyPressed and World.keyReleased; tests also pass the plain values
	 * 1 and 8 for the other keys they use.
	 */
	static final int RIGHT = 0x2000, LEFT = 0x1000, UP = 0x400, DOWN = 0x800, FIRE = 0x4000;

	/**
	 * Game state lives in static fields shared by every test, so these flags, the first level's
	 * completion and the held keys are put back before each test; RulesTest reuses this method for
	 * the same reason.
	 */
	@Before
	public void reset() {
		Config.debug = 0;
		World.timeAttack = false;
		World.completed[0] = false;
		World.keyReleased(-1);
		GloftSOUN.looping = false;
		Game.handler.timedOut = false;
	}

	// Flat ground at y = 260 under 40 columns of 20 px.
	static String[] flat() {
		// Rows 0 to 12 are empty and rows 13 to 15 solid, so with 20 px tiles the ground's top
		// edge is 13 * 20 = 260.
		String[] rows = new String[16];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (i < 13 ? "." : "#").repeat(40);
		}
		return rows;
	}

	// Loads a level with the kart's start at (40, 250) and lets the kart rise.
	static PlayerKart play(String[] rows, String lines) {
		// The level text is built in the order the loader reads it: a time line, the tile rows
		// between tiles and end, the start point, then the caller's extra lines.
		World.load("time 300\ntiles\n" + String.join("\n", rows) + "\nend\nstart 40 250\n" + lines);
		// The start test shows the kart appearing 6 px below its resting y of 259 and needing
		// these 6 updates to settle, so every test begins with the kart standing still on the
		// ground.
		frames(6);
		return GameObject.player;
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			World.update();
		}
	}

	// Plays frames until done holds, at most max of them.
	static void until(int max, java.util.function.BooleanSupplier done) {
		// The condition is checked before each update, so nothing is played if it already holds;
		// running out of frames is not a failure here, which is why callers assert the condition
		// afterwards.
		for (int i = 0; i < max && !done.getAsBoolean(); i++) {
			World.update();
		}
	}

	/**
	 * The key is seen as held for exactly one update and released before the next, which is how
	 * the tests trigger actions that must not repeat.
	 */
	static void tap(int key) {
		World.keyPressed(key);
		World.update();
		World.keyReleased(key);
	}

	/**
	 * Returns the first live object of the type, or null, which the tests use to check that an
	 * object has been destroyed.
	 */
	static GameObject find(int type) {
		for (int i = 0; i < World.objectCount; i++) {
			if (World.objects[i].type == type) {
				return World.objects[i];
			}
		}
		return null;
	}

	/**
	 * Positions and speeds are in 1/256 px, so 259 << 8 = 66304 gives back 259; the arithmetic
	 * shift rounds negatives down.
	 */
	static int px(int units) {
		return units >> 8;
	}

	@Test
	public void startRaisesTheKartAtTheFirstStartPointOfTheShippedLevel() {
		World.loadLevel(0);
		PlayerKart kart = GameObject.player;
		// Before the first updates the kart shows anim 166 at 6 px below its resting y and lacks
		// flag 0x2000000; six frames later it rests at y 259 with anim 0 and the flag set.
		assertEquals(166, kart.anim());
		assertEquals(259 + 6, px(kart.posY));
		assertEquals(0, kart.flags & 0x2000000);
		frames(6);
		assertEquals(40, px(kart.posX));
		assertEquals(259, px(kart.posY));
		assertEquals(0, kart.anim());
		assertNotEquals(0, kart.flags & 0x2000000);
		// vars[14] and vars[15] start at 3 and 30; later tests see vars[14] drop by one for each
		// lost kart and vars[15] spent while boosting.
		assertEquals(3, kart.vars[14]);
		assertEquals(30, kart.vars[15]);
		BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		World.draw(image.getGraphics());
		// The kart is drawn in screen space, so its pixel is read at its world x minus the camera
		// x.
		assertEquals(World.spriteSets[0].color, image.getRGB(40 - World.cameraX, 250) & 0xFFFFFF);
	}

	@Test
	public void drivingATrackSpeedsUpToTheCapAndTheOtherKeyBrakesAndTurns() {
		PlayerKart kart = play(flat(), "path 0 100 260 0 160 220 0 780 220");
		World.keyPressed(RIGHT);
		int sprites = 0;
		for (int i = 0; i < 30; i++) {
			World.update();
			// Each frame sets the bit of the anim shown, so the mask 28 = 4 | 8 | 16 below checks
			// that anims 2, 3 and 4 all appeared.
			sprites |= 1 << kart.anim();
		}
		assertEquals(1, kart.state);
		assertEquals(4 | 8 | 16, sprites & 28);
		// 6656 is 26 px per frame, the cap reached within 30 frames of holding RIGHT.
		assertEquals(6656, kart.groundSpeed);
		World.keyReleased(RIGHT);
		frames(2);
		assertTrue(kart.groundSpeed < 6656);
		World.keyPressed(LEFT);
		frames(2);
		// Pressing the opposite way first brakes with anim 13; held on, it turns the kart, which
		// keeps to the track in state 1 with negative velX.
		assertEquals(13, kart.anim());
		frames(30);
		assertEquals(1, kart.state);
		assertTrue(kart.velX < 0);
	}

	@Test
	public void onTheGroundWallsStopTheKartAndAtALedgeItTeetersThenFalls() {
		String[] rows = flat();
		// Rows 11 and 12 fill x 0 to 199 as a raised ledge whose top is at y 220, and row 10 puts
		// one more block on it at x 100 to 119.
		rows[11] = rows[12] = "#".repeat(10) + ".".repeat(30);
		rows[10] = ".".repeat(5) + "#" + ".".repeat(34);
		PlayerKart kart = play(rows, "");
		kart.posX = 150 << 8;
		// Placed one pixel above the ledge top, right of the block and 50 px from the drop at x
		// 200.
		kart.posY = 219 << 8;
		World.keyPressed(RIGHT);
		frames(5);
		World.keyReleased(RIGHT);
		// anim 10 is the teeter the kart shows once it has rolled to the ledge edge.
		until(20, () -> kart.anim() == 10);
		assertEquals(10, kart.anim());
		World.keyPressed(RIGHT);
		frames(10);
		assertEquals(259, px(kart.posY));
		World.keyReleased(RIGHT);
		World.keyPressed(LEFT);
		frames(30);
		// Driving back left it stops against the ledge side at x 200 plus its own half-width of 8,
		// the same 8 px the wall check in RulesTest shows.
		assertEquals(200 + 8, px(kart.posX));
		assertEquals(0, kart.velX);
	}

	@Test
	public void aJumpRisesHigherWhileHeldAndLandsOnTheGround() {
		PlayerKart kart = play(flat(), "");
		// Both jumps use one kart: the first must land within its 40 frames before the second
		// starts, which the state and velY checks below confirm.
		int tapped = jumpHeight(kart, 1);
		int held = jumpHeight(kart, 12);
		assertTrue(held > tapped + 10);
		assertEquals(0, kart.state);
		assertEquals(0, kart.velY);
		// 0x10 in the ground probe's first entry is the same bit the wall and ceiling probes set
		// on contact in RulesTest.
		assertEquals(0x10, kart.contacts[2][0] & 0x10);
		// Key 8 sends the kart off with forward speed, in state 16.
		tap(8);
		assertEquals(16, kart.state);
		assertTrue(kart.velX > 0);
	}

	/**
	 * Holds UP, lets it go after update number held, and returns the greatest rise in px over 40
	 * frames; y grows downward, so the highest point is the smallest posY.
	 */
	static int jumpHeight(PlayerKart kart, int held) {
		int ground = kart.posY;
		int top = ground;
		World.keyPressed(UP);
		for (int i = 0; i < 40; i++) {
			World.update();
			if (i == held) {
				World.keyReleased(UP);
			}
			top = Math.min(top, kart.posY);
		}
		return px(ground - top);
	}

	@Test
	public void holdingFireBoostsUntilTheEnergyIsSpent() {
		String[] rows = flat();
		// Row 12 from x 400 on adds a wall one tile high ahead of the kart.
		rows[12] = ".".repeat(20) + "#".repeat(20);
		PlayerKart kart = play(rows, "");
		World.keyPressed(FIRE);
		frames(10);
		assertTrue(kart.velX > 29 << 8);
		// vars[15] falls by one per boosting frame: 30 at the start, 20 after 10 frames, and after
		// 25 more it stops at 0 instead of going negative, which ends the boost.
		assertEquals(20, kart.vars[15]);
		assertTrue(World.boostStarted);
		BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		// Drawing mid-boost runs the draw path while the boost is on; nothing is asserted about
		// the image.
		World.draw(image.getGraphics());
		frames(25);
		assertEquals(0, kart.vars[15]);
		assertFalse(World.boostStarted);
	}

	@Test
	public void downCrouchesAndChargesAndLettingGoDashesButNotUnderALowCeiling() {
		PlayerKart kart = play(flat(), "");
		World.keyPressed(DOWN);
		World.update();
		// Holding DOWN shows anim 15 at once and anim 7 once charged over the next 8 frames;
		// releasing dashes with anim 6, over 29 px per frame, and sets slipTimer to 22.
		assertEquals(15, kart.anim());
		frames(8);
		assertEquals(7, kart.anim());
		World.keyReleased(DOWN);
		World.update();
		assertEquals(6, kart.anim());
		assertTrue(kart.velX > 29 << 8);
		assertEquals(22, PlayerKart.slipTimer);

		String[] rows = flat();
		// Row 11 from x 100 on leaves a 20 px gap above the ground; moving the crouched kart under
		// it at x 200 must keep it crouched when DOWN is let go.
		rows[11] = ".".repeat(5) + "#".repeat(35);
		kart = play(rows, "");
		World.keyPressed(DOWN);
		frames(3);
		kart.posX = 200 << 8;
		World.keyReleased(DOWN);
		frames(3);
		assertEquals(15, kart.anim());
	}

	@Test
	public void anAirDashFliesTheKartOntoATargetBelow() {
		PlayerKart kart = play(flat(), "object 65542 120 259");
		World.keyPressed(UP);
		frames(4);
		World.keyReleased(UP);
		// FIRE in the air sets stateFlags bit 0x800; the kart then reaches the object at (120,
		// 259) and removes it within 6 frames.
		tap(FIRE);
		assertNotEquals(0, kart.stateFlags & 0x800);
		frames(6);
		assertNull(find(65542));
	}

	@Test
	public void theCharacterKeySwitchesBetweenTheTwoModes() {
		PlayerKart kart = play(flat(), "");
		// Key 1 swaps PlayerKart.mode between 5 and 10 and the kart's sprite set between
		// spriteSets[19] and spriteSets[0].
		tap(1);
		assertEquals(5, PlayerKart.mode);
		assertEquals(World.spriteSets[19], kart.sprite);
		tap(1);
		assertEquals(10, PlayerKart.mode);
		assertEquals(World.spriteSets[0], kart.sprite);
	}

	@Test
	public void aPlatformCatchesTheKartCarriesItAndDropsItWhenItWalksOff() {
		// The object of type 51 sits at (40, 200) straight above the start, so a held jump reaches
		// it.
		PlayerKart kart = play(flat(), "object 51 40 200 20");
		GameObject platform = find(GameObject.PLATFORM);
		World.keyPressed(UP);
		until(30, () -> kart.state == 3);
		World.keyReleased(UP);
		assertEquals(3, kart.state);
		assertEquals(platform, kart.attached);
		// While carried the kart keeps a fixed x offset from the platform across frames; driving
		// off ends state 3 in state 16.
		int offset = kart.posX - platform.posX;
		frames(5);
		assertEquals(offset, kart.posX - platform.posX);
		World.keyPressed(RIGHT);
		until(20, () -> kart.state != 3);
		assertEquals(16, kart.state);
	}

	@Test
	public void ringsAreCountedAndAHitScattersThemThenCrashesTheKart() {
		// Two objects of type 65543 lie in the kart's path at x 70 and 90, and one of type 65542
		// further on at x 300.
		PlayerKart kart = play(flat(), "object 65543 70 250\nobject 65543 90 250\nobject 65542 300 259");
		World.keyPressed(RIGHT);
		frames(8);
		// vars[13] counts what the kart picked up; the hit then empties it, sets vars[17] to 50
		// and leaves one new object of type 65543 for each of the two it held.
		assertEquals(2, kart.vars[13]);
		until(40, () -> kart.vars[17] != 0);
		World.keyReleased(RIGHT);
		assertEquals(0, kart.vars[13]);
		assertEquals(50, kart.vars[17]);
		int debris = 0;
		for (int i = 0; i < World.objectCount; i++) {
			debris += World.objects[i].type == 65543 ? 1 : 0;
		}
		assertEquals(2, debris);
		assertEquals(19, kart.state);
		// With vars[17] cleared and vars[13] at 0, a second hit gives anim 80 and state 20, and 6
		// frames later a new player object stands at the start x of 40 with one fewer in vars[14].
		kart.vars[17] = 0;
		kart.onCollide(find(65542), 0);
		assertEquals(80, kart.anim());
		assertEquals(20, kart.state);
		frames(6);
		assertNotEquals(kart, GameObject.player);
		assertEquals(2, GameObject.player.vars[14]);
		assertEquals(40, px(GameObject.player.posX));
	}

	@Test
	public void boxesGiveAShieldInvincibilityOrRings() {
		// Three objects of type 50 with parameters 1, 2 and 0 lie in the dash's path, and one of
		// type 65542 beyond them.
		PlayerKart kart = play(flat(), "object 50 60 259 1\nobject 50 90 259 2\nobject 50 120 259 0\nobject 65542 400 259");
		World.keyPressed(DOWN);
		frames(8);
		World.keyReleased(DOWN);
		frames(4);
		assertNull(find(GameObject.BOX));
		// Parameter 1 sets vars[24] to 1, parameter 2 sets a positive vars[25] and music 1, and
		// parameter 0 spawns 10 objects of type 65543.
		assertEquals(1, kart.vars[24]);
		assertTrue(kart.vars[25] > 0);
		assertEquals(1, GloftSOUN.music);
		int rings = 0;
		for (int i = 0; i < World.objectCount; i++) {
			rings += World.objects[i].type == 65543 ? 1 : 0;
		}
		assertEquals(10, rings);
		// While vars[25] is positive, touching the 65542 object removes it instead of harming the
		// kart.
		kart.onCollide(find(65542), 0);
		assertNull(find(65542));
		// Left at 1, vars[25] runs out on the next update and music goes back to 0.
		kart.vars[25] = 1;
		World.update();
		assertEquals(0, GloftSOUN.music);
		kart.vars[17] = 0;
		kart.vars[13] = 0;
		// With nothing else set, a hit clears vars[24] and gives state 19 instead of the crash
		// state 20.
		kart.onCollide(kart, 0);
		assertEquals(0, kart.vars[24]);
		assertEquals(19, kart.state);
		// Losing a life stops a looping sound too, leaving music at 0.
		World.playSound(0, 1, true);
		World.loseLife();
		assertEquals(0, GloftSOUN.music);
	}

	@Test
	public void anAttackingKartDestroysEnemiesAndOneThatDoesNotIsHit() {
		PlayerKart kart = play(flat(), "object 65542 300 259\nobject 67 40 200");
		// The object of type 67 at (40, 200) is above the start, so the tapped jump reaches and
		// removes it; driving into the 65542 object afterwards crashes the kart into state 20 and
		// leaves that object in place.
		tap(UP);
		frames(3);
		assertNull(find(67));
		frames(20);
		World.keyPressed(RIGHT);
		until(60, () -> kart.state == 20);
		assertEquals(20, kart.state);
		assertTrue(find(65542) != null);
	}

	@Test
	public void aDeadlyFloorCrashesTheKart() {
		String[] rows = flat();
		// Row 13 is '^' from x 100 on, which the kart reaches and crashes on with anim 80.
		rows[13] = "#".repeat(5) + "^".repeat(35);
		PlayerKart kart = play(rows, "");
		World.keyPressed(RIGHT);
		until(30, () -> kart.state == 20);
		assertEquals(20, kart.state);
		assertEquals(80, kart.anim());
	}

	@Test
	public void waterSplashesSlowsTheKartAndDrownsItAfterTwentySeconds() {
		String[] rows = flat();
		// Rows 13 and 14 are empty from x 100 on, so the kart drops into the pit the water line
		// covers.
		rows[13] = rows[14] = "#".repeat(5) + ".".repeat(35);
		PlayerKart kart = play(rows, "water 100 260 800 300");
		World.keyPressed(RIGHT);
		frames(12);
		World.keyReleased(RIGHT);
		// Entering the water spawns an object of type EFFECT and drags velX below 100 within 20
		// frames, while vars[20] falls from 20000.
		assertTrue(find(GameObject.EFFECT) != null);
		frames(20);
		assertTrue(Math.abs(kart.velX) < 100);
		assertTrue(kart.vars[20] < 20000);
		// These frames are as many as fit MathUtil.frameTime into 20000, the value vars[20] starts
		// from, after which the kart is in state 20.
		frames(20000 / MathUtil.frameTime);
		assertEquals(20, kart.state);
	}

	@Test
	public void aWaterSurfaceTrackIsRunOnSlowly() {
		String[] rows = flat();
		rows[13] = rows[14] = "#".repeat(5) + ".".repeat(35);
		// A path segment with flag 0x800 runs over the water at y 260, so the kart keeps to it in
		// state 1 with groundSpeed held to at most 1536, 6 px per frame, and vars[20] untouched.
		PlayerKart kart = play(rows, "water 100 260 800 300\npath 0x800 100 260 0 780 260");
		World.keyPressed(RIGHT);
		frames(30);
		assertEquals(1, kart.state);
		assertTrue(kart.groundSpeed > 0 && kart.groundSpeed <= 1536);
		assertEquals(20000, kart.vars[20]);
	}

	@Test
	public void specialTracksLaunchBoostHoldFastKartsCarryAndBlock() {
		// Each kart below runs a path whose segment flags differ; the 0x100 segment rising to
		// (440, 230) throws the kart into state 16 and above y 220.
		PlayerKart kart = play(flat(), "path 0 400 260 0x100 440 230");
		World.keyPressed(RIGHT);
		until(40, () -> GameObject.player.pathIndex >= 0);
		frames(5);
		assertEquals(16, kart.state);
		assertTrue(px(kart.posY) < 220);

		// A 0x200 segment gives anim 69 and layer -10, and keeps groundSpeed at 1536 or more after
		// RIGHT is let go.
		kart = play(flat(), "path 0 100 260 0 120 250 0x200 700 250");
		World.keyPressed(RIGHT);
		frames(14);
		World.keyReleased(RIGHT);
		frames(5);
		assertEquals(69, kart.anim());
		assertEquals(-10, kart.layer);
		assertTrue(kart.groundSpeed >= 1536);

		// A 0x1000 first segment is not taken at the speed reached in 12 frames, but it is taken
		// from x 40 with velX 6000.
		kart = play(flat(), "path 0x1000 100 260 0 120 250 0 700 250");
		World.keyPressed(RIGHT);
		frames(12);
		assertEquals(0, kart.state);
		kart.posX = 40 << 8;
		kart.velX = 6000;
		frames(4);
		assertEquals(1, kart.state);

		// After a 0x2000 segment groundSpeed stays exactly 5120, 20 px per frame, with no key
		// held.
		kart = play(flat(), "path 0x2000 100 260 0 120 250 0 700 250");
		World.keyPressed(RIGHT);
		frames(12);
		World.keyReleased(RIGHT);
		frames(3);
		assertEquals(5120, kart.groundSpeed);

		// Flag 1 on every point puts the kart in state 2.
		kart = play(flat(), "path 1 100 260 1 120 250 1 700 250");
		World.keyPressed(RIGHT);
		frames(12);
		assertEquals(2, kart.state);

		// A last point flagged 0x8000 at (200, 0) turns the kart back: after 60 frames it is left
		// of x 200 with negative velX.
		kart = play(flat(), "path 0 100 260 0 120 250 0 200 250 0x8000 200 0");
		World.keyPressed(RIGHT);
		frames(30);
		World.keyReleased(RIGHT);
		frames(30);
		assertTrue(px(kart.posX) < 200);
		assertTrue(kart.velX < 0);

		// A 0x4000 path at y 230 over the start does not hold a jumping kart, which lands back on
		// the ground at y 259.
		kart = play(flat(), "path 0x4000 20 230 0 300 230");
		tap(UP);
		frames(20);
		assertEquals(0, kart.state);
		assertEquals(259, px(kart.posY));
	}

	@Test
	public void atTimeOverTheKartCrashesOnceNoLoopingSoundPlays() throws Exception {
		PlayerKart kart = play(flat(), "");
		// CountdownThread.start replaces the running thread, and the old one must end within a
		// second of that.
		Thread first = CountdownThread.thread;
		CountdownThread.start(300000);
		first.join(1000);
		assertFalse(first.isAlive());
		World.playSound(1, 5, true);
		// With the countdown at 0 a looping sound holds TIME OVER back; only after a non-looping
		// sound does the next update show the message and crash the kart. Each sleep gives the
		// countdown thread over a second to act.
		CountdownThread.remainingMillis = 0;
		Thread.sleep(1200);
		World.update();
		assertNull(World.message);
		World.playSound(1, 6, false);
		Thread.sleep(1200);
		World.update();
		assertEquals("TIME OVER", World.message);
		assertEquals(20, kart.state);
	}

	@Test
	public void theLastLifeLostShowsGameOverAndAKeyStartsANewGame() {
		PlayerKart kart = play(flat(), "");
		// With vars[14] at 0 the crash keeps the same player object and shows GAME OVER; a tapped
		// key then starts over with vars[14] at 3.
		kart.vars[14] = 0;
		kart.onCollide(kart, 5);
		frames(8);
		assertEquals("GAME OVER", World.message);
		assertEquals(kart, GameObject.player);
		tap(UP);
		assertNull(World.message);
		assertEquals(3, GameObject.player.vars[14]);
	}

	@Test
	public void passingTheGoalCompletesTheLevelAndGoesToTheNextInMode2() {
		// The kart crosses goal 100 within 12 frames, which sets the message, vars[10] to 1 and
		// the first level's completion; 60 frames later a new player object exists, level 0 is
		// loaded again and PlayerKart.mode is 2.
		PlayerKart kart = play(flat(), "goal 100");
		World.keyPressed(RIGHT);
		frames(12);
		assertEquals("LEVEL COMPLETE", World.message);
		assertEquals(1, kart.vars[10]);
		assertTrue(World.isCompleted(0));
		frames(60);
		assertNotEquals(kart, GameObject.player);
		assertEquals(0, World.currentLevel);
		assertEquals(2, PlayerKart.mode);
	}

	@Test
	public void anArenaKeepsTheKartInside() {
		// The arena spans x 0 to 200, so the kart held against its right side rests at 200 minus
		// 20, with vars[19] set to 1.
		PlayerKart kart = play(flat(), "arena 0 0 200 300");
		World.keyPressed(RIGHT);
		frames(40);
		assertEquals(1, kart.vars[19]);
		assertEquals(200 - 20, px(kart.posX));
		assertEquals(259, px(kart.posY));
	}

	@Test
	public void debugFlagsMoveFreelyAndTakeNoDamage() {
		// With debug bits 1 and 16 the held UP lifts the kart 20 px each frame, and a hit leaves
		// vars[17] at 0.
		Config.debug = 1 | 16;
		PlayerKart kart = play(flat(), "object 65542 60 259");
		World.keyPressed(UP);
		frames(2);
		assertEquals(259 - 40, px(kart.posY));
		World.keyReleased(UP);
		kart.onCollide(find(65542), 0);
		assertEquals(0, kart.vars[17]);
	}

	@Test
	public void theKartsOwnPublicCallsDoWhatTheySay() {
		// The path ends in a 0x100 segment, so once the kart moves onto segment 1 the next tile
		// counts as a ramp.
		PlayerKart kart = play(flat(), "path 0 100 260 0 120 250 0 300 250 0x100 340 220");
		World.keyPressed(RIGHT);
		until(30, () -> kart.segmentIndex != 0);
		World.keyReleased(RIGHT);
		assertEquals(1, kart.segmentIndex);
		assertTrue(kart.isNextTileRamp());
		int x = kart.posX;
		// realignToTile moves posX on by exactly one groundSpeed step.
		kart.realignToTile();
		assertEquals(x + kart.groundSpeed, kart.posX);
		kart.setHoldTimer(3);
		assertTrue(kart.hasAccelInput(true));
		PlayerKart.setStage(4, 0);
		assertEquals(4, PlayerKart.stageIndex);
		PlayerKart.resetStage();
		assertEquals(0, PlayerKart.stageIndex);
	}

	// Mode 5 (time attack): the kart's attacks.
	static PlayerKart timeAttack(String lines) {
		// World.timeAttack must be set before the level loads; reset clears it for the next test.
		World.timeAttack = true;
		return play(flat(), lines);
	}

	@Test
	public void mode5ShotsChainIntoTheirCombo() {
		PlayerKart kart = timeAttack("");
		World.keyPressed(RIGHT);
		frames(12);
		// Taps of FIRE while driving run anims 199, 201, 202 and 203 in turn, the last after 10
		// frames, and leave vars[15] at 50; fired while turning back, the tap gives anim 12.
		tap(FIRE);
		assertEquals(199, kart.anim());
		World.update();
		tap(FIRE);
		assertEquals(201, kart.anim());
		tap(FIRE);
		frames(4);
		assertEquals(202, kart.anim());
		frames(6);
		assertEquals(203, kart.anim());
		assertEquals(50, kart.vars[15]);

		kart = timeAttack("path 0 100 260 0 160 220 0 780 220");
		World.keyPressed(RIGHT);
		frames(30);
		World.keyReleased(RIGHT);
		World.keyPressed(LEFT);
		frames(2);
		tap(FIRE);
		assertEquals(12, kart.anim());
	}

	@Test
	public void mode5ChargedMissileFliesAtTheNearestTarget() {
		PlayerKart kart = timeAttack("path 0 100 260 0 140 240 0 780 240\nobject 67 600 190");
		World.keyPressed(RIGHT);
		frames(14);
		World.keyReleased(RIGHT);
		// Moved to x 480, 120 px short of the object of type 67 at (600, 190).
		kart.posX = 480 << 8;
		frames(25);
		// Holding FIRE charges from anim 178 to 179 over 8 frames; letting go shows 190 plus a
		// direction frame, worked out here through the same angle and frame helpers from the
		// differences 600 - 535 and 240 - 190.
		World.keyPressed(FIRE);
		World.update();
		assertEquals(178, kart.anim());
		frames(8);
		assertEquals(179, kart.anim());
		World.keyReleased(FIRE);
		World.update();
		assertEquals(190 + GameObject.angleToFrame(MathUtil.angle(600 - 535, 240 - 190)), kart.anim());
		frames(2);
		// The missile removes its target within 2 frames, and its projectile returns to state 0
		// within 8 more.
		assertNull(find(67));
		frames(8);
		assertEquals(0, GameObject.projectile.state);
	}

	@Test
	public void mode5MeleeComboNearAndTowDashToAFartherEnemy() {
		PlayerKart kart = timeAttack("object 65542 50 259");
		// A target 10 px away is struck at once with anim 226 in state 10, and a second tap
		// follows with 227; at 80 px the first tap starts a dash with anim 233 in state 11 that
		// strikes with 226 within 6 frames.
		tap(FIRE);
		assertEquals(226, kart.anim());
		assertEquals(10, kart.state);
		frames(2);
		assertNull(find(65542));
		tap(FIRE);
		frames(2);
		assertEquals(227, kart.anim());

		kart = timeAttack("object 65542 120 259");
		tap(FIRE);
		assertEquals(233, kart.anim());
		assertEquals(11, kart.state);
		frames(6);
		assertEquals(226, kart.anim());
	}

	@Test
	public void mode5GroundPoundInTheAirShakesTheScreenOnLanding() {
		PlayerKart kart = timeAttack("");
		// FIRE in the air starts anim 180, leaving vars[15] at 40; the landing shows anim 182, and
		// the next update moves cameraY.
		tap(UP);
		World.keyPressed(FIRE);
		World.update();
		assertEquals(180, kart.anim());
		assertEquals(40, kart.vars[15]);
		World.keyReleased(FIRE);
		until(30, () -> kart.anim() == 182);
		assertEquals(182, kart.anim());
		int camera = World.cameraY;
		World.update();
		assertNotEquals(camera, World.cameraY);
	}

	@Test
	public void mode5GrabsALaunchPointAndIsLaunched() {
		PlayerKart kart = timeAttack("object 52 80 200");
		World.keyPressed(UP);
		frames(3);
		World.keyPressed(FIRE);
		World.update();
		// The grab shows anim 248, then after 5 frames anim 176 with the kart 4 px right of the
		// object at x 80, then anim 173 in state 16 with velX 3072, 12 px per frame.
		assertEquals(248, kart.anim());
		frames(5);
		assertEquals(176, kart.anim());
		assertEquals(80, px(kart.posX) - 4);
		frames(5);
		assertEquals(173, kart.anim());
		assertEquals(16, kart.state);
		assertEquals(3072, kart.velX);
	}

	@Test
	public void mode5SwingsOnAPoleAndAJumpKeyLetsGo() {
		PlayerKart kart = timeAttack("object 42 80 190");
		GameObject pole = find(42);
		World.keyPressed(UP);
		frames(3);
		// Holding UP and FIRE by the object at (80, 190) attaches the kart to it in state 7 with
		// anim 81.
		World.keyPressed(FIRE);
		frames(6);
		World.keyReleased(UP);
		World.keyReleased(FIRE);
		assertEquals(7, kart.state);
		assertEquals(81, kart.anim());
		assertEquals(pole, kart.attached);
		int frameSeen = 0;
		for (int i = 0; i < 12; i++) {
			World.update();
			frameSeen |= 1 << kart.frame();
		}
		// 63 sets bits 0 to 5, so the swing shows each of the first six frames within 12 updates.
		assertEquals(63, frameSeen);
		// A tapped jump lets go into state 16, puts the pole in state 2 and makes it inactive
		// within 20 frames.
		tap(UP);
		assertEquals(16, kart.state);
		assertEquals(2, pole.state);
		frames(20);
		assertFalse(pole.active);
	}
}
