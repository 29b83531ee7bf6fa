/**
 * Represents every object in play and holds the geometry helpers the kart and World share.
 * Positions and speeds are 8.8 fixed point (pixel x is posX >> 8); resolveCollision moves an
 * object against World.tileAt in 20 px tiles, 5120 units, and records what it met in contacts,
 * which update then reads to turn walkers and bounce falling objects. The static path helpers
 * share loadSegment's segX1..segY2 and the results array as outputs, and moveAlongPath reads the
 * point advanceOnPath stores, so those two run in that order. World.update calls update once a
 * frame on each active object except the kart.
 */
class GameObject {
	// Kinds beside the kart (196608), ring (65543), enemy (65542), flying enemy (67) and swing pole (42).
	static final int BOX = 50;
	static final int PLATFORM = 51;
	static final int LAUNCH_POINT = 52;
	static final int PROJECTILE = 53;
	static final int EFFECT = 54;

	/**
	 * The kart World.update drives; each newKart replaces it.
	 */
	static PlayerKart player;
	static GameObject projectile;
	static GameObject boss;
	static GameObject sharedObject;
	// Out-values of the statics below.
	static int[] results = new int[3];
	static boolean respawning;

	// The tracks: pathData[p] = {flags, segment count, left, top, right, bottom, x0, y0, f0, x1, y1,
	// f1, ..., xn, yn}, in 8.8 units.
	static int pathCount;
	/**
	 * Replaced wholesale by World.load; an empty array until a level is read.
	 */
	static int[][] pathData = new int[0][];
	/**
	 * Filled by loadSegment with segment s's two end points; the static helpers and
	 * World.drawTracks read them right after.
	 */
	static int segX1;
	static int segY1;
	static int segX2;
	static int segY2;
	static int lastSurface = -1;
	// The point advanceOnPath prepares for moveAlongPath.
	private static int pathPointX;
	private static int pathPointY;

	// {left, top, right, bottom} relative to the origin, the bottom centre of the box.
	int[] bounds = new int[4];
	int state;
	int stateFlags;
	int flags;
	int typeFlags;
	int physicsFlags;
	int posX;
	int posY;
	int layer;
	int type;
	int[] vars;
	int pathIndex = -1;
	int segmentIndex;
	boolean forward;
	int groundSpeed;
	int velX;
	int velY;
	int pathX;
	int pathY;
	int slopeAccel;
	Renderer sprite;
	GameObject attached;
	// 0 sides, 1 ceiling, 2 floor: [0] = probe count | 0x10 solid | 0x20 deadly, then the tiles.
	byte[][] contacts = new byte[3][4];
	// In play: World updates it each frame.
	boolean active;
	private int set;
	private short[] shape;
	private int animId;
	private int animFrame;
	private boolean animOnce;
	private boolean animDone;

	GameObject() {
	}

	// An object at pixel (x, y); shape = {start anim, box width px, box height px}, the box of its
	// sprite set.
	GameObject(int type, int set, int x, int y, short[] shape) {
		this.type = type;
		this.set = set;
		this.shape = shape;
		this.posX = x << 8;
		this.posY = y << 8;
		this.vars = new int[10];
		// Bit 0x2000000 lets World.touch test the kart against this object; poles, launch points
		// and a hidden or bursting projectile clear it.
		this.flags |= 0x2000000;
		// The object joins World's list here, before activate gives it a sprite; World skips it
		// until active is set.
		World.addObject(this);
	}

	/**
	 * Must follow construction: the sprite comes from World.spriteSets by set, and setAnim and
	 * updateBounds need it. Without a shape, anim 0 is used.
	 */
	final void activate() {
		this.sprite = World.spriteSets[this.set];
		this.setAnim(this.shape == null ? 0 : this.shape[0], 0);
		this.updateBounds();
		this.active = true;
	}

	final void resume() {
		this.active = true;
	}

	/**
	 * A different anim always restarts at frame 0; the same anim restarts unless opts has a bit of
	 * 14 (2, 4 or 8). Bit 128 plays it once. Example: setAnim(7, 128) on anim 7 at frame 4 goes
	 * back to frame 0.
	 */
	final void setAnim(int anim, int opts) {
		if (anim != this.animId || (opts & 14) == 0) {
			this.animFrame = 0;
			this.animDone = false;
		}
		this.animId = anim;
		this.animOnce = (opts & 128) != 0;
		// The box follows the anim: the kart's is lower while it spins or crouches.
		if (this.sprite != null) {
			this.updateBounds();
		}
	}

	/**
	 * Switches anim without restarting, clamping the frame into the new anim's range: frame 5
	 * becomes 2 on a 3-frame anim.
	 */
	final void changeAnim(int anim) {
		this.animId = anim;
		this.animFrame = Math.min(this.animFrame, this.sprite.animLength(anim) - 1);
	}

	final int anim() {
		return this.animId;
	}

	final int frame() {
		return this.animFrame;
	}

	final void setFrame(int frame) {
		this.animFrame = frame;
	}

	final int displayFrame() {
		return this.animFrame;
	}

	// One frame of the animation: a looping anim starts over after its last frame, one played once
	// holds it.
	final void tick() {
		// With Renderer's 6 frames, a once anim stops at frame 5; animDone is true on frame 5, and
		// for a looping anim only until the next tick wraps to 0.
		int length = this.sprite.animLength(this.animId);
		if (++this.animFrame >= length) {
			this.animFrame = this.animOnce ? length - 1 : 0;
		}
		this.animDone = this.animFrame == length - 1;
	}

	final boolean animFinished() {
		return this.animDone;
	}

	/**
	 * The box spans the sprite's width centred on posX and its per-anim height above posY; width
	 * << 7 is half the width in 8.8. Example: width 16, height 20 gives {-2048, -5120, 2048, 0}.
	 */
	final void updateBounds() {
		int half = this.sprite.width << 7;
		this.bounds[0] = -half;
		this.bounds[1] = -(this.sprite.height(this.animId) << 8);
		this.bounds[2] = half;
		this.bounds[3] = 0;
	}

	/**
	 * On a path speed is the unsigned groundSpeed, off it the signed velX.
	 */
	final int getSpeed() {
		return this.pathIndex >= 0 ? this.groundSpeed : this.velX;
	}

	/**
	 * On a path only the magnitude is kept. Off it the sign comes from facing and ahead: facing
	 * left with ahead true, speed 300 gives velX -300.
	 */
	final void setSpeed(int speed, boolean ahead) {
		if (this.pathIndex >= 0) {
			this.groundSpeed = Math.abs(speed);
			return;
		}
		int v = ahead ? speed : -speed;
		this.velX = (this.flags & 1) == 0 ? v : -v;
	}

	final void setFacing(boolean left) {
		if (left) {
			this.flags |= 1;
		} else {
			this.flags &= ~1;
		}
	}

	// Works on velX as seen from the facing: ahead adds amount; otherwise it is taken off, stopping
	// at zero when stopAtZero is set. The speed then stays within [-cap, cap].
	final void accelerate(int amount, boolean ahead, boolean stopAtZero, int cap) {
		// Facing left flips the sign both ways, so the arithmetic works as if facing right.
		// Example: facing left, velX -300, amount 100, ahead, cap 256 gives 400, capped to 256, so
		// velX -256.
		int speed = (this.flags & 1) == 0 ? this.velX : -this.velX;
		if (ahead) {
			speed += amount;
		} else if (stopAtZero) {
			speed = speed > 0 ? Math.max(0, speed - amount) : Math.min(0, speed + amount);
		} else {
			speed -= amount;
		}
		speed = Math.max(-cap, Math.min(cap, speed));
		this.velX = (this.flags & 1) == 0 ? speed : -speed;
	}

	// Sets the velocity toward (x, y), at most speed; true when it gets there this frame.
	final boolean moveToward(int x, int y, int speed) {
		int dx = x - this.posX;
		int dy = y - this.posY;
		int d = distance(dx, dy);
		if (d <= speed) {
			this.velX = dx;
			this.velY = dy;
			return true;
		}
		// The long products keep dx * speed from overflowing int. Example: dx 3000, dy 4000, speed
		// 1000 gives d 5000 and velocity (600, 800); within reach the velocity lands it exactly.
		this.velX = (int) ((long) dx * speed / d);
		this.velY = (int) ((long) dy * speed / d);
		return false;
	}

	/**
	 * Here it returns true, so step always goes on to the tile collision.
	 */
	boolean updateMovement() {
		return true;
	}

	/**
	 * Here it returns false, so step calls resolveCollision.
	 */
	boolean snapToRoad() {
		return false;
	}

	// One frame of movement. On a path the velocity is left as the distance moved; off it the
	// object moves by its velocity against the tiles.
	final void step() {
		// The old position is kept so the path case can turn the move into velX and velY.
		int x = this.posX;
		int y = this.posY;
		if (!this.updateMovement() && this.pathIndex >= 0) {
			this.velX = this.posX - x;
			this.velY = this.posY - y;
			return;
		}
		if (!this.snapToRoad()) {
			this.resolveCollision();
		}
	}

	// Moves by (velX, velY), stopping at solid tiles, and fills the contacts.
	final void resolveCollision() {
		// Side and ceiling counts start at 0 and stay so unless findSolid hits; the floor row is
		// always rewritten by checkGround.
		this.contacts[0][0] = 0;
		this.contacts[1][0] = 0;
		if (this.velX != 0) {
			// The right edge is taken as bounds[2] - 1, the last unit inside the box, so a box
			// flush with a tile's left side is not counted as already in that column.
			int edge = this.posX + (this.velX > 0 ? this.bounds[2] - 1 : this.bounds[0]);
			int col = findSolid(0, true, edge, edge + this.velX, this.posY + this.bounds[1], this.posY + this.bounds[3]);
			if (col == Integer.MIN_VALUE) {
				this.posX += this.velX;
			} else {
				// A box whose edge is already in the solid column is left where it is. Example
				// moving right: col 5, bounds[2] 2048 sets posX 25600 - 2048 = 23552, the right
				// side flush at pixel 100.
				if (col != Math.floorDiv(edge, 5120)) {
					this.posX = this.velX > 0 ? col * 5120 - this.bounds[2] : (col + 1) * 5120 - this.bounds[0];
				}
				this.velX = 0;
			}
		}
		if (this.velY != 0) {
			int edge = this.posY + (this.velY > 0 ? this.bounds[3] : this.bounds[1]);
			int row = findSolid(this.velY > 0 ? 2 : 1, false, edge, edge + this.velY, this.posX + this.bounds[0], this.posX + this.bounds[2] - 1);
			if (row == Integer.MIN_VALUE) {
				this.posY += this.velY;
			} else {
				// A floor leaves the box one pixel above it. A box already in the tiles stays where it is.
				if (row != Math.floorDiv(edge, 5120)) {
					// Example falling: row 10, bounds[3] 0 gives posY 51200 - 256 = 50944, pixel
					// 199; moving up, the top is set flush with the row's bottom.
					this.posY = this.velY > 0 ? row * 5120 - 256 - this.bounds[3] : (row + 1) * 5120 - this.bounds[1];
				}
				this.velY = 0;
			}
		}
		// Runs after both axes so contacts[2] describes the final position.
		this.checkGround();
	}

	// The first line of tiles (columns, or rows) from the one holding from to the one holding to with
	// a solid tile between lo and hi; its tiles go to contacts[k]. MIN_VALUE when none.
	private int findSolid(int k, boolean columns, int from, int to, int lo, int hi) {
		int step = to > from ? 1 : -1;
		int last = Math.floorDiv(to, 5120);
		byte[] c = this.contacts[k];
		// line * step compares in the direction of travel, so the loop also counts down when
		// moving left or up.
		for (int line = Math.floorDiv(from, 5120); line * step <= last * step; line += step) {
			int n = 0;
			boolean solid = false;
			// At most three tiles per line are read, the room a contacts row has after its count
			// byte.
			for (int t = Math.floorDiv(lo, 5120); t <= Math.floorDiv(hi, 5120) && n < 3; t++) {
				c[++n] = (byte) (columns ? World.tileAt(line, t) : World.tileAt(t, line));
				solid |= isSolidTile(c[n]);
			}
			if (solid) {
				c[0] = (byte) (0x10 | n);
				return line;
			}
		}
		return Integer.MIN_VALUE;
	}

	// Probes the tiles 2 px under the box, left edge, centre and right edge, into contacts[2].
	final boolean checkGround() {
		byte[] c = this.contacts[2];
		// 512 reaches 2 px below the bottom, so a box left one pixel above a floor still finds it:
		// posY 50944 gives (50944 + 512) / 5120 = row 10.
		int row = Math.floorDiv(this.posY + this.bounds[3] + 512, 5120);
		int left = this.posX + this.bounds[0];
		int right = this.posX + this.bounds[2] - 1;
		c[0] = 3;
		for (int i = 0; i < 3; i++) {
			// i / 2 picks left, midpoint and right: offsets 0, (right - left) / 2 and right -
			// left.
			c[i + 1] = (byte) World.tileAt(Math.floorDiv(left + (right - left) * i / 2, 5120), row);
			if (isSolidTile(c[i + 1])) {
				c[0] |= 0x10;
			}
			if (c[i + 1] == '^') {
				c[0] |= 0x20;
			}
		}
		// With no solid tile the count is cleared too, so callers test contacts[2][0] against 0 or
		// 0x10 alone.
		if ((c[0] & 0x10) == 0) {
			c[0] = 0;
			return false;
		}
		return true;
	}

	// Off a path: a key against (steer) or toward (accel) the facing is down.
	boolean hasSteerInput(boolean held) {
		// By keyBits, 4242 is LEFT with digits 1, 4 and 7, and 8776 is RIGHT with digits 3, 6 and
		// 9; facing left swaps which mask steers and which accelerates.
		return World.isKeyDown((this.flags & 1) == 0 ? 4242 : 8776, held);
	}

	boolean hasAccelInput(boolean held) {
		return World.isKeyDown((this.flags & 1) == 0 ? 8776 : 4242, held);
	}

	// Whether obj stands on this platform, or hangs from this pole.
	final boolean carries(GameObject obj, boolean flag) {
		if (this.type == 42) {
			return obj.state == 7 && obj.attached == this;
		}
		// A platform carries obj when their boxes overlap across and obj's bottom is within 512
		// units, 2 px, of the spot 1 px above the platform's top.
		return obj.posX + obj.bounds[2] > this.posX + this.bounds[0]
				&& obj.posX + obj.bounds[0] < this.posX + this.bounds[2]
				&& Math.abs(obj.posY + obj.bounds[3] - (this.posY + this.bounds[1] - 256)) <= 512;
	}

	// Moves obj with this: on top of a platform, or at the end of a pole swung by vars[6] once it
	// hangs there (state 7); while the grab ends, the kart's own place still sets the swing.
	final void carry(GameObject obj) {
		if (this.type == 42) {
			if (obj.state != 7) {
				return;
			}
			// vars[6] holds the swing in 8.8 angle steps; at 0 the offset is (0, +7936), straight
			// below the pole. The frame is the middle one plus vars[6] / 1661, clamped: with 6
			// frames, vars[6] 3322 gives 3 + 2 = 5.
			int angle = this.vars[6] >> 8;
			obj.posX = this.posX + (7936 * MathUtil.sin(angle) >> 8);
			obj.posY = this.posY + (7936 * MathUtil.cos(angle) >> 8);
			int length = obj.sprite.animLength(81);
			obj.setFrame(Math.max(0, Math.min(length - 1, length / 2 + this.vars[6] / 1661)));
			return;
		}
		// The carried object moves by the platform's own step and is set 1 px above its top, the
		// spot carries tests.
		obj.posX += this.velX;
		obj.posY = this.posY + this.bounds[1] - 256 - obj.bounds[3];
	}

	// A barrier keeps obj on the side it faces.
	final void restrain(GameObject obj) {
		// Flag bit 0 set: obj is pushed so its right side meets the barrier's left; clear: its
		// left side meets the barrier's right.
		if ((this.flags & 1) != 0 && obj.posX + obj.bounds[2] > this.posX + this.bounds[0]) {
			obj.posX = this.posX + this.bounds[0] - obj.bounds[2];
		} else if ((this.flags & 1) == 0 && obj.posX + obj.bounds[0] < this.posX + this.bounds[2]) {
			obj.posX = this.posX + this.bounds[2] - obj.bounds[0];
		}
	}

	// What befalls this object when other hits it: an enemy is destroyed, a box opens.
	void onCollide(GameObject other, int intensity) {
		if (this.type == 65542 || this.type == 67) {
			World.playSound(1, 24, false);
		} else if (this.type == BOX) {
			if (this.vars[1] == 0) {
				GameObject.player.scatterDebris(this.posX, this.posY, 10);
			} else if (this.vars[1] == 1) {
				GameObject.player.vars[24] = 1;
			} else {
				GameObject.player.vars[25] = 200;
				World.playSound(0, 1, true);
			}
		} else {
			// Other kinds are left untouched and stay in play.
			return;
		}
		// The effect uses the object's pixel position, read before removal: set 14, lasting 10
		// frames.
		spawnEffect(0, 14, 0, this.posX >> 8, this.posY >> 8, 10, 0);
		World.removeObject(this);
	}

	/**
	 * Flag 0x800000 hides the object; otherwise the sprite is drawn at its pixel position less the
	 * camera.
	 */
	void draw() {
		if ((this.flags & 0x800000) != 0) {
			return;
		}
		this.sprite.draw(MathUtil.graphics, this.animId, this.displayFrame(), (this.posX >> 8) - World.cameraX,
				(this.posY >> 8) - World.cameraY, this.flags, 0, 0);
	}

	// One frame of an object other than the kart, by its kind.
	final void update() {
		// The kind's own behaviour runs first, then gravity and bounce by physicsFlags, then one
		// animation tick; a kind that removes itself returns at once and skips the rest.
		switch (this.type) {
		// vars[2] == 1 marks a scattered ring whose frames vars[3] counts; World.touch refuses
		// such a ring for its first 15 frames.
		case 65543: {
			// A scattered ring falls and bounces, and vanishes after 100 frames.
			if (this.vars[2] == 1 && ++this.vars[3] > 100) {
				World.removeObject(this);
				return;
			}
			break;
		}
		case 65542: {
			// Walks to and fro, turning at walls and ledges.
			this.accelerate(256, true, false, 256);
			// Speed is held at 256, 1 px a frame, toward the facing. It turns on any side contact,
			// or on solid ground whose probe ahead (right probe facing right, left probe facing
			// left) is open.
			byte[] floor = this.contacts[2];
			if (this.contacts[0][0] != 0
					|| (floor[0] & 0x10) != 0 && isOpenTile(floor[(this.flags & 1) == 0 ? 3 : 1])) {
				this.flags ^= 1;
				this.velX = -this.velX;
			}
			break;
		}
		case 67: {
			// Hovers up and down around where it was placed.
			if (this.vars[0] == 0) {
				// vars[0] == 0 means the home height is not yet taken.
				this.vars[0] = this.posY;
			}
			// sin is times 256, so the hover is 10 px each way; angle steps of frameCounter * 4
			// make one cycle every 64 frames.
			this.posY = this.vars[0] + 10 * MathUtil.sin(World.frameCounter * 4);
			break;
		}
		case 42: {
			// Swings the kart like a pendulum. The grab stores the kart's angle around the pole, 192 when
			// straight below, signed by its side; the swing counts from straight below.
			if (Math.abs(this.vars[6]) > 128 << 8) {
				// Beyond half a turn the stored grab angle is moved by three quarters of a turn: a
				// grab at 192 << 8 becomes 0, straight below.
				this.vars[6] -= Integer.signum(this.vars[6]) * (192 << 8);
			}
			if (this.state == 1) {
				// vars[7] is the swing speed, pulled back by a sixteenth of the angle each frame.
				// Example: vars[6] 1600, vars[7] 0 gives vars[7] -100, then vars[6] 1500.
				this.vars[7] -= this.vars[6] >> 4;
				this.vars[6] += this.vars[7];
				if (GameObject.player.attached == this) {
					this.carry(GameObject.player);
				}
			} else {
				// Out of state 1 the swing loses a quarter each frame and, under 256, settles at
				// 0; the pole then stops being updated until made active again.
				this.vars[6] -= this.vars[6] >> 2;
				this.vars[7] = 0;
				if (Math.abs(this.vars[6]) < 256) {
					this.vars[6] = 0;
					this.state = 0;
					this.active = false;
				}
			}
			break;
		}
		case PLATFORM: {
			// Moves to and fro over vars[1] pixels, carrying the kart that stands on it.
			if (this.vars[0] == 0) {
				// vars[0] holds the home x, with 0 meaning not yet taken; the platform starts at 1
				// px a frame to the right.
				this.vars[0] = this.posX;
				this.velX = 256;
			}
			// It reverses when the next step would take it past vars[1] px from home, so with
			// vars[1] 40 it stays within 10240 units of home.
			if (Math.abs(this.posX + this.velX - this.vars[0]) > this.vars[1] << 8) {
				this.velX = -this.velX;
			}
			this.posX += this.velX;
			// The kart is carried only while attached to this platform and in state 3.
			if (GameObject.player.attached == this && GameObject.player.state == 3) {
				this.carry(GameObject.player);
			}
			break;
		}
		case PROJECTILE: {
			this.updateProjectile();
			break;
		}
		case EFFECT: {
			// vars[0] counts frames down; an effect spawned for 10 frames is removed on its tenth
			// update.
			if (--this.vars[0] <= 0) {
				World.removeObject(this);
				return;
			}
			break;
		}
		default:
			break;
		}
		// physicsFlags bit 1: falls; bit 2: bounces back up at half the speed it fell, and slows.
		if ((this.physicsFlags & 1) != 0) {
			// Gravity adds 512, 2 px a frame. If the collision stopped a fall, bit 2 bounces it: a
			// fall of 2048 turns into velY -1024, one of 1024 or less stops, and velX halves
			// either way.
			int fall = this.velY + 512;
			this.velY = fall;
			this.step();
			if ((this.physicsFlags & 2) != 0 && this.velY == 0 && fall > 0) {
				this.velY = fall > 1024 ? -fall / 2 : 0;
				this.velX /= 2;
			}
		}
		// The animation advances after movement, also for kinds with no case.
		this.tick();
	}

	// 0 ready (hidden), 1 flying: it destroys the first target it reaches; 3 bursting; then 0 again.
	private void updateProjectile() {
		if (this.state == 1) {
			// Moves in four parts so that it does not pass over a target.
			for (int part = 0; part < 4 && this.state == 1; part++) {
				this.posX += this.velX / 4;
				this.posY += this.velY / 4;
				for (int i = 0; i < World.objectCount; i++) {
					GameObject target = World.objects[i];
					// Targets are objects with typeFlags 262144, which World.addLevelObject gives
					// to both enemy kinds; the first one hit ends the flight, and the outer loop's
					// state test stops the remaining parts.
					if ((target.typeFlags & 262144) != 0 && World.touches(this, target)) {
						target.onCollide(this, 0);
						this.state = 3;
						break;
					}
				}
			}
			// Out of range once it leaves the screen.
			int x = (this.posX >> 8) - World.cameraX;
			int y = (this.posY >> 8) - World.cameraY;
			if (x < 0 || x > ScreenSize.width || y < 0 || y > ScreenSize.height) {
				this.state = 3;
			}
			// Bursting: vars[0] restarts as its frame count, the touch bit is cleared and anim 7
			// plays once.
			if (this.state == 3) {
				this.vars[0] = 0;
				this.flags &= ~0x2000000;
				this.setAnim(7, 128);
			}
		} else if (this.state == 3) {
			// After 6 frames of bursting it returns to ready.
			if (++this.vars[0] >= 6) {
				this.state = 0;
			}
		} else {
			// Ready: hidden by 0x800000 and out of the kart's touch until state 1 is set.
			this.flags |= 0x800000;
			this.flags &= ~0x2000000;
		}
	}

	/**
	 * Squares are summed in double so large dx and dy cannot overflow; the root is truncated
	 * toward zero.
	 */
	static int distance(int dx, int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	// The nearest of 7 directions over the upper half-turn: 0 right, 3 up, 6 left. Angles below the
	// horizon go to the nearer end.
	static int angleToFrame(int angle) {
		angle &= MathUtil.fullAngle - 1;
		if (angle > MathUtil.halfAngle) {
			return angle >= MathUtil.halfAngle * 3 / 2 ? 0 : 6;
		}
		// Example: angle 64 (up) gives (384 + 64) / 128 = 3; 200 is at or past 192, so 0; 150
		// gives 6.
		return (angle * 6 + MathUtil.halfAngle / 2) / MathUtil.halfAngle;
	}

	// A short-lived effect at pixel (x, y), facing from flags bit 1, gone after frames updates.
	static void spawnEffect(int objFlags, int set, int anim, int x, int y, int frames, int flags) {
		GameObject effect = new GameObject(EFFECT, set, x, y, new short[] { (short) anim, 0, 0 });
		// & binds before |, so only bit 0 of flags is added to objFlags.
		effect.flags = objFlags | flags & 1;
		effect.vars[0] = frames;
		effect.activate();
	}

	// Tiles are the level text's characters: '.' open, '#' solid, '^' deadly (and solid).
	static boolean isSolidTile(int tile) {
		return tile == '#' || tile == '^';
	}

	static boolean isOpenTile(int tile) {
		return tile == '.';
	}

	static int pathFlags(int p) {
		return pathData[p][0];
	}

	static int segmentCount(int p) {
		return pathData[p][1];
	}

	static int segmentFlags(int p, int s) {
		return pathData[p][8 + 3 * s];
	}

	/**
	 * Segment s runs from point s (6 + 3s, 7 + 3s) to point s + 1 (9 + 3s, 10 + 3s), skipping the
	 * flag slot between them.
	 */
	static void loadSegment(int p, int s) {
		int[] d = pathData[p];
		segX1 = d[6 + 3 * s];
		segY1 = d[7 + 3 * s];
		segX2 = d[9 + 3 * s];
		segY2 = d[10 + 3 * s];
	}

	// Loads the segment; then 1 = (+,+), 2 = (-,+), 3 = (-,-), 4 = (+,-) for (dx, dy) on the screen,
	// 0 level or upright.
	static int segmentDirection(int p, int s) {
		loadSegment(p, s);
		int dx = segX2 - segX1;
		int dy = segY2 - segY1;
		// Example: from (0, 0) to (100, -50) gives dx > 0, dy < 0, so 4, up and to the right on
		// screen.
		if (dx == 0 || dy == 0) {
			return 0;
		}
		if (dx > 0) {
			return dy > 0 ? 1 : 4;
		}
		return dy > 0 ? 2 : 3;
	}

	static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	// Whether the move from (x, y) by (vx, vy) crosses segment s; results[0], results[1] = where.
	static boolean hitsSegment(int x, int y, int p, int s, int vx, int vy) {
		loadSegment(p, s);
		long sx = segX2 - segX1;
		long sy = segY2 - segY1;
		// d is the cross product of move and segment; 0 means they are parallel, counted as no
		// hit. t / d and u / d are the fractions along the move and the segment, and both must lie
		// in 0..1.
		long d = vx * sy - vy * sx;
		if (d == 0) {
			return false;
		}
		long qx = segX1 - x;
		long qy = segY1 - y;
		long t = qx * sy - qy * sx;
		long u = qx * vy - qy * vx;
		if (d < 0) {
			d = -d;
			t = -t;
			u = -u;
		}
		if (t < 0 || t > d || u < 0 || u > d) {
			return false;
		}
		results[0] = x + (int) (vx * t / d);
		results[1] = y + (int) (vy * t / d);
		return true;
	}

	// Whether the boxes (ax1, ay1)-(ax2, ay2) and (bx1, by1)-(bx2, by2) overlap.
	static boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
		// Touching edges count as overlap.
		return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
	}

	// Whether (x, y) lies on segment s, between its ends, within a pixel.
	static boolean onSegment(int x, int y, int p, int s) {
		loadSegment(p, s);
		double dx = segX2 - segX1;
		double dy = segY2 - segY1;
		double length = Math.sqrt(dx * dx + dy * dy);
		// along projects the point onto the segment and across is its distance from the line, both
		// in 8.8 units, so 256 is one pixel of slack.
		double along = ((x - segX1) * dx + (y - segY1) * dy) / length;
		double across = Math.abs((x - segX1) * dy - (y - segY1) * dx) / length;
		return across <= 256 && along >= -256 && along <= length + 256;
	}

	// Prepares moveAlongPath from (x, y); false when (x, y) is no longer on segment s.
	static boolean advanceOnPath(int x, int y, int p, int s, boolean forward, boolean flag) {
		pathPointX = x;
		pathPointY = y;
		return onSegment(x, y, p, s);
	}

	// Moves the prepared point speed units along the path, into the following segments, and on
	// straight past its end. results[0] = the segment reached, results[1], results[2] = the point.
	static int moveAlongPath(int p, int s, int speed, boolean forward) {
		double x = pathPointX;
		double y = pathPointY;
		double left = speed;
		while (true) {
			loadSegment(p, s);
			double dx = segX2 - segX1;
			double dy = segY2 - segY1;
			double length = Math.sqrt(dx * dx + dy * dy);
			if (!forward) {
				dx = -dx;
				dy = -dy;
			}
			double toEnd = forward ? Math.hypot(segX2 - x, segY2 - y) : Math.hypot(segX1 - x, segY1 - y);
			int next = forward ? s + 1 : s - 1;
			// It stays on this segment when the rest fits or there is no next one. Example: 100
			// left with 40 to the end moves to that end and carries 60 into the next segment.
			if (left <= toEnd || next < 0 || next >= segmentCount(p)) {
				x += dx * left / length;
				y += dy * left / length;
				break;
			}
			left -= toEnd;
			x = forward ? segX2 : segX1;
			y = forward ? segY2 : segY1;
			s = next;
		}
		results[0] = s;
		results[1] = (int) Math.round(x);
		results[2] = (int) Math.round(y);
		return speed;
	}

	// results[0] = the speed of (vx, vy) along segment s. Returns forward for its direction, or for the
	// facing when it is zero: facing right is forward on a segment drawn left to right.
	final boolean projectOnPath(int p, int s, int vx, int vy, boolean facingRight) {
		loadSegment(p, s);
		double dx = segX2 - segX1;
		double dy = segY2 - segY1;
		// Example: segment (0, 0) to (100, 0) with vx -300, vy 0 gives along -300, so results[0]
		// 300 and false.
		double along = (vx * dx + vy * dy) / Math.sqrt(dx * dx + dy * dy);
		results[0] = (int) Math.abs(along);
		if (results[0] == 0) {
			return facingRight == segX2 >= segX1;
		}
		return along > 0;
	}

	// results[0], results[1] = a velocity of speed along the segment's normal: its direction turned a
	// quarter to the left, so that a floor drawn left to right launches up.
	static void launchVelocity(int speed, int p, int s) {
		loadSegment(p, s);
		double dx = segX2 - segX1;
		double dy = segY2 - segY1;
		double length = Math.sqrt(dx * dx + dy * dy);
		// Example: a level segment drawn left to right with speed 1024 gives (0, -1024), upward on
		// screen.
		results[0] = (int) Math.round(speed * dy / length);
		results[1] = (int) Math.round(-speed * dx / length);
	}

	// A conveyor carries toward the path's last point, the way the level draws it.
	final boolean loopDirection(int p, int s) {
		return true;
	}

	// Moves this object speed units along its path.
	final void moveOnPath(int speed, int flag) {
		// advanceOnPath must run first to store the start point; the results are copied out before
		// any other helper can overwrite them.
		advanceOnPath(this.posX, this.posY, this.pathIndex, this.segmentIndex, this.forward, false);
		moveAlongPath(this.pathIndex, this.segmentIndex, speed, this.forward);
		this.segmentIndex = results[0];
		this.posX = results[1];
		this.posY = results[2];
	}
}
