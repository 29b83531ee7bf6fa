/*
 * Holds the whole game state in statics and drives it: load turns a level's text into tiles,
 * paths, water, start points and objects, update advances one frame and draw paints it. Each
 * update latches the frame's key presses, moves the kart, updates every other active object,
 * applies the kart's touches, then checks goal, arena, checkpoints, timeout and camera, in that
 * order. Objects join the objects array in GameObject's constructor and leave through
 * removeObject, so loops run over copies. Positions are 8.8 fixed point and tiles are 20 px, 5120
 * units, as in GameObject's collision code.
 */
import java.awt.Color;
import java.awt.Graphics;

final class World {
	static int currentLevel;
	/**
	 * Grows by doubling in addObject; entries past objectCount are null.
	 */
	static GameObject[] objects = new GameObject[64];
	static int objectCount;
	/**
	 * Indexed by a GameObject's set; the static block fills every slot.
	 */
	static Renderer[] spriteSets = new Renderer[41];
	static int frameCounter;
	static boolean demoMode;
	static boolean eventRunning;
	/**
	 * Bits ORed into the held keys in isKeyDown, as if those keys were down.
	 */
	static int forcedKeys;
	static boolean boostStarted;
	static int boostStartX;
	static int boostDistance;
	/**
	 * Position-only objects, never added to objects; their index order is the order checkpoints
	 * are passed.
	 */
	static GameObject[] startPoints;
	static int[][] waterAreas;
	/**
	 * All zero until the kart enters the arena box, then a copy of it.
	 */
	static int[] arenaBounds;
	static GameObject barrier;
	static int cameraX;
	static int cameraY;
	// The kart starts in mode 5 (the start's timeattack argument).
	static boolean timeAttack;
	// TIME OVER, GAME OVER or LEVEL COMPLETE while one shows, else null.
	static String message;

	// The levels whose goal was reached since the program started.
	static final boolean[] completed = new boolean[Limits.count];
	/**
	 * The level text last read, reloaded to restart after GAME OVER.
	 */
	private static String levelText;
	private static String[] tiles;
	private static int levelMillis;
	private static int goalX;
	private static int[] arena;
	/**
	 * Index into startPoints that newKart uses; it only moves forward within a level.
	 */
	private static int lastStart;
	private static boolean over;
	// Frames left before the next level, once the goal is passed.
	private static int completeTimer;
	/**
	 * newKeys gathers presses between frames and downKeys holds them for the current frame.
	 */
	private static int heldKeys;
	private static int newKeys;
	private static int downKeys;
	private static int shakeX;
	private static int shakeY;
	private static int shakeFrames;

	static {
		// The art is not in the project: each set is a plain box of its own colour and size.
		int[][] sets = { { 0, 0x3060E0, 16, 20 }, { 2, 0xFFD040, 16, 20 }, { 3, 0xFF6020, 12, 16 },
				{ 6, 0xFFE000, 8, 10 }, { 7, 0xD02020, 16, 16 }, { 8, 0xE08020, 16, 12 }, { 9, 0x8B5A2B, 16, 16 },
				{ 10, 0x808080, 40, 8 }, { 11, 0x404040, 6, 6 }, { 12, 0x20A020, 10, 10 }, { 13, 0xFFFFFF, 8, 8 },
				{ 14, 0xFFA0A0, 12, 12 }, { 19, 0xA040C0, 16, 20 }, { 29, 0x40E0E0, 20, 24 }, { 40, 0xFFFFFF, 16, 20 } };
		// Slots with no table row stay grey 10 by 10 boxes; each row is {slot, colour, width,
		// height} and replaces one.
		for (int i = 0; i < spriteSets.length; i++) {
			spriteSets[i] = new Renderer(0xC0C0C0, 10, 10);
		}
		for (int[] set : sets) {
			spriteSets[set[0]] = new Renderer(set[1], set[2], set[3]);
		}
	}

	// Loads the shipped level n.
	static void loadLevel(int n) {
		// currentLevel is set before loading, so a failed load still leaves it at n.
		java.io.InputStream in = World.class.getResourceAsStream("/level" + n + ".txt");
		try {
			currentLevel = n;
			load(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
			in.close();
		} catch (java.io.IOException e) {
			throw new IllegalStateException("level " + n + " cannot be read", e);
		}
	}

	// Reads a level's text (see the README) and puts a new kart at its first start point.
	static void load(String text) {
		java.util.List<String> rows = new java.util.ArrayList<>();
		java.util.List<int[]> paths = new java.util.ArrayList<>();
		java.util.List<int[]> water = new java.util.ArrayList<>();
		java.util.List<GameObject> starts = new java.util.ArrayList<>();
		// Old objects, player, tiles, goal, arena and time are dropped before parsing, so
		// constructors run by object lines fill a fresh list.
		objectCount = 0;
		GameObject.player = null;
		tiles = new String[0];
		goalX = 0;
		arena = null;
		levelMillis = 0;
		String[] lines = text.split("\n");
		for (int n = 0; n < lines.length; n++) {
			String[] w = lines[n].trim().split("\\s+");
			try {
				switch (w[0]) {
				// Blank lines and lines whose first word is # are skipped.
				case "":
				case "#":
					break;
				case "time":
					// Seconds in the file, milliseconds here.
					levelMillis = Integer.parseInt(w[1]) * 1000;
					break;
				case "tiles":
					// Reads rows until a line that is just end; rows are kept trimmed, one tile
					// per character.
					while (!lines[++n].trim().equals("end")) {
						rows.add(lines[n].trim());
					}
					break;
				case "start": {
					GameObject start = new GameObject();
					start.posX = Integer.parseInt(w[1]) << 8;
					start.posY = Integer.parseInt(w[2]) << 8;
					starts.add(start);
					break;
				}
				case "goal":
					goalX = Integer.parseInt(w[1]) << 8;
					break;
				case "water":
				case "arena": {
					int[] box = new int[4];
					for (int i = 0; i < 4; i++) {
						box[i] = Integer.parseInt(w[i + 1]) << 8;
					}
					if (w[0].equals("water")) {
						water.add(box);
					} else {
						arena = box;
					}
					break;
				}
				case "path":
					paths.add(readPath(w));
					break;
				case "object":
					addLevelObject(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
							w.length > 4 ? Integer.parseInt(w[4]) : 0);
					break;
				default:
					throw new IllegalArgumentException("unknown word " + w[0]);
				}
			} catch (RuntimeException e) {
				// n is clamped because a tiles block with no end runs n past the last line before
				// the exception is caught; the message gives the 1-based line.
				throw new IllegalArgumentException("level line " + (n + 1) + ": " + lines[Math.min(n, lines.length - 1)].trim(), e);
			}
		}
		// Checked after all lines, so a level with no start or no positive time fails before
		// levelText and the tables below are replaced.
		if (starts.isEmpty() || levelMillis <= 0) {
			throw new IllegalArgumentException("a level needs a start and a time");
		}
		levelText = text;
		tiles = rows.toArray(new String[0]);
		GameObject.pathData = paths.toArray(new int[0][]);
		GameObject.pathCount = GameObject.pathData.length;
		waterAreas = water.toArray(new int[0][]);
		startPoints = starts.toArray(new GameObject[0]);
		arenaBounds = new int[4];
		// The projectile is made last, after the level's objects, and left with flags 0x800000
		// alone: hidden and outside the kart's touch.
		GameObject.projectile = new GameObject(GameObject.PROJECTILE, 13, 0, 0, null);
		GameObject.projectile.activate();
		GameObject.projectile.flags = 0x800000;
		lastStart = 0;
		over = false;
		completeTimer = 0;
		newKart();
	}

	// path FLAGS X0 Y0 F0 X1 Y1 F1 ... Xn Yn, in pixels, into GameObject.pathData's form.
	private static int[] readPath(String[] w) {
		// w holds path, FLAGS and 3n + 2 point words, so n = (length - 4) / 3. Example: path 0 0
		// 100 0 200 100 has 7 words and one segment.
		int segments = (w.length - 4) / 3;
		if (segments < 1 || (w.length - 4) % 3 != 0) {
			throw new IllegalArgumentException("a path needs points with flags between them");
		}
		int[] path = new int[6 + 3 * segments + 2];
		path[0] = Integer.decode(w[1]);
		path[1] = segments;
		path[2] = path[3] = Integer.MAX_VALUE;
		path[4] = path[5] = Integer.MIN_VALUE;
		for (int i = 2; i < w.length; i++) {
			int value = Integer.decode(w[i]);
			// Word i goes to path[i + 4]; (i - 2) % 3 is 0 for x, 1 for y and 2 for a flag, which
			// is stored as written while coordinates are shifted into 8.8.
			if ((i - 2) % 3 == 2) {
				path[i + 4] = value;
				continue;
			}
			value <<= 8;
			path[i + 4] = value;
			// The box is grown by 100 px, so that a kart a frame away from the path is inside it.
			int axis = (i - 2) % 3;
			// axis 0 updates left and right (path[2], path[4]), axis 1 top and bottom (path[3],
			// path[5]); 25600 is the 100 px margin.
			path[2 + axis] = Math.min(path[2 + axis], value - 25600);
			path[4 + axis] = Math.max(path[4 + axis], value + 25600);
		}
		return path;
	}

	// object TYPE X Y [ARG]: ARG is a box's content (0 rings, 1 shield, 2 invincibility) or how far
	// a platform travels, in pixels.
	private static void addLevelObject(int type, int x, int y, int arg) {
		int set;
		switch (type) {
		case 65543:
			set = 6;
			break;
		case 65542:
			set = 7;
			break;
		case 67:
			set = 8;
			break;
		case GameObject.BOX:
			set = 9;
			break;
		case GameObject.PLATFORM:
			set = 10;
			break;
		case 42:
			set = 11;
			break;
		case GameObject.LAUNCH_POINT:
			set = 12;
			break;
		default:
			throw new IllegalArgumentException("unknown object " + type);
		}
		GameObject o = new GameObject(type, set, x, y, null);
		o.vars[1] = arg;
		o.activate();
		// Enemies become projectile targets (typeFlags 262144); the walker falls under gravity
		// (physicsFlags 1), while the flier's 128 has no fall bit.
		if (type == 65542 || type == 67) {
			o.typeFlags = 262144;
			o.physicsFlags = type == 67 ? 128 : 1;
		} else if (type == 42 || type == GameObject.LAUNCH_POINT) {
			o.typeFlags = 0x2000;
			o.flags &= ~0x2000000;
			o.active = type != 42;
		}
	}

	// A new kart at the last start point passed, with the level's music, settled on the ground and
	// rising out of it.
	private static void newKart() {
		restoreMusic(0);
		// On a fresh load the player is null, and removing it finds nothing.
		removeObject(GameObject.player);
		PlayerKart.reset();
		PlayerKart kart = new PlayerKart();
		GameObject.player = kart;
		GameObject start = startPoints[lastStart];
		// The kart is placed at the start point's pixel position; the last argument is 1 in time
		// attack, else 0.
		kart.setup(196608, start.posX >> 8, start.posY >> 8, false, timeAttack ? 1 : 0);
		PlayerKart.copyStartPosition(lastStart);
		kart.bounceBack(0, false);
		// The kart starts animLength(166) pixels low, 6 px with Renderer's 6 frames, while anim
		// 166 plays once, and stays out of the kart's touch check.
		kart.posY += kart.sprite.animLength(166) << 8;
		kart.setAnim(166, 128);
		kart.flags &= ~0x2000000;
		GameObject.respawning = true;
		message = null;
		// The countdown thread is started once; later kart resets only refill its remaining time.
		if (CountdownThread.current == null) {
			CountdownThread.start(levelMillis);
		} else {
			CountdownThread.remainingMillis = levelMillis;
		}
	}

	static void loseLife() {
		newKart();
	}

	static void gameOver() {
		over = true;
		message = "GAME OVER";
	}

	static boolean isCompleted(int level) {
		return completed[level];
	}

	static boolean isDebugFlag(int n) {
		return (Config.debug & 1 << n) != 0;
	}

	static void addObject(GameObject o) {
		if (objectCount == objects.length) {
			// Doubling: the 65th object grows the array from 64 to 128.
			objects = java.util.Arrays.copyOf(objects, objectCount * 2);
		}
		objects[objectCount++] = o;
	}

	// The object leaves play.
	static void removeObject(GameObject o) {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] == o) {
				// Later objects shift down, keeping order; an object not in the list, or null,
				// changes nothing. The removed object is made inactive, so loops over copies skip
				// it.
				System.arraycopy(objects, i + 1, objects, i, --objectCount - i);
				objects[objectCount] = null;
				o.active = false;
				return;
			}
		}
	}

	static void keyPressed(int bits) {
		// Only bits not already held count as new, so key auto-repeat does not press again, while
		// a key pressed and released between frames still counts once.
		newKeys |= bits & ~heldKeys;
		heldKeys |= bits;
	}

	static void keyReleased(int bits) {
		heldKeys &= ~bits;
	}

	// held: a key of mask is down now; else: one went down this frame.
	static boolean isKeyDown(int mask, boolean held) {
		// forcedKeys only joins the held test, never the pressed-this-frame one.
		return ((held ? heldKeys | forcedKeys : downKeys) & mask) != 0;
	}

	static boolean anyKeyPressed(boolean held) {
		return (held ? heldKeys : downKeys) != 0;
	}

	static void playSound(int channel, int id, boolean loop) {
		GloftSOUN.play(channel, id, loop);
	}

	static void restoreMusic(int i) {
		GloftSOUN.music = i;
	}

	static void restoreEffects(int i) {
		GloftSOUN.effects = i;
	}

	static void shakeScreen(int dx, int dy, int frames) {
		shakeX = dx;
		shakeY = dy;
		shakeFrames = frames;
	}

	// The water area holding o's origin under its surface, else -1.
	static int waterIndex(GameObject o) {
		for (int i = 0; i < waterAreas.length; i++) {
			int[] w = waterAreas[i];
			// w[1] + 1 leaves out the top edge itself, so an origin exactly on the surface is not
			// in the water; the other edges are inclusive.
			if (GameObject.inRect(o.posX, o.posY, w[0], w[1] + 1, w[2], w[3])) {
				return i;
			}
		}
		return -1;
	}

	// The tile at a column and row: open above and at the sides of the map, deadly below it.
	static int tileAt(int col, int row) {
		// Rows can differ in length, and past a row's end is open; below the last row is '^', so
		// the floor probe finds deadly ground there.
		if (row >= tiles.length) {
			return '^';
		}
		if (row < 0 || col < 0 || col >= tiles[row].length()) {
			return '.';
		}
		return tiles[row].charAt(col);
	}

	/**
	 * Sides must overlap strictly, but tops and bottoms may just meet, so an object standing on
	 * another touches it.
	 */
	static boolean touches(GameObject a, GameObject b) {
		return a.posX + a.bounds[0] < b.posX + b.bounds[2] && b.posX + b.bounds[0] < a.posX + a.bounds[2]
				&& a.posY + a.bounds[1] <= b.posY + b.bounds[3] && b.posY + b.bounds[1] <= a.posY + a.bounds[3];
	}

	// One frame of play.
	static void update() {
		// Presses gathered since the last frame move to downKeys for this frame only.
		downKeys = newKeys;
		newKeys = 0;
		// After GAME OVER only a new key press does anything: it reloads the same level text.
		if (over && anyKeyPressed(false)) {
			load(levelText);
			return;
		}
		PlayerKart kart = GameObject.player;
		// The kart's bottom before it moves, so touch can tell a platform crossed from above.
		int lastBottom = kart.posY + kart.bounds[3];
		kart.updatePhysics();
		// If the player was replaced during updatePhysics (newKart makes a new kart), the old one
		// is not stepped.
		if (kart == GameObject.player) {
			if (GameObject.respawning) {
				kart.tick();
			}
			kart.step();
			kart.saveHistory();
			kart.clampToArena();
		}
		kart = GameObject.player;
		// Iterating a copy keeps objects removed or added during update from shifting the loop;
		// removed ones are inactive and skipped.
		GameObject[] list = java.util.Arrays.copyOf(objects, objectCount);
		for (GameObject o : list) {
			if (o != kart && o.active) {
				o.update();
			}
		}
		// newKart clears the touch bit, so nothing touches a kart while that bit is clear.
		if ((kart.flags & 0x2000000) != 0) {
			touch(kart, lastBottom);
		}

		// The goal message holds for 60 frames, 3 s at 50 ms a frame, then the next level loads,
		// wrapping to level 0 after ScreenLimits.lastIndex.
		if (completeTimer > 0 && --completeTimer == 0) {
			loadLevel(currentLevel >= ScreenLimits.lastIndex ? 0 : currentLevel + 1);
			return;
		}
		// completeTimer == 0 stops the goal from firing again while the message shows.
		if (goalX > 0 && completeTimer == 0 && kart.posX >= goalX && !over) {
			completed[currentLevel] = true;
			message = "LEVEL COMPLETE";
			kart.lockSteering();
			completeTimer = 60;
		}
		if (arena != null && kart.vars[19] == 0
				&& GameObject.inRect(kart.posX, kart.posY, arena[0], arena[1], arena[2], arena[3])) {
			kart.vars[19] = 1;
			System.arraycopy(arena, 0, arenaBounds, 0, 4);
		}
		// Moves lastStart to the furthest start point whose x the kart has reached, never back.
		for (int i = lastStart + 1; i < startPoints.length; i++) {
			if (kart.posX >= startPoints[i].posX) {
				lastStart = i;
			}
		}
		// Digit 0 (mask 1) pressed this frame chooses by PlayerKart.hasFlag(1) between setIdle and
		// startSpin.
		if (isKeyDown(1, false)) {
			if (PlayerKart.hasFlag(1)) {
				kart.setIdle();
			} else {
				kart.startSpin();
			}
		}
		// The flag is cleared here on the event thread; a kart already in state 20, or a game
		// over, ignores it.
		if (Game.handler.timedOut) {
			Game.handler.timedOut = false;
			if (!over && kart.state != 20) {
				message = "TIME OVER";
				kart.setAnim(80, 128);
				kart.setState(20, 0);
				kart.attached = null;
			}
		}

		// The camera keeps the kart 2/5 across and 2/3 down the screen, clamped to the map; max
		// comes last, so a map smaller than the screen pins it at 0.
		int width = tiles.length == 0 ? 0 : tiles[0].length() * 20;
		cameraX = Math.max(0, Math.min(width - ScreenSize.width, (kart.posX >> 8) - ScreenSize.width * 2 / 5));
		cameraY = Math.max(0, Math.min(tiles.length * 20 - ScreenSize.height, (kart.posY >> 8) - ScreenSize.height * 2 / 3));
		if (shakeFrames > 0) {
			shakeFrames--;
			// Shake alternates sign each frame, so the view jitters around its place without
			// drifting.
			int side = frameCounter % 2 == 0 ? 1 : -1;
			cameraX += side * shakeX;
			cameraY += side * shakeY;
		}
		frameCounter++;
	}

	// What the kart's touch does to the other objects: rings are collected, an attacking kart hits
	// enemies and boxes, an enemy hits a kart that does not attack, a platform catches a falling kart.
	private static void touch(PlayerKart kart, int lastBottom) {
		// Attacking is decided from the kart's base anim: these ids hit enemies and boxes instead
		// of being hurt by them.
		int a = PlayerKart.toBaseSprite(kart.anim());
		boolean attacking = a == 6 || a == 7 || a == 15 || a == 173 || a >= 180 && a <= 182
				|| a >= 199 && a <= 203 || a >= 226 && a <= 233;
		GameObject[] list = java.util.Arrays.copyOf(objects, objectCount);
		for (GameObject o : list) {
			// Skips objects outside the touch (bit 0x2000000 clear) and those removed earlier in
			// this loop.
			if (o == kart || (o.flags & 0x2000000) == 0 || !o.active) {
				continue;
			}
			if (o.type == GameObject.PLATFORM) {
				int top = o.posY + o.bounds[1];
				// A landing needs the kart falling (velY >= 0) in state 16 or 19, its bottom at or
				// above the top last frame and at or below it now, with the boxes overlapping
				// across.
				if (kart.attached != o && (kart.state == 16 || kart.state == 19) && kart.velY >= 0
						&& lastBottom <= top && kart.posY + kart.bounds[3] >= top
						&& kart.posX + kart.bounds[2] > o.posX + o.bounds[0]
						&& kart.posX + kart.bounds[0] < o.posX + o.bounds[2]) {
					kart.onTrigger(o, 1, 0);
				}
			} else if (!touches(kart, o)) {
				continue;
			} else if (o.type == 65543) {
				// Unscattered rings are taken at once, scattered ones only after 15 frames.
				if (o.vars[2] == 0 || o.vars[3] > 15) {
					kart.vars[13]++;
					playSound(1, 12, false);
					removeObject(o);
				}
			} else if (attacking && (o.type == 65542 || o.type == 67 || o.type == GameObject.BOX)) {
				o.onCollide(kart, 0);
			} else if (o.type == 65542 || o.type == 67) {
				kart.onCollide(o, 0);
			}
		}
	}

	// Tiles, tracks and water as plain shapes, and the objects by layer.
	static void draw(Graphics g) {
		MathUtil.graphics = g;
		g.setColor(new Color(0x90C8F0));
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
		for (int row = 0; row < tiles.length; row++) {
			// Only the columns on screen are drawn, but every row is.
			for (int col = cameraX / 20; col <= (cameraX + ScreenSize.width) / 20; col++) {
				int tile = tileAt(col, row);
				if (!GameObject.isOpenTile(tile)) {
					g.setColor(tile == '^' ? new Color(0xC03030) : new Color(0x7A5230));
					g.fillRect(col * 20 - cameraX, row * 20 - cameraY, 20, 20);
				}
			}
		}
		GameObject[] list = java.util.Arrays.copyOf(objects, objectCount);
		// Objects are drawn by ascending layer; the sort is stable, so equal layers keep list
		// order.
		java.util.Arrays.sort(list, (p, q) -> p.layer - q.layer);
		boolean tracksDrawn = false;
		for (GameObject o : list) {
			// Tracks and water go between the negative layers and the rest, or last when no object
			// has layer 0 or more.
			if (!tracksDrawn && o.layer >= 0) {
				drawTracks(g);
				tracksDrawn = true;
			}
			o.draw();
		}
		if (!tracksDrawn) {
			drawTracks(g);
		}
	}

	private static void drawTracks(Graphics g) {
		for (int p = 0; p < GameObject.pathCount; p++) {
			for (int s = 0; s < GameObject.segmentCount(p); s++) {
				int f = GameObject.segmentFlags(p, s);
				int pf = GameObject.pathFlags(p);
				g.setColor((f & 0x8000) != 0 ? Color.BLACK : (f & 0x200) != 0 ? Color.ORANGE
						: (f & 0x100) != 0 ? Color.RED : (pf & 0x2000) != 0 ? Color.MAGENTA
						: (pf & 0x1000) != 0 ? Color.CYAN : (pf & 0x4000) != 0 ? Color.LIGHT_GRAY : Color.DARK_GRAY);
				GameObject.loadSegment(p, s);
				g.drawLine((GameObject.segX1 >> 8) - cameraX, (GameObject.segY1 >> 8) - cameraY,
						(GameObject.segX2 >> 8) - cameraX, (GameObject.segY2 >> 8) - cameraY);
			}
		}
		g.setColor(new Color(0x40, 0x60, 0xFF, 0x80));
		for (int[] w : waterAreas) {
			// - binds before >>, so width and height are the 8.8 differences turned into pixels.
			g.fillRect((w[0] >> 8) - cameraX, (w[1] >> 8) - cameraY, w[2] - w[0] >> 8, w[3] - w[1] >> 8);
		}
	}
}
