/**
 * Supplies integer trigonometry on a 256-step turn, a random source, the frame time and the
 * Graphics being drawn. sin and cos come back times 256, so length * sin >> 8 gives a component in
 * the length's units; angle inverts atan2 and wraps negatives with & 255, so straight down (dx 0,
 * dy -1) is 192. World.draw sets graphics before any object draws.
 */
final class MathUtil {
	// Angles have 256 steps a turn: 0 is right, 64 is up.
	static final int fullAngle = 256;
	static final int halfAngle = 128;
	// Milliseconds of one frame; the window's loop runs World.update this often.
	static int frameTime = 50;
	// The java.awt.Graphics being drawn on.
	static java.awt.Graphics graphics;
	private static final java.util.Random random = new java.util.Random();

	// Cosine of an angle, times 256.
	static int cos(int angle) {
		return (int) Math.round(Math.cos(angle * Math.PI / halfAngle) * 256);
	}

	// Sine of an angle, times 256, positive upward.
	static int sin(int angle) {
		return (int) Math.round(Math.sin(angle * Math.PI / halfAngle) * 256);
	}

	// The angle of (dx, dy), 0..255, with dy counted upward.
	static int angle(int dx, int dy) {
		return (int) Math.round(Math.atan2(dy, dx) * halfAngle / Math.PI) & (fullAngle - 1);
	}

	static int toDegrees(int angle) {
		return angle * 360 / fullAngle;
	}

	// A random number, never negative.
	static int random() {
		return random.nextInt(Integer.MAX_VALUE);
	}
}
