/**
 * Gives the scroll offset of a drawing layer, taking World's camera for layer 1 only.
 */
final class Entity {
	// The screen origin of a drawing layer, in pixels. Layer 1 is the play layer, whose origin is
	// the camera; the others are not scrolled.
	static int viewX(int layer) {
		return layer == 1 ? World.cameraX : 0;
	}

	static int viewY(int layer) {
		return layer == 1 ? World.cameraY : 0;
	}
}
