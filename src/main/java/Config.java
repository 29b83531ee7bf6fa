/**
 * Holds process-wide settings; debug is read once, at class load, from the debug system property.
 */
final class Config {
	// The countdown keeps its thread in CountdownThread.thread.
	static final boolean threaded = true;
	// Debug flags, bit n for World.isDebugFlag(n), from -Ddebug=N: 1 free move, 16 no damage.
	static int debug = Integer.getInteger("debug", 0);
}
