/**
 * Sets how many levels exist, sizing World.completed.
 */
final class Limits {
	// The number of levels shipped as level0.txt, level1.txt, ...
	static final int count = 1;
}
