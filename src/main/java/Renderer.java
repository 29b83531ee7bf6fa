/*
 * Draws each sprite set as a coloured box sized by the set, darkened by the palette step and with
 * a darker stripe marking the facing. GameObject reads width and the per-anim height to size its
 * collision box, so changing height() changes hitboxes, and animLength sets every animation's
 * frame count, including how far a respawned kart starts below its start point.
 */
import java.awt.Color;
import java.awt.Graphics;

/**
 * One sprite set. A placeholder: the art is not in the project, so a set draws a plain filled box of
 * its own colour and size, with its bottom centre at the object's origin and a darker stripe on the
 * side it faces.
 */
final class Renderer {
	final int color;
	final int width;
	final int height;
	private int palette;
	private int alpha = 255;

	Renderer(int color, int width, int height) {
		this.color = color;
		this.width = width;
		this.height = height;
	}

	// Every anim has the same small number of frames.
	int animLength(int anim) {
		return 6;
	}

	// The box is lower while spinning or crouching (anims 6, 7 and 15).
	int height(int anim) {
		if (anim == 6 || anim == 7 || anim == 15) {
			return this.height / 2;
		}
		return this.height;
	}

	// Palette p draws the box p steps darker.
	void setPalette(int p) {
		this.palette = p;
	}

	int blendMode() {
		return 0;
	}

	// The alpha, 0..255, of what is drawn next.
	void setAlpha(int mode, int alpha) {
		this.alpha = alpha;
	}

	/**
	 * The box covers y - h + 1 to y, so its bottom row is y; the 3 px stripe is at the left when
	 * flags bit 0 is set, else at the right.
	 */
	void draw(Graphics g, int anim, int frame, int x, int y, int flags, int unusedX, int unusedY) {
		Color c = new Color(this.color);
		// Each palette step applies Color.darker once more; the stripe is one step darker again.
		for (int i = 0; i < this.palette; i++) {
			c = c.darker();
		}
		int h = height(anim);
		int left = x - this.width / 2;
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), this.alpha));
		g.fillRect(left, y - h + 1, this.width, h);
		c = c.darker();
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), this.alpha));
		g.fillRect((flags & 1) != 0 ? left : left + this.width - 3, y - h + 1, 3, h);
	}
}
