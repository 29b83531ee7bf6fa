/*
 * Checks the building blocks under the play tests directly: path geometry helpers that hand their
 * answers back through the static GameObject.results array and segment fields, tile lookups and
 * collision probes, speed and animation helpers on a bare GameObject, and the level text loader's
 * errors. Path tests install a one-path table by hand through path, kart tests borrow JobsTest's
 * flat level and play helper, and reset reuses JobsTest's because all of this state is static.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: track geometry, tiles and contacts, motion, animation, level text. */
public class RulesTest {
	@Before
	public void reset() {
		new JobsTest().reset();
	}

	// One path through the points (in pixels), each segment with the given flags.
	static void path(int[] flags, int... xy) {
		// Six header entries, then x, y and flags per point in 1/256 px; p[1] holds the flag
		// count, and points past the flags keep flags 0. For example, path(new int[1], 0, 100,
		// 100, 100) gives 12 entries with x at 6 and 9.
		int[] p = new int[6 + xy.length / 2 * 3];
		p[1] = flags.length;
		for (int i = 0; i < xy.length / 2; i++) {
			p[6 + 3 * i] = xy[2 * i] << 8;
			p[7 + 3 * i] = xy[2 * i + 1] << 8;
			if (i < flags.length) {
				p[8 + 3 * i] = flags[i];
			}
		}
		GameObject.pathData = new int[][] { p };
		GameObject.pathCount = 1;
	}

	@Test
	public void segmentDirectionsAreNumberedByScreenQuadrantAndLoadTheSegment() {
		// The seven points form segments going down-right, down-left, up-left, up-right, straight
		// right and straight down on screen, numbered 1 to 4 and then 0 for the two along an axis.
		// Each call loads its segment, so the fields end at the last one, (10, 0) to (10, 10).
		path(new int[6], 0, 0, 10, 10, 0, 20, -10, 10, 0, 0, 10, 0, 10, 10);
		int[] directions = new int[6];
		for (int s = 0; s < 6; s++) {
			directions[s] = GameObject.segmentDirection(0, s);
		}
		assertArrayEquals(new int[] { 1, 2, 3, 4, 0, 0 }, directions);
		assertEquals(10 << 8, GameObject.segX1);
		assertEquals(10 << 8, GameObject.segY2);
	}

	@Test
	public void aMoveCrossingASegmentGivesTheCrossingPointAndAShortOrParallelOneDoesNot() {
		// The segment lies at y 100 from x 0 to 100; a 20 px move down from (50, 90) crosses it at
		// (50, 100), while a 5 px move stops short, a sideways move runs parallel and x 150 lies
		// past its end.
		path(new int[1], 0, 100, 100, 100);
		assertTrue(GameObject.hitsSegment(50 << 8, 90 << 8, 0, 0, 0, 20 << 8));
		assertEquals(50 << 8, GameObject.results[0]);
		assertEquals(100 << 8, GameObject.results[1]);
		assertFalse(GameObject.hitsSegment(50 << 8, 90 << 8, 0, 0, 0, 5 << 8));
		assertFalse(GameObject.hitsSegment(50 << 8, 90 << 8, 0, 0, 20 << 8, 0));
		assertFalse(GameObject.hitsSegment(150 << 8, 90 << 8, 0, 0, 0, 20 << 8));
	}

	@Test
	public void projectionGivesTheSpeedAlongTheSegmentAndItsDirection() {
		// A 3-4-5 segment: velocity (300, 400) along it projects to 500 and returns true, (-600,
		// 0) projects to 360 against its direction and returns false, and zero velocity returns
		// the facing passed in.
		path(new int[1], 0, 0, 30, 40);
		GameObject o = new GameObject();
		assertTrue(o.projectOnPath(0, 0, 300, 400, false));
		assertEquals(500, GameObject.results[0]);
		assertFalse(o.projectOnPath(0, 0, -600, 0, true));
		assertEquals(360, GameObject.results[0]);
		assertTrue(o.projectOnPath(0, 0, 0, 0, true));
		assertFalse(o.projectOnPath(0, 0, 0, 0, false));
	}

	@Test
	public void movingAlongAPathEntersTheNextSegmentAndGoesOnStraightPastTheEnd() {
		// From x 5 on the first segment, 10 px forward reaches the corner after 5 and goes 5 down
		// the second to (10, 5); 20 more overshoot its end at y 10 and go straight on to y 25,
		// past which no further advance is possible. Going back 8 from (10, 5) takes 5 up and 3
		// left onto segment 0 at (7, 0).
		path(new int[2], 0, 0, 10, 0, 10, 10);
		assertTrue(GameObject.advanceOnPath(5 << 8, 0, 0, 0, true, false));
		GameObject.moveAlongPath(0, 0, 10 << 8, true);
		assertArrayEquals(new int[] { 1, 10 << 8, 5 << 8 }, GameObject.results);
		assertTrue(GameObject.advanceOnPath(10 << 8, 5 << 8, 0, 1, true, false));
		GameObject.moveAlongPath(0, 1, 20 << 8, true);
		assertArrayEquals(new int[] { 1, 10 << 8, 25 << 8 }, GameObject.results);
		assertFalse(GameObject.advanceOnPath(10 << 8, 25 << 8, 0, 1, true, false));
		GameObject.advanceOnPath(10 << 8, 5 << 8, 0, 1, false, false);
		GameObject.moveAlongPath(0, 1, 8 << 8, false);
		assertArrayEquals(new int[] { 0, 7 << 8, 0 }, GameObject.results);
	}

	@Test
	public void aFloorDrawnLeftToRightLaunchesUp() {
		path(new int[1], 0, 0, 100, 0);
		// Screen y grows downward, so a kart leaving a floor drawn left to right at 4096 is thrown
		// straight up with velY -4096.
		GameObject.launchVelocity(4096, 0, 0);
		assertEquals(0, GameObject.results[0]);
		assertEquals(-4096, GameObject.results[1]);
	}

	@Test
	public void theKartOnASlopeIsPulledDownhillAndShowsAnAngledFrame() {
		// Segment 1 runs down from (200, 160) to (250, 260); the kart is put at its middle, facing
		// forward with groundSpeed 512.
		String[] rows = JobsTest.flat();
		PlayerKart kart = JobsTest.play(rows, "path 0 100 260 0 200 160 0 250 260");
		kart.pathIndex = 0;
		kart.segmentIndex = 1;
		kart.posX = 225 << 8;
		kart.posY = 210 << 8;
		kart.forward = true;
		kart.groundSpeed = 512;
		kart.setState(1, 0);
		kart.setAnim(2, 0);
		kart.computeTurnRate();
		assertTrue(kart.slopeAccel > 0);
		JobsTest.frames(2);
		assertTrue(kart.groundSpeed > 512);
		assertTrue(kart.posX > 225 << 8);
		// The angled frame of anim 2 lies in 17 to 24 and anim 6 uses the frame 27 further on;
		// facing backward makes slopeAccel negative.
		int angled = kart.pickSprite(2);
		assertTrue(angled >= 17 && angled <= 24);
		assertEquals(angled + 27, kart.pickSprite(6));
		kart.forward = false;
		kart.computeTurnRate();
		assertTrue(kart.slopeAccel < 0);
	}

	@Test
	public void groundProbesRecordEveryTileUnderTheBoxAndMarkSolidAndDeadlyOnes() {
		String[] rows = JobsTest.flat();
		// Columns 0 to 2 of the ground row are solid and column 3, at x 60 to 79, is deadly.
		rows[13] = "#".repeat(3) + "^" + ".".repeat(36);
		PlayerKart kart = JobsTest.play(rows, "");
		kart.posX = 60 << 8;
		assertTrue(kart.checkGround());
		// At x 60 the first entry is 0x30 | 3, with '#' and '^' among the tiles recorded; at x 75
		// the last one has moved on to '.', and at x 100 over the empty row nothing is found. Out
		// of range, tileAt gives '.' left of the map and '^' below it.
		assertEquals(0x30 | 3, kart.contacts[2][0]);
		assertEquals('#', kart.contacts[2][1]);
		assertEquals('^', kart.contacts[2][3]);
		kart.posX = 75 << 8;
		kart.checkGround();
		assertEquals('.', kart.contacts[2][3]);
		kart.posX = 100 << 8;
		assertFalse(kart.checkGround());
		assertEquals(0, kart.contacts[2][0]);
		assertEquals('.', World.tileAt(-1, 13));
		assertEquals('^', World.tileAt(0, 16));
	}

	@Test
	public void collisionStopsAtWallsCeilingsAndFloorsOnePixelAbove() {
		String[] rows = JobsTest.flat();
		// A one-tile wall at x 100 to 119 just above the ground, and a full ceiling row at y 180
		// to 199.
		rows[12] = ".".repeat(5) + "#" + ".".repeat(34);
		rows[9] = "#".repeat(40);
		PlayerKart kart = JobsTest.play(rows, "");
		kart.velX = 80 << 8;
		// 80 px right is stopped at the wall less the kart's half-width of 8; 60 px up from y 259
		// is stopped at 220, 20 below the ceiling's bottom; 60 px down stops one pixel above the
		// ground at 259.
		kart.resolveCollision();
		assertEquals(100 - 8, kart.posX >> 8);
		assertEquals(0, kart.velX);
		assertEquals(0x10, kart.contacts[0][0] & 0x10);
		kart.velY = -60 << 8;
		kart.resolveCollision();
		assertEquals(200 + 20, kart.posY >> 8);
		assertEquals(0x10, kart.contacts[1][0] & 0x10);
		kart.velY = 60 << 8;
		kart.resolveCollision();
		assertEquals(259, kart.posY >> 8);
		assertEquals(0, kart.velY);
	}

	@Test
	public void accelerateAndSetSpeedWorkRelativeToTheFacing() {
		GameObject o = new GameObject();
		// With flags 1 the first call gives -300; adding 500 the second way leaves 0, a third call
		// stops at the cap of 400, and setSpeed gives -200 or 200 by its flag. With pathIndex 0,
		// setSpeed(-700) stores groundSpeed 700.
		o.flags = 1;
		o.accelerate(300, true, false, 1000);
		assertEquals(-300, o.velX);
		o.accelerate(500, false, true, 1000);
		assertEquals(0, o.velX);
		o.accelerate(500, false, false, 400);
		assertEquals(400, o.velX);
		o.setSpeed(200, true);
		assertEquals(-200, o.velX);
		o.setSpeed(200, false);
		assertEquals(200, o.velX);
		o.pathIndex = 0;
		o.setSpeed(-700, false);
		assertEquals(700, o.groundSpeed);
		assertEquals(700, o.getSpeed());
	}

	@Test
	public void anAnimPlayedOnceHoldsItsLastFrameAndALoopStartsOver() {
		GameObject o = new GameObject();
		o.sprite = World.spriteSets[0];
		int length = o.sprite.animLength(3);
		// Started with 128, anim 3 is finished after length - 1 ticks, and an extra tick holds the
		// last frame; restarting it with 14 keeps that frame, with 0 it goes back to frame 0, and
		// then length ticks wrap it round to frame 0 again.
		o.setAnim(3, 128);
		for (int i = 0; i < length - 1; i++) {
			assertFalse(o.animFinished());
			o.tick();
		}
		assertTrue(o.animFinished());
		o.tick();
		assertEquals(length - 1, o.frame());
		o.setAnim(3, 14);
		assertEquals(length - 1, o.frame());
		o.setAnim(3, 0);
		assertEquals(0, o.frame());
		for (int i = 0; i < length; i++) {
			o.tick();
		}
		assertEquals(0, o.frame());
		assertFalse(o.animFinished());
	}

	@Test
	public void scatteredRingsGoOutInWavesTwentyDegreesApartAndCannotBeTakenAtOnce() {
		PlayerKart kart = JobsTest.play(JobsTest.flat(), "");
		kart.vars[13] = 40;
		// 40 held objects scatter as 36; neighbouring ones leave 14 angle units apart, about 20
		// degrees of the 256-unit circle, none are taken back within 5 frames, and all are gone
		// within 100 more.
		kart.scatterDebris(kart.posX, kart.posY, 0);
		GameObject[] rings = new GameObject[World.objectCount];
		int count = 0;
		for (int i = 0; i < World.objectCount; i++) {
			if (World.objects[i].type == 65543) {
				rings[count++] = World.objects[i];
			}
		}
		assertEquals(36, count);
		int step = MathUtil.angle(rings[1].velX, rings[1].velY) - MathUtil.angle(rings[0].velX, rings[0].velY);
		assertEquals(14, step);
		JobsTest.frames(5);
		assertEquals(0, kart.vars[13]);
		JobsTest.frames(100);
		assertEquals(null, JobsTest.find(65543));
	}

	@Test
	public void angleAndDirectionFramesFollowTheScreen() {
		// 256 units make a full turn and y points down the screen, so straight down is 64; sin(64)
		// = 256 is 1.0 in 1/256 units. angleToFrame maps 64 units to 3 frames, rounding 250 up to
		// 0 and 140 down to 6.
		assertEquals(0, MathUtil.angle(1, 0));
		assertEquals(64, MathUtil.angle(0, 1));
		assertEquals(128, MathUtil.angle(-1, 0));
		assertEquals(256, MathUtil.sin(64));
		assertEquals(0, GameObject.angleToFrame(0));
		assertEquals(3, GameObject.angleToFrame(64));
		assertEquals(6, GameObject.angleToFrame(128));
		assertEquals(0, GameObject.angleToFrame(250));
		assertEquals(6, GameObject.angleToFrame(140));
	}

	@Test
	public void aNewKartGetsTheLevelsFullTime() {
		// The start is at (300, 250); the kart is moved past it and the countdown nearly spent,
		// and losing a life gives the new kart 300000, the level's time of 300 times 1000, and
		// puts it back at x 300.
		PlayerKart kart = JobsTest.play(JobsTest.flat(), "start 300 250");
		kart.posX = 320 << 8;
		JobsTest.frames(1);
		CountdownThread.remainingMillis = 1000;
		World.loseLife();
		assertEquals(300000, CountdownThread.remainingMillis);
		assertEquals(300, GameObject.player.posX >> 8);
	}

	@Test
	public void levelTextErrorsNameTheLine() {
		// Each text has one line or part the loader rejects, and every case must throw
		// IllegalArgumentException whose message starts with "level line" or "a level".
		String[] bad = { "time 10\nstart 1 2\nbox 1 2", "time 10\ntiles\n...\nend", "time 10\nstart 1 2\npath 0 1 2 0 3",
				"time 10\nstart 1 2\nobject 9 1 1" };
		for (String text : bad) {
			try {
				World.load(text);
				fail(text);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("level line") || e.getMessage().startsWith("a level"));
			}
		}
	}
}
