/**
 * The sound player. The sound data is not in the project, so sound is silent: it plays nothing and
 * only keeps what would be playing.
 */
final class GloftSOUN {
	// The music playing (channel 0), the effect set, and the last sound (channel 1).
	static int music = -1;
	static int effects;
	static int sound = -1;
	// True while a sound started to loop plays; the countdown waits for it.
	static volatile boolean looping;

	/**
	 * Channel 0 only records the music id; any other channel replaces the last sound and its loop
	 * flag, so a non-looping sound ends looping.
	 */
	static void play(int channel, int id, boolean loop) {
		if (channel == 0) {
			music = id;
		} else {
			sound = id;
			looping = loop;
		}
	}
}
