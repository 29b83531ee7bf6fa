/**
 * Runs the player-controlled object each frame. updatePhysics reads input and a state code (0 on
 * land, 1 and 2 attached to a path segment, 16 airborne, and others for being carried, swinging,
 * recovering, towing, hurt and dying), dispatches to a per-state handler, and then applies
 * acceleration limited by a speed cap chosen from the static mode bits. On a path, motion is the
 * scalar groundSpeed along the segment; off a path it is velX and velY, and snapToRoad and
 * updateMovement switch between the two. Many helpers exchange data through GameObject.results and
 * the shared segX/segY fields filled by loadSegment, so a caller must read them before the next
 * load. draw renders afterimages from the history ring that saveHistory fills.
 */
final class PlayerKart extends GameObject {
	/**
	 * Saved by setState only for objects of type 196608. updateRecovery restores them when an
	 * attack chain ends.
	 */
	private int prevState;
	private int prevFlags;
	/**
	 * Recomputed from the mode bits on every updatePhysics call. It clamps groundSpeed, is passed
	 * to accelerate, and consumeBoost can raise it for the rest of the frame.
	 */
	private int speedCap;
	/**
	 * Holds three snapshots of five ints each: x, y, animation, frame and flags. saveHistory keeps
	 * slot 2 as the newest and slot 0 as the oldest.
	 */
	private int[] history = new int[15];
	private boolean boostActive;
	private boolean pendingBoost;
	/**
	 * Sets how many history slots draw uses for afterimages: 3 draws slots 0 and 1, 2 draws only
	 * slot 1, and 1 draws none. It counts down while pendingBoost is set and is reset to 3 when it
	 * runs out.
	 */
	private int frameCount = 3;
	/**
	 * Set to 30 by consumeBoost and by the homing approach. draw decrements it on each visible
	 * frame, and when it expires the trail is asked to fade out through setBoostState(true).
	 */
	private int boostTimer = 0;
	/**
	 * Bit 1 keeps a bit forced into World.forcedKeys for as long as the key matching the facing
	 * direction stays down. updatePhysics clears it on release.
	 */
	private static int inputFlags;
	static int mode;
	/**
	 * Holds the tile last jumped from, packed as path << 16 | segment, or -1. snapToRoad uses it
	 * so the kart does not reattach to the tile it just left.
	 */
	static int lastTile = -1;
	static int stageIndex;
	static int frameIndex;
	private static GameObject hitTarget;
	/**
	 * The object chosen by the grab search or by a tow trigger. It is consumed when animation 248
	 * finishes, or while animation 233 runs in updateTow.
	 */
	private static GameObject pendingTarget;
	/**
	 * Counted down by updatePhysics and set to 22 after a charged release. While it is positive,
	 * animation 6 and fast coasting skip their small drag.
	 */
	static int slipTimer;
	public static boolean paused = false;
	/**
	 * Holds a World.frameCounter value, not a time. updateRecovery compares it with the current
	 * frame to detect rapid presses of key mask 16416.
	 */
	private static int lastShotMillis;
	private static boolean cooldownFlag;

	static boolean hasFlag(int flag) {
		// Returns true when any bit of the argument is set in mode, so a multi-bit argument asks
		// whether any one of them is set.
		if ((mode & flag) != 0) {
			return true;
		}
		return false;
	}

	static void reset() {
		lastTile = -1;
		stageIndex = 0;
		hitTarget = null;
		mode = 0;
	}

	/**
	 * Positions are stored in 8.8 fixed point, so x and y are shifted left by 8. Example: x = 100
	 * gives posX = 25600, and draw recovers the pixel with posX >> 8.
	 */
	final void setup(int type, int x, int y, boolean faceLeft, int timeAttack) {
		this.bounds = new int[4];
		this.state = 0;
		this.stateFlags = 0;
		// Clears flag bits 29 and 23 and sets bit 25. draw hides the object while bit 23 is set,
		// so clearing it here makes the kart visible.
		this.flags &= 0xDFFFFFFF;
		this.flags &= 0xFF7FFFFF;
		this.flags |= 33554432;
		if (faceLeft) {
			this.flags |= 1;
		} else {
			this.flags &= 0xFFFFFFFE;
		}

		this.flags |= 0xC0000000;
		this.typeFlags |= 0x100800;
		this.physicsFlags |= 4;
		this.posX = x << 8;
		this.posY = y << 8;

		this.layer = 20;

		this.type = type;

		// Per-object scratch slots. This class uses them as follows: 14 is the life count, 13 the
		// debris count spilled on a hit, 15 the meter spent by firing and boosting, 20 the air
		// left in water, and 22 a value reduced by each hit.
		this.vars = new int[31];
		this.vars[14] = 3;
		this.vars[13] = 0;
		if (timeAttack == 0) {
			// The meter starts at 30, or 60 in time attack. The refill in updatePhysics only adds
			// while the meter is below 20, so it never tops back up to these starting values.
			this.vars[15] = 30;
		} else {
			this.vars[15] = 60;
		}
		this.vars[16] = 0;

		this.vars[20] = 20000;
		this.vars[21] = 30 << 8;
		this.vars[22] = 5000;

		// Created lazily and shared by every instance, so only the first setup call creates it.
		if (GameObject.sharedObject == null) {
			GameObject.sharedObject = new GameObject();
		}

		// Registers with World before activate, so the kart is already in the object list when it
		// becomes active.
		World.addObject(this);

		activate();

		// Picks the ability bits. Mode 10 sets bits 2 and 8 (high speed cap, charged crouch), used
		// while the current level is not completed. Mode 2 keeps only bit 2. Time attack uses mode
		// 5, bits 1 and 4 (firing and the alternate jump animation 173).
		if (timeAttack == 0) {
			if (!World.isCompleted(World.currentLevel)) {
				mode = 10;
			} else {
				mode = 2;
			}

		} else {
			mode = 5;
		}
	}

	/**
	 * Switches to mode 5 and sprite set 19. It clears vars[24], so the next hit is no longer
	 * absorbed by scatterDebris.
	 */
	public final void startSpin() {
		mode = 5;
		this.sprite = World.spriteSets[19];
		this.vars[24] = 0;
		this.setAnim(0, 1);
	}

	/**
	 * Returns to mode 10 with the default sprite set 0.
	 */
	public final void setIdle() {
		mode = 10;
		this.sprite = World.spriteSets[0];
		this.setAnim(0, 1);
	}

	public final boolean isDriving() {
		// States 1 and 2 are the two states that follow a path segment. Much of the code branches
		// on this check between groundSpeed and velX/velY motion.
		if (state != 1 && state != 2) {
			return false;
		}
		return true;
	}

	private boolean isInBoostZone() {
		// Returns false before reading segment flags when the kart is off any path.
		if (this.pathIndex < 0) {
			return false;
		}
		// Segment bit 0x200 is the condition. It also lowers the draw layer, sets a minimum speed
		// on landing, and selects animation 69.
		if (isDriving() && (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x200) != 0) {
			return true;
		}
		return false;
	}

	final boolean isOnRamp() {
		// Has no pathIndex guard, so call it only while pathIndex is valid.
		if ((GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x100) != 0) {
			return true;
		}
		return false;
	}

	final boolean isNextTileRamp() {
		// Looks one segment ahead in the direction of travel. Example: segmentIndex 0 while moving
		// backward gives -1, which is out of range, so the result is false.
		int nextTileIdx = this.segmentIndex;
		if (this.forward) {
			nextTileIdx = nextTileIdx + 1;
		} else {
			nextTileIdx = nextTileIdx - 1;
		}

		if (nextTileIdx >= 0 && nextTileIdx < GameObject.segmentCount(this.pathIndex)) {
			if ((GameObject.segmentFlags(this.pathIndex, nextTileIdx) & 0x100) != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean isOnSlowZone() {
		// Tests a whole-path flag (0x800), not a segment flag, so the result holds for every
		// segment of the path.
		if (isDriving() && (GameObject.pathFlags(this.pathIndex) & 0x800) != 0) {
			return true;
		}
		return false;
	}

	public final void realignToTile() {
		// Packs path and segment into one int so it can tell whether moveOnPath crossed onto
		// another segment.
		int oldPosition = (this.pathIndex << 16) + this.segmentIndex;
		this.moveOnPath(this.groundSpeed, 0);
		// Only when the kart stayed on the same segment is the angled sprite re-picked. pickSprite
		// stores this.flags in GameObject.results[0] on entry, and those flags are copied back
		// here.
		if (oldPosition == (this.pathIndex << 16) + this.segmentIndex) {
			this.setAnim(pickSprite(this.anim()), 14);
			this.flags = GameObject.results[0];
		}
	}

	final void updatePhysics() {
		// Animation 166 overrides everything else. The kart rises 1 px per frame until the
		// animation ends, then its visibility bit is restored and respawning is cleared. state is
		// forced to 0 and the frame ends early.
		if (anim() == 166) {
			this.posY -= 256;
			if (this.animFinished()) {
				this.flags |= 33554432;
				this.setAnim(0, 1);
				GameObject.respawning = false;
			}
			this.updateBounds();
			this.state = 0;
			return;
		}

		// With mode bit 1, the meter gains one point every fourth frame, but only while it is
		// below 20.
		if (hasFlag(1) && this.vars[15] < 20 && World.frameCounter % 4 == 0) {
			this.vars[15]++;
		}

		if (PlayerKart.slipTimer > 0) {
			PlayerKart.slipTimer--;
		}

		tick();

		// vars[17] is the post-hit grace counter. onCollide sets it to 50 and ignores hits while
		// it is positive, and draw skips frames while it is odd, which makes the sprite blink.
		if (this.vars[17] > 0) {
			this.vars[17]--;
		}

		// Music and effects are restored on the frame where vars[25] is 1, just before the
		// countdown reaches 0.
		if (this.vars[25] == 1) {
			World.restoreMusic(0);
			World.restoreEffects(0);
		}

		if (this.vars[25] > 0) {
			this.vars[25]--;
		}
		if (this.vars[30] > 0) {
			this.vars[30]--;
		}

		// Snapshots last frame's velocity and position. vars[0] is later read as the previous velX
		// in the path branch, and vars[11] and vars[12] are used by the locked-position freeze.
		this.vars[0] = this.velX;
		this.vars[1] = this.velY;
		this.vars[11] = this.posX;
		this.vars[12] = this.posY;

		this.pathX = this.posX;
		this.pathY = this.posY;

		// Cleared every frame. Only launchMissile sets it again.
		hitTarget = null;

		// With debug flag 0, the arrow-style key masks move the kart 20 px (5120) per frame and
		// skip all physics. state is forced to 0.
		if (World.isDebugFlag(0)) {
			if (World.isKeyDown(4112, true)) {
				this.posX -= 5120;
			}
			if (World.isKeyDown(8256, true)) {
				this.posX += 5120;
			}
			if (World.isKeyDown(1028, true)) {
				this.posY -= 5120;
			}
			if (World.isKeyDown(2304, true)) {
				this.posY += 5120;
			}
			this.updateBounds();
			this.state = 0;
			return;
		}

		// vars[10] == 1 (lockSteering) pins the kart to the snapshot taken above and skips the
		// rest of the update.
		if (this.vars[10] == 1) {
			this.posX = this.vars[11];
			this.posY = this.vars[12];
			return;
		}

		// Draws behind scenery (layer -10) inside a 0x200 segment, except in demo mode.
		if (isInBoostZone() && !World.demoMode) {
			this.layer = -10;
		} else {
			this.layer = 20;
		}

		if ((inputFlags & 1) != 0) {
			// When facing right, key 8 keeps forced bit 0x2000 set; when facing left, key 2 keeps
			// 0x1000 set. As soon as the matching key is released, both forced bits and the flag
			// are cleared.
			if ((World.isKeyDown(8, true) && (this.flags & 1) == 0)
					|| (World.isKeyDown(2, true) && (this.flags & 1) != 0)) {
				if ((this.flags & 1) == 0) {
					World.forcedKeys |= 0x2000;
				} else {
					World.forcedKeys |= 0x1000;
				}
			} else {
				inputFlags &= ~1;
				World.forcedKeys &= ~0x3000;
			}
		}

		// State 20 waits for the death animation. The life count is read before World.loseLife and
		// then written, minus one, onto GameObject.player. At zero lives the game ends instead.
		if (this.state == 20) {
			this.flags &= 0xFDFFFFFF;
			this.vars[25] = 0;
			this.vars[24] = 0;
			if (this.animFinished()) {
				if (this.vars[14] > 0) {
					int deathsLeft = this.vars[14];
					World.loseLife();
					GameObject.player.vars[14] = deathsLeft - 1;
				} else {
					World.gameOver();
				}
			}
			return;
		}

		// Contact bit 0x20 in the foot probes (contacts[2][0]) kills the kart at once.
		if ((this.contacts[2][0] & 0x20) != 0) {
			triggerCrash();
			return;
		}

		switch (this.state) {
		case 0: {
			updateGroundState();
			break;
		}
		case 1: {
			updateJumpState();
			break;
		}
		case 2: {
			updateJumpState();
			break;
		}
		case 3: {
			// State 3 means standing on a carrier. It stays only while attached.carries(this,
			// false) holds; otherwise the kart drops into state 16.
			if (this.attached != null && this.attached.carries(this, false)) {
				this.updateGroundState();
				int act = this.anim();

				// Animation 180 hovers with zero velocity and then becomes 181. Animation 181
				// becomes 182 with a screen shake.
				if (act == 180) {
					this.velX = 0;
					this.velY = 0;
					if (this.animFinished()) {
						this.setAnim(181, 0);
					}
				} else if (act == 181) {
					this.setAnim(182, 128);
					World.shakeScreen(3, 3, 7);
				} else if (act == 173) {
					this.setAnim(9, 46);
				}
			} else {
				this.attached = null;
				this.setState(16, 0);
			}
			break;
		}
		case 5: {
			// State 5 waits for a grab or launch animation to finish before acting.
			switch (this.anim()) {
					case 176: {
						if (!animFinished()) {
							break;
						}
						setState(16, 16);
						setAnim(173, 0);
						// Launch: the horizontal speed is |3072·cos(vars[23])| >> 8 but at least
						// 512, negated when facing left, with a fixed upward velY of -3072.
						this.velX = Math.max(Math.abs(3072 * MathUtil.cos(this.vars[23]) >> 8), 512);

						if ((this.flags & 1) != 0) {
							this.velX = -this.velX;
						}
						this.velY = -3072;
						break;
					}
					case 248: {
						if (!animFinished()) {
							break;
						}
						// A type-42 target becomes a swing anchor. Its vars[6] holds a signed
						// angle, shifted left by 8, measured from the kart's offset to the target,
						// and the kart enters state 7. Any other target teleports the kart onto it
						// and starts launch animation 176.
						if (pendingTarget.type == 42) {
							this.attached = pendingTarget;
							this.attached.vars[7] = 0;
							this.attached.state = 1;
							this.attached.carry(this);
							this.attached.vars[9] = (this.flags & 1) == 0 ? 0 : 1;
							// The sign follows facing: -1 when facing right, +1 when facing left.
							this.attached.vars[6] = (((this.flags & 1) == 0) ? -1 : 1)
									* (MathUtil.fullAngle - MathUtil.angle(Math.abs(this.posX - pendingTarget.posX),
											Math.abs(pendingTarget.posY - this.posY)) % MathUtil.fullAngle);
							this.attached.vars[6] <<= 8;
							this.state = 7;
							this.setAnim(81, 0);
							this.attached.resume();
						} else {
							this.posX = pendingTarget.posX;
							this.posY = pendingTarget.posY;
							this.velX = 1024;
							this.vars[23] = MathUtil.fullAngle / 2;

							GameObject.player.setState(5, 0);
							GameObject.player.setAnim(176, 128);
						}

						pendingTarget = null;
						break;
					}
					default:
						break;
			}
			break;
		}
		case 7: {
			// State 7 keeps the carrier holding the kart until one of key masks 1028, 2 or 8 is
			// pressed. The kart then leaves with a 6400 upward impulse and ±768 horizontally.
			boolean inputUp = World.isKeyDown(1028, false);
			boolean inputLeft = World.isKeyDown(2, false);
			boolean inputRight = World.isKeyDown(8, false);

			if (this.attached != null) {
				this.attached.carry(this);
			}

			if (!(inputUp || inputLeft || inputRight)) {
				break;
			}

			this.setState(16, 1537);
			this.vars[4] = 0;
			this.velY -= 6400;

			if (inputLeft) {
				this.velX -= 768;

				this.flags |= 1;
			}
			if (inputRight) {
				this.velX += 768;

				this.flags &= 0xFFFFFFFE;
			}
			// Remembers which key started the jump. Holding that same key in state 16 keeps the
			// upward lift going.
			this.vars[5] = inputUp ? 1028 : (inputLeft ? 2 : 8);

			// If the swing angle, divided by 1661, reaches half the swing animation's length minus
			// one, the release becomes a fixed strong launch. Example: a 12-frame swing gives a
			// threshold of 5, so |vars[6] / 1661| >= 5 sends velX ±2048 and velY -6400 in the
			// swing's direction.
			int swingFrames = GameObject.player.sprite.animLength(81);
			int normalizedDir = this.attached.vars[6] / 1661;
			int angle = swingFrames / 2 - 1;
			if (Math.abs(normalizedDir) >= angle) {
				this.flags &= 0xFFFFFFFE;
				this.velX = 2048;
				this.velY = -6400;
				if (normalizedDir < 0) {
					this.flags |= 1;
					this.velX = -this.velX;
				}
			}

			if (hasFlag(4)) {
				this.setAnim(173, 46);
			} else {
				this.setAnim(6, 46);
			}

			// Hands the carrier back to state 2 and drops the reference. Any later use of attached
			// in this state needs a new carrier.
			this.attached.state = 2;
			this.attached = null;
			break;
		}
		case 10: {
			updateRecovery(false);
			break;
		}
		case 11: {
			this.updateTow();
			break;
		}
		case 16: {
			int act = this.anim();
			if (this.attached != null && !this.attached.carries(this, true)) {
				this.attached = null;
			}

			// Animation 180 (the meter-paid hover) holds still and then falls with velY 4608 as
			// animation 181.
			if (act == 180) {
				this.velX = 0;
				this.velY = 0;
				if (this.animFinished()) {
					this.setAnim(181, 0);
					this.velY = 4608;
				}
				break;
			}

			int waterIdx;
			// A splash spawns only on the first frame in water, because stateFlags bit 0x8000
			// marks that the kart is already submerged.
			if ((waterIdx = World.waterIndex(this)) >= 0 && (this.stateFlags & 0x8000) == 0) {
				GameObject.spawnEffect(1073741824, 0, 165,
						this.posX >> 8, World.waterAreas[waterIdx][1] >> 8, 30, 0);
			}

			if (waterIdx >= 0) {
				this.stateFlags |= 0x8000;
				this.drainAir();
			} else {
				this.stateFlags &= 0xFFFF7FFF;
				// Leaving water refills the air counter to its full 20000.
				this.vars[20] = 20000;
			}

			GameObject nearestHelper;
			// Homing approach: with mode bit 2, bit 0x400 set, key mask 16416 held, jump animation
			// 6, the level not yet completed, and a target below within 160 px (40960), the target
			// point is stored and the approach flag 0x800 is set for later frames.
			if ((this.stateFlags & 0x400) != 0 && hasFlag(2)
					&& World.isKeyDown(16416, false)
					&& this.anim() == 6 && !World.isCompleted(World.currentLevel)
					&& (nearestHelper = this.findNearestTarget(true, true)) != null
					&& GameObject.distance(this.posX - nearestHelper.posX,
							this.posY - nearestHelper.posY) <= 40960) {
				this.vars[28] = nearestHelper.posX;
				this.vars[29] = nearestHelper.posY;
				this.boostTimer = 30;
				this.stateFlags |= 0x800;
				break;
			}

			if ((this.stateFlags & 0x800) != 0) {
				// Moves toward the stored point at 7680 per frame. The approach ends on arrival or
				// when vertical motion stops. While velY is non-zero, the rest of the airborne
				// logic is skipped.
				if (this.moveToward(this.vars[28], this.vars[29], 7680)) {
					this.stateFlags &= ~0x800;
				}
				if (this.velY == 0) {
					this.setAnim(9, 14);
					this.stateFlags &= ~0x800;
				}
				if (this.velY != 0) {
					break;
				}
			}

			// look for a grab point in front of the kart
			boolean grabbed;
			// Grab search: the nearest object with typeFlags 0x2000 on the facing side within 60
			// px (15360). A candidate replaces the current one only if it is strictly nearer.
			// GameObject.results[0] ends holding the chosen distance.
			if ((this.stateFlags & 0x10) == 0 && hasFlag(4) && World.isKeyDown(16416, true)) {
				GameObject grabTarget = null;
				int bestDist = 15360;
				GameObject.results[0] = 15360;
				boolean facingRight = (this.flags & 1) == 0;
				for (int i = 0; i < World.objectCount; i++) {
					GameObject obj = World.objects[i];
					int dist;
					if ((obj.typeFlags & 0x2000) != 0
							&& (facingRight ? obj.posX >= this.posX : obj.posX <= this.posX)
							&& (dist = GameObject.distance(this.posX - obj.posX, this.posY - obj.posY)) <= 15360
							&& (grabTarget == null || grabTarget != null && dist < bestDist)) {
						bestDist = dist;
						grabTarget = obj;
						GameObject.results[0] = dist;
					}
				}
				if (grabTarget != null) {
					GameObject.player.setAnim(248, 128);
					GameObject.player.setState(5, 0);
					// Places the kart 31 px (7936) below the grab point and waits in state 5 for
					// animation 248 to finish.
					GameObject.player.posY = grabTarget.posY + 7936;
					pendingTarget = grabTarget;
					grabbed = true;
				} else {
					grabbed = false;
				}
			} else {
				grabbed = false;
			}

			if (!grabbed) {
				// With mode bit 1 and at least 20 meter, pressing key mask 16416 spends 20 and
				// freezes the kart in the hover animation 180.
				if (act != 180 && act != 181 && World.isKeyDown(16416, true) && hasFlag(1)
						&& this.vars[15] >= 20) {
					this.vars[15] -= 20;
					this.setAnim(180, 128);
					this.velX = 0;
					this.velY = 0;
					break;
				}

				// Lands on probe bit 0x10 when vertical motion has stopped. The y position is
				// snapped to the 20 px grid: if posY + bounds[3] + 256 is 10256, integer division
				// gives 10240, so the bottom edge settles 1 px (256) above that grid line.
				if (this.velY == 0 && (this.contacts[2][0] & 0x10) != 0) {
					this.posY += this.bounds[3];
					if (this.state == 16) {
						this.setState(0, 0);
						this.onLanded();
						this.velY = 0;
					}
					this.posY = (this.posY + this.bounds[3] + 256) / 5120 * 5120 - 256 - this.bounds[3];
					if (World.isKeyDown(2304, true)) {
						this.setAnim(15, 128);
					}
					break;
				}

				// Hold-to-rise: while stateFlags bit 0x200 is set and the key saved in vars[5] is
				// held, velY loses 320 per frame (224 in water), capped at -7680. Releasing the
				// key clears 0x200, so the lift cannot resume during this jump. Mode bit 4 skips
				// the lift but leaves the flag set.
				if (((this.stateFlags & 0x40) == 0 || this.velY > 0)
						&& ((this.stateFlags & 0x80) == 0 || this.velY < 0)
						&& (this.stateFlags & 0x200) != 0) {
					if (World.isKeyDown(this.vars[5], true) && !hasFlag(4)) {
						int lift = 320;
						if ((this.stateFlags & 0x8000) != 0) {
							lift = 224;
						}
						this.velY -= lift;
						if (this.velY < -7680) {
							this.velY = -7680;
						}
					} else {
						this.stateFlags &= ~0x200;
					}
				}

				if (this.anim() == 173) {
					this.flags |= 0x1000;
				}

				// Reverses when steering input is present or the key opposite the facing is held,
				// except during the standard jump animation 6.
				if ((this.hasSteerInput(false) || (this.flags & 1) == 0 && World.isKeyDown(2, true)
						|| (this.flags & 1) != 0 && World.isKeyDown(8, true)) && this.anim() != 6) {
					this.reverseDirection();
				}

				// step angled frames back towards their base frame
				int current;
				int base;
				// Steps an angled frame one index back each time it finishes, falling back to its
				// base once below the first angled frame. Example: 20 becomes 19, then 18; at 17,
				// the decrement gives 16, which is below 17, so the base 2 is used.
				if (this.animFinished() && (base = toBaseSprite(current = this.anim())) != current) {
					current--;
					switch (base) {
					case 2:
						if (current < 17) {
							current = 2;
						}
						break;
					case 3:
						if (current < 26) {
							current = 3;
						}
						break;
					case 4:
						if (current < 35) {
							current = 4;
						}
						break;
					case 6:
						if (current < 44) {
							current = 6;
						}
						break;
					default:
						break;
					}
					this.setAnim(current, 14);
				}

				// Once descending and not in a special sprite or flagged state, the kart switches
				// to fall sprite 8 (stateFlags 0x21) or 9 and turns to face the direction of velX.
				if (this.velY >= 0 && this.anim() != 6 && this.anim() != 4 && this.anim() != 80
						&& this.anim() != 9 && (this.stateFlags & 0x1C0) == 0 && this.anim() != 181
						&& (this.stateFlags & 4) == 0) {
					if (this.anim() != 240 && this.anim() != 239) {
						if ((this.stateFlags & 0x21) != 0) {
							this.setAnim(8, 14);
						} else {
							this.setAnim(9, 14);
						}
					} else {
						this.setAnim(9, 46);
					}
					this.flags |= 0x1000;
					if ((this.flags & 1) == 0 && this.velX < 0 || (this.flags & 1) != 0 && this.velX > 0) {
						this.reverseDirection();
					}
				}
			}
			break;
		}
		case 19: {
			// State 19 is the hurt bounce. It applies 768 of downward acceleration per frame and
			// lands on probe bit 0x10, snapping to a 20 px grid in pixel units. Example: a bottom
			// at pixel 105 gives (105 / 20) · 20 = 100.
			this.updateGroundState();
			if (this.velY == 0 && (this.contacts[2][0] & 0x10) != 0) {
				this.posY += this.bounds[3];
				this.posY = ((this.posY + this.bounds[3] + 256 >> 8) / 20 << 8) * 20 - 256 - this.bounds[3];
				this.setState(0, 0);
				this.setAnim(0, 0);

				// A pending death flag (vars[18]) set by onCollide turns the landing into the
				// dying state instead.
				if (this.checkRespawn()) {
					break;
				}
			}
			this.velY += 12 << 6;
			break;
		}
		default:
			break;
		}

		// Chooses the cap before any acceleration is applied. With mode bit 2 the cap is 7680
		// while boosting or in jump animation 6, else 6656. Without that bit it is 1536 on a 0x800
		// path, else 3242.
		if (hasFlag(2)) {
			if (this.isBoosting() || (this.anim() == 6)) {
				this.speedCap = 7680;
			} else if (this.isDriving()) {
				this.speedCap = 6656;
			} else {
				this.speedCap = 6656;
			}
		} else {
			if (this.isOnSlowZone()) {
				this.speedCap = 1536;
			} else {
				this.speedCap = 3242;
			}
		}

		switch (this.state) {
		// The swinging kart is moved only by its carrier, so its own velocity is zeroed.
		case 7: {
			this.velY = 0;
			this.velX = 0;
			break;
		}
		case 0:
		case 3: {
			// During the attack and shot animations 12, 13, 199 and 200, the kart only slows down:
			// 160 per frame, or 672 with mode bit 2.
			if (this.anim() == 12 || this.anim() == 13 || this.anim() == 199
					|| this.anim() == 200) {
				if (!hasFlag(2)) {
					this.accelerate(160, false, true, this.speedCap);
				} else {
					this.accelerate(672, false, true, this.speedCap);
				}
				break;
			}

			// canStartAction may change the run animation for the current speed. Acceleration is
			// applied only when it approves.
			if (this.canStartAction(Math.abs(this.velX))) {
				if (!isShotAction(this.anim()) && hasFlag(1)
						&& World.isKeyDown(16416, true)) {
					fireShot();
				}

				if (this.hasAccelInput(true)) {
					this.accelerate(192, true, true, this.speedCap);
				} else if (this.hasSteerInput(true)) {
					if (this.anim() == 6) {
						this.accelerate(192, false, true, 7680);
						break;
					}
					if (this.anim() == 2) {
						this.setAnim(0, 0);
					}
					if (isShotAction(this.anim())) {
						reverseDirection();
					} else if (this.anim() != 2) {
						tryFire();
					}
				} else {
					// Above 6400 the kart coasts with drag 25. Jump animation 6 coasts the same
					// way, but only once slipTimer has expired.
					if (this.velX > 1600 << 2) {
						this.accelerate(25, false, true, this.speedCap);
					} else if (this.anim() == 6) {
						if (slipTimer <= 0) {
							this.accelerate(25, false, true, this.speedCap);
						}
					} else if (this.anim() == 2 || this.anim() == 3) {
						this.accelerate(336, false, true, this.speedCap);
					} else {
						this.accelerate(192, false, true, this.speedCap);
					}
				}
			}
			break;
		}
		case 1:
		case 2: {
			// A path flagged 0x2000 runs at a fixed groundSpeed of 5120, and input is ignored.
			if ((GameObject.pathFlags(this.pathIndex) & 0x2000) != 0) {
				this.groundSpeed = 20 << 8;
				break;
			}

			// Ramp segments count as moving even when canStartAction refuses, so ramp input is
			// still applied.
			boolean moving = this.canStartAction(this.groundSpeed);
			if (this.isOnRamp()) {
				moving = true;
			}
			if (moving) {

				boolean onValidTile = (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 32768) != 0;

				boolean facingRight = (this.flags & 1) == 0;

				boolean movingRight = vars[0] > 0;

				boolean accelPressed = hasAccelInput(true);
				boolean steerPressed = hasSteerInput(true);
				if (accelPressed) {
					// Turns a key press into accelerate or brake based on actual motion (the
					// previous velX in vars[0]). Pressing the facing key while moving the other
					// way is a brake. From a standstill it is always accelerate. Segment bit
					// 0x8000 inverts the result.
					accelPressed = (vars[0] == 0) ? true
							: facingRight ? movingRight
									: !movingRight;

					if (onValidTile) {
						accelPressed = !accelPressed;
					}

					steerPressed = !accelPressed;
				} else if (steerPressed && stateFlags != 2) {
					if (vars[0] == 0) {
						accelPressed = false;
					} else if (facingRight) {
						accelPressed = !movingRight;
					} else {
						accelPressed = movingRight;
					}

					if (onValidTile) {
						accelPressed = !accelPressed;
					}

					steerPressed = !accelPressed;
				}

				// If the current segment runs in the opposite x direction from segment 0, or
				// segment 0 itself runs right to left, accelerate and brake are swapped.
				// loadSegment(pathIndex, 0) overwrites the shared segX fields here, so later
				// readers load their segment again.
				if ((accelPressed || steerPressed) && !onValidTile) {
					GameObject.loadSegment(this.pathIndex, this.segmentIndex);
					if (GameObject.segX1 != GameObject.segX2) {
						boolean descending = GameObject.segX1 > GameObject.segX2;
						GameObject.loadSegment(pathIndex, 0);
						if (descending != (GameObject.segX1 > GameObject.segX2)
								|| GameObject.segX1 > GameObject.segX2) {
							boolean tempSteering = accelPressed;
							accelPressed = steerPressed;
							steerPressed = tempSteering;
						}
					}
				}

				if (!isOnSlowZone() && !isShotAction(this.anim()) && hasFlag(1)
						&& World.isKeyDown(16416, true)) {
					fireShot();
				}

				if (accelPressed) {
					// Acceleration per frame is 512 on a 0x800 segment that is not a ramp, 332 on
					// a 0x200 segment, and 384 elsewhere.
					if ((GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x800) != 0
							&& !isOnRamp()) {
						this.groundSpeed += 512;
					} else if ((GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x200) != 0) {
						this.groundSpeed += 332;
					} else {
						this.groundSpeed += 384;
					}
				} else if (isDriving() && ((GameObject.segmentFlags(this.pathIndex,
						this.segmentIndex) & 0x200) == 0)) {
					// Braking applies only outside 0x200 segments and outside the attack
					// animations. The amount depends on the terrain: 691 in jump animation 6, 1152
					// on a ramp, 768 on a slow path.
					if (this.anim() != 13 && this.anim() != 12
							&& this.anim() != 199 && this.anim() != 200) {
						if (steerPressed) {
							if (this.anim() == 6) {
								this.groundSpeed -= 691;
							} else if (isOnRamp()) {
								this.groundSpeed -= 1152;
							} else if (isOnSlowZone()) {
								this.groundSpeed -= 768;
							} else {
								// Steering in a shot animation turns the kart around at once with
								// a groundSpeed of 384.
								if (isShotAction(this.anim())) {
									System.out
											.println("turn!!!!!!!!!!!!!!!!!!");
									reverseDirection();
									this.groundSpeed = 384;
									break;
								}
								if (!isRoadBlocked()) {
									this.tryFire();
								}
							}
						} else if (this.groundSpeed > 1600 << 2) {
							if (slipTimer <= 0) {
								this.groundSpeed -= 25;
							}
						} else if (this.stateFlags == 2) {
							if (!this.isRoadBlocked()) {
								this.groundSpeed -= 512 >> 1;
							}
						} else if (!this.isRoadBlocked()) {
							if (this.anim() != 2 && this.anim() != 3) {
								if (this.isOnRamp()) {
									this.groundSpeed -= 1536 >> 1;
								} else if (this.isOnSlowZone()) {
									this.groundSpeed -= 512 >> 1;
								} else {
									this.groundSpeed -= 307;
								}
							} else {
								this.groundSpeed -= 336;
							}
						}
					} else if (hasFlag(2)) {
						this.groundSpeed -= 672;
					} else {
						this.groundSpeed -= 160;
					}
				}

				// Clamps to 0 and the current cap before the animation checks that follow.
				if (this.groundSpeed < 0) {
					this.groundSpeed = 0;
				}
				if (this.groundSpeed > speedCap) {
					this.groundSpeed = speedCap;
				}

				if (this.anim() == 13 || this.anim() == 12 || this.anim() == 199
						|| this.anim() == 200 || this.anim() == 240) {
					break;
				}
				// In the slow-path animation 239, reaching zero speed switches to idle variant
				// 240.
				if (this.anim() == 239) {
					if (this.groundSpeed == 0) {
						this.setAnim(240, 0);
					}
					break;
				}
			}

			if (!this.isDriving()) {
				break;
			}

			// Adds the slope term from computeTurnRate while moving or in a 0x200 segment. A
			// positive slope term is multiplied by six when not rising and stateFlags is not 2.
			// Example: slopeAccel 100 adds 600.
			if (this.anim() != 0 && this.anim() != 10 && this.anim() != 11
					&& (this.groundSpeed != 0
							|| (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x200) != 0)) {
				int fallAccel = this.slopeAccel;
				if (this.velY >= 0 && fallAccel > 0 && stateFlags != 2) {
					fallAccel *= 6;
				}
				this.groundSpeed += fallAccel;
			}
			if (this.groundSpeed < 0) {
				this.groundSpeed = 0;
			}
			if (this.groundSpeed > this.speedCap) {
				this.groundSpeed = this.speedCap;
			}

			// too slow to stay on steep or icy track
			if (this.groundSpeed < 1536 || this.groundSpeed < 4505
					&& (GameObject.pathFlags(this.pathIndex) & 0x1000) != 0) {
				// In a 0x200 segment, a full stop makes the kart turn around with a small push of
				// 384.
				if ((GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x200) != 0) {
					if (this.groundSpeed == 0) {
						this.reverseDirection();
						this.groundSpeed += 384;
						break;
					}
				} else if (((GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x8000) != 0
						|| (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x100) != 0)
						&& (this.velY <= 0
								|| (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x100) != 0)) {
					GameObject.loadSegment(this.pathIndex, this.segmentIndex);
					// Detaches only when |dx| · 4 > |dy|, i.e. when the segment is not nearly
					// vertical. The launch velocity comes from launchVelocity(2560): three
					// quarters of its x part unless that falls below 768, and zero x on a ramp.
					if (Math.abs(GameObject.segX1 - GameObject.segX2) << 2 > Math
							.abs(GameObject.segY1 - GameObject.segY2)) {

						GameObject.launchVelocity(2560, this.pathIndex, this.segmentIndex);
						this.velX = GameObject.results[0] * 3 / 4;
						if (Math.abs(this.velX) < 768) {
							this.velX = GameObject.results[0];
						}
						if (this.isOnRamp()) {
							this.velX = 0;
						}
						this.velY = GameObject.results[1];

						// Airborne with flags 192, moved to the horizontal centre and the bottom
						// of its bounds, and pathIndex set to -1 so the path logic stops.
						this.setState(16, 192);
						this.vars[4] = 0;

						this.posX += (this.bounds[0] + this.bounds[2]) / 2;
						this.posY += this.bounds[3];
						this.setAnim(9, 14);
						this.pathIndex = -1;
						break;
					}
				}
			}

			if (this.groundSpeed == 0) {
				// At a standstill, stateFlags 2 flips forward back, and stateFlags is then
				// cleared.
				if (this.stateFlags == 2) {
					this.forward = !this.forward;
					this.setAnim(0, 0);
				}

				this.stateFlags = 0;

				boolean roadOpen = true;
				// On a blocked segment, a negative slope turns the kart around. Otherwise the turn
				// rate is recomputed and the kart pushed at 1024, and forward is left unchanged.
				if (this.isRoadBlocked()) {
					if (this.slopeAccel < 0) {
						this.reverseDirection();
						break;
					}

					this.computeTurnRate();
					this.groundSpeed = 1024;
					roadOpen = false;
				} else {
					int current = this.anim();
					// Only non-special animations are replaced with an idle sprite: the angled
					// idle sprite when isPathClear holds, otherwise plain 0.
					if (current != 11
							&& current != 10
							&& current != 0
							&& current != 6 && current != 7
							&& current != 15
							&& current != 179
							&& current != 178
							&& current != 177
							&& current != 182
							&& (current < 183 || current > 196)
							&& current != 197
							&& current != 198
							&& current != 199
							&& current != 200
							&& current != 201
							&& current != 202
							&& current != 203
							&& current != 240
							&& current != 239) {
						if (this.isPathClear()) {
							this.setAnim(this.pickSprite(10), 256);
						} else {
							this.setAnim(0, 256);
						}
					}
				}

				if (roadOpen) {
					// Recomputes the travel direction along the path from the facing, using zero
					// velocity.
					this.forward = this.projectOnPath(this.pathIndex, this.segmentIndex, 0, 0,
							(this.flags & 1) == 0);
				}
			}
			break;
		}
		case 16: {
			// Airborne gravity per frame: 1024 for stateFlags bit 1, 1536 for bit 2, otherwise
			// 512, each reduced to about 80% in water. Bit 0x100 disables gravity. Bit 0x10
			// applies it and then skips air steering.
			if ((this.stateFlags & 0x100) == 0) {
				int turnAccelArcade = 512;
				int turnAccelDrift = 1024;
				int turnAccelHeld = 1536;
				if ((this.stateFlags & 0x8000) != 0) {
					turnAccelArcade = 409;
					turnAccelDrift = 819;
					turnAccelHeld = 1228;
				}

				if ((this.stateFlags & 1) != 0) {
					this.velY += turnAccelDrift;
				} else if ((this.stateFlags & 2) != 0) {
					this.velY += turnAccelHeld;
				} else if ((this.stateFlags & 0x10) != 0) {
					this.velY += turnAccelArcade;
					break;
				} else {
					this.velY += turnAccelArcade;
				}

			}

			// With both 0x40 and 0x80 set, air steering is skipped.
			if ((this.stateFlags & 0xC0) == 192) {
				break;
			}

			int baseSprite = toBaseSprite(this.anim());
			// Base sprite 4 gets an effectively unlimited cap (0x7F7F7F7F). Every other sprite is
			// capped at 1536.
			int steerSpeed = ((baseSprite == 4) ? 0x7F7F7F7F : 1536);
			boolean pushRight = ((this.flags & 1) == 0
					&& World.isKeyDown(8776, true));
			boolean pushLeft = ((this.flags & 1) != 0
					&& World.isKeyDown(4242, true));

			// Bits 0x40 and 0x80 block steering until velY has the matching sign. Pushing the
			// facing key accelerates by 768 (128 while rising with 0x4000). Steering accelerates
			// backward by 768. With neither, 128 of drag applies unless bits 0x204 are set.
			if (((this.stateFlags & 0x40) == 0 || this.velY > 0)
					&& ((this.stateFlags & 0x80) == 0 || this.velY < 0)) {
				if (baseSprite != 181) {
					if (pushRight || pushLeft) {
						int turnRate = 768;

						if ((this.stateFlags & 0x4000) != 0) {
							if (this.velY < 0) {
								turnRate = 1 << 7;
							}
						}
						this.accelerate(turnRate, true, false, 1536);
					} else if (this.hasSteerInput(true)) {
						this.accelerate(768, false, false, steerSpeed);
					} else if ((this.stateFlags & 0x204) == 0) {
						this.accelerate(1 << 7, false, true, steerSpeed);
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	public final void setState(int newState, int newFlags) {
		// Side effects apply only to type 196608. Other types just store the state and flags.
		if (type == 196608) {
			prevState = this.state;
			prevFlags = this.stateFlags;
		}

		state = newState;
		stateFlags = newFlags;

		if (type == 196608) {
			// The check uses GameObject.player.isDriving, not this object. Off a path, physics
			// bits 0x70 are set and the path is dropped, unless the state's sign bit is set.
			if (!GameObject.player.isDriving() && (this.state & 0x80000000) == 0) {
				physicsFlags |= 0x70;
				pathIndex = -1;
			} else {
				physicsFlags &= ~0x70;

				// Entering a path state in a 0x200 segment raises groundSpeed to at least 1536 and
				// sets animation 69. A 0x1000 path gives animation 68, a slow path 240, and
				// leaving state 10 resets the animation to 0.
				if (isInBoostZone()) {
					if (groundSpeed < 1536) {
						groundSpeed = 1536;
					}
					setAnim(69, 14);
				} else if (isDriving()
						&& (GameObject.pathFlags(pathIndex) & 0x1000) != 0) {
					setAnim(68, 14);
				} else if (isOnSlowZone()) {
					setAnim(240, 0);
				} else if (prevState == 10) {
					setAnim(0, 0);
				}
			}

			// Entering state 0 forgets the last tile, so snapToRoad may grab any segment again.
			if (state == 0) {
				PlayerKart.lastTile = -1;
			}
		}
	}

	/**
	 * Moves the run animation up or down a ladder by speed (0/10/11, then 2, 3, 4) and approves
	 * acceleration once the animation fits. Thresholds: 2→3 at 2048, 3→4 at 5632. When the
	 * animation changed but was not approved, it recurses on the new one. Example: speed 6000 in 2
	 * becomes 3, recurses, becomes 4, recurses, and is approved.
	 */
	private boolean canStartAction(int speedLimit) {
		boolean approved = false;
		int initialSprite;
		int frameSprite;
		initialSprite = frameSprite = this.anim();
		boolean accelHeld = hasAccelInput(true);

		// Angled driving frames are reduced to their base first, so each angle variant follows the
		// same ladder.
		if (isDriving())
			frameSprite = toBaseSprite(this.anim());

		switch (frameSprite) {
			case 0:
			case 10:
			case 11: {
				if (speedLimit != 0) {
					setAnim(2, 14);
					approved = true;
				}
				break;
			}
			case 2: {
				if (speedLimit >= 8 << 8) {
					setAnim(3, 14);
				} else {
					approved = true;
				}
				break;
			}
			case 3: {
				if (speedLimit >= 22 << 8) {
					setAnim(4, 14);
				} else if (speedLimit >= 8 << 8 || accelHeld) {
					approved = true;
				} else {
					setAnim(2, 14);
				}
				break;
			}
			case 4: {
				if (speedLimit >= 22 << 8 || accelHeld) {
					approved = true;
				} else {
					setAnim(3, 14);
				}
				break;
			}
			case 6: {
				if (speedLimit >= 2 << 8 || accelHeld) {
					approved = true;
				} else {
					setAnim(2, 14);
				}
				break;
			}
			case 12:
			case 13:
				approved = true;
				break;
			case 199: {
				approved = true;
				break;
			}
			case 200:
			case 201:
			case 202:
			case 203: {
				approved = true;
				break;
			}
			case 68: {
				approved = true;
				break;
			}
			case 69: {
				// The path-boost run animation keeps accelerating only below the current cap.
				if (speedLimit < speedCap) {
					approved = true;
				}
				break;
			}
			// These bases are excluded from toBaseSprite's ranges and are refused without
			// recursion.
			case 82:
			case 95:
			case 108:
			case 121:
			case 134:
			case 147:
				return false;
			case 182:
				return false;
			case 239: {
				approved = true;
				break;
			}
			case 240: {
				if (speedLimit != 0) {
					setAnim(239, 10);
					approved = true;
				}
				break;
			}
		}

		if (!approved && initialSprite != this.anim()) {
			return canStartAction(speedLimit);
		}

		return approved;
	}

	private boolean isRoadBlocked() {
		// Off a path nothing counts as blocked.
		if (this.pathIndex < 0)
			return false;

		int tileFlags = GameObject.segmentFlags(this.pathIndex, this.segmentIndex);
		if ((tileFlags & 32768) != 0)
			return true;

		GameObject.loadSegment(this.pathIndex, this.segmentIndex);

		int spanX = Math.abs(GameObject.segX1 - GameObject.segX2) >> 8;
		int spanY = Math.abs(GameObject.segY1 - GameObject.segY2) >> 8;

		// Loop paths (low nibble 1) on segments without 0x1000 use their own rules. A segment
		// without 0x400 is blocked whenever pickSprite would angle run frame 2. A 0x400 segment is
		// blocked unless the kart is on the lower half by x, and otherwise only if spanY >= spanX
		// / 2.
		if ((GameObject.pathFlags(this.pathIndex) & 0xF) == 1
				&& (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x1000) == 0) {
			if ((tileFlags & 0x400) == 0) {
				if (pickSprite(2) != 2)
					return true;

				return false;
			} else {
				if ((GameObject.segY1 > GameObject.segY2
						&& this.posX > (GameObject.segX1 + GameObject.segX2) / 2)
						|| (GameObject.segY1 < GameObject.segY2
								&& this.posX < (GameObject.segX1 + GameObject.segX2) / 2))
					return false;

				if (spanY >= spanX / 2)
					return true;

				return false;
			}
		}

		// On other paths the segment's angle, converted to degrees, is compared with 50. At or
		// above 50 the road counts as blocked.
		int degrees = MathUtil.toDegrees(MathUtil.angle(spanX, spanY));

		if (degrees >= 50) {
			return true;
		}

		return false;
	}

	private boolean isPathClear() {
		int tileFlags = GameObject.segmentFlags(this.pathIndex, this.segmentIndex);
		if ((tileFlags & 32768) != 0)
			return true;

		GameObject.loadSegment(this.pathIndex, this.segmentIndex);
		int degrees = MathUtil.toDegrees(MathUtil.angle(
				Math.abs(GameObject.segX1 - GameObject.segX2) >> 8,
				Math.abs(GameObject.segY1 - GameObject.segY2) >> 8));
		// Non-0x8000 segments count as clear only for an angle strictly between 40 and 50 degrees,
		// so isRoadBlocked and isPathClear never agree on the same angle.
		if (degrees > 40 && degrees < 50)
			return true;

		return false;
	}

	private void tryFire() {
		if ((this.anim() == 13 || this.anim() == 12
				|| this.anim() == 199) && this.anim() == 200)
			return;

		// The sound plays before the choice of animation.
		World.playSound(1, 14, false);

		GameObject helper;
		// With mode bit 1 and a target behind the kart, animation 200 is used. The ground handler
		// turns the kart around when animation 200 ends.
		if (hasFlag(1) && (helper = findNearestTarget(false, false)) != null
				&& helper.type != Integer.MIN_VALUE) {
			setAnim(200, 14);
			return;
		}

		// The stronger attack 13 needs a speed of at least 5632. Otherwise 12 is used.
		int fireSpeedMin = getSpeed();
		if (fireSpeedMin >= 22 << 8) {
			setAnim(13, 14);
		} else {
			setAnim(12, 14);
		}
	}

	private static boolean isShotAction(int sprite) {
		// Animation 200 is left out, so the behind-attack is not treated as a shot.
		if (sprite == 199 || sprite == 201 || sprite == 202 || sprite == 203)
			return true;

		return false;
	}

	private void fireShot() {
		// Starts shot 199 only from a non-attack animation, so holding fire does not restart it
		// every frame.
		if (!isShotAction(this.anim()) && this.anim() != 13
				&& this.anim() != 12 && this.anim() != 199 && this.anim() != 200) {
			setAnim(199, 14);
			World.playSound(1, 32, false);
		}
	}

	public final void setHoldTimer(int value) {
		// vars[30] counts down in updatePhysics. While it is positive, hasAccelInput reports true
		// without any key.
		this.vars[30] = value;
	}

	@Override
	public final boolean hasSteerInput(boolean ifPartial) {
		if (isDriving()) {
			// On a path, the meaning of left/right key masks 8776 and 4242 depends on forward.
			// Example: with forward true, 4242 is steering (brake), and 8776 is acceleration in
			// hasAccelInput below.
			if ((!this.forward && World.isKeyDown(8776, true))
					|| (this.forward && World.isKeyDown(4242, true))) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.hasSteerInput(ifPartial);
		}
	}

	@Override
	public final boolean hasAccelInput(boolean flag) {
		if (this.vars[30] > 0) {
			return true;
		}

		if (isDriving()) {
			if ((this.forward && World.isKeyDown(8776, true))
					|| (!this.forward && World.isKeyDown(4242, true))) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.hasAccelInput(flag);
		}
	}

	public final void computeTurnRate() {
		// The magnitude is 512 (384 in state 2), 2560 on 0x4000 segments, and 0 on a ramp. The
		// segment's shape then scales it and gives it a sign.
		int turnSpeed = 512;
		if (this.state == 2) {
			turnSpeed = 384;
		}
		if ((GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 16384) != 0) {
			turnSpeed = 2560;
		}

		if (isOnRamp()) {
			turnSpeed = 0;
		}

		int path = this.pathIndex;
		int segment = this.segmentIndex;
		boolean forwardDir = this.forward;
		int speed = turnSpeed;
		GameObject.loadSegment(path, segment);
		int rate;
		// A flat segment gives no slope term. A vertical one gives the full magnitude, signed by
		// the y order against forward.
		if (GameObject.segY1 == GameObject.segY2) {
			rate = 0;
		} else if (GameObject.segX1 == GameObject.segX2) {
			if ((GameObject.segY1 < GameObject.segY2) ^ forwardDir)
				speed = -speed;

			rate = speed;
		} else {
			int spanX = Math.abs(GameObject.segX1 - GameObject.segX2);
			int spanY = Math.abs(GameObject.segY1 - GameObject.segY2);
			// A diagonal is scaled by rise over length. Example: spans of 40 px by 30 px with a
			// length of 50 px give 512 · 30 / 50 = 307. The sign comes from segmentDirection and
			// the x order against forward.
			int scaled = speed * (spanY >> 8) / (GameObject.distance(spanX, spanY) >> 8);
			switch (GameObject.segmentDirection(path, segment)) {
				case 1:
				case 3:
					if ((GameObject.segX1 < GameObject.segX2) ^ forwardDir)
						scaled = -scaled;

					rate = scaled;
					break;
				case 2:
				case 4:
					if ((GameObject.segX1 > GameObject.segX2) ^ forwardDir)
						scaled = -scaled;

					rate = scaled;
					break;
				default:
					rate = scaled;
					break;
			}
		}

		// Stored for the path branch of updatePhysics, which adds it to groundSpeed each frame.
		this.slopeAccel = rate;
	}

	public static int toBaseSprite(int sprite) {
		// Maps angled frames to their base: 17–24 to 2, 26–33 to 3, 35–42 to 4, 44–51 to 6, 70–77
		// to 69. The six 12-frame ranges from 83 to 159 map to 4. Their first frames (82, 95, 108,
		// 121, 134, 147) fall outside and return unchanged.
		if (sprite >= 17 && sprite <= 24)
			return 2;
		else if (sprite >= 26 && sprite <= 33)
			return 3;
		else if (sprite >= 35 && sprite <= 42)
			return 4;
		else if (sprite >= 44 && sprite <= 51)
			return 6;
		else if (sprite >= 70 && sprite <= 77)
			return 69;

		else if (sprite >= 83 && sprite <= 94)
			return 4;
		else if (sprite >= 96 && sprite <= 107)
			return 4;
		else if (sprite >= 135 && sprite <= 146)
			return 4;
		else if (sprite >= 109 && sprite <= 120)
			return 4;
		else if (sprite >= 122 && sprite <= 133)
			return 4;
		else if (sprite >= 148 && sprite <= 159)
			return 4;

		return sprite;
	}

	private void updateGroundState() {
		boolean keyDown = World.isKeyDown(2304, true);
		boolean keyLeft = World.isKeyDown(128, true);
		boolean keyRight = World.isKeyDown(512, true);

		if (this.anim() < 0) {
			this.setAnim(0, 0);
		}

		if (this.attached != null && !this.attached.carries(this, false)) {
			this.attached = null;
		}

		int baseSprite = this.anim();

		// Holding key mask 16416 boosts toward 7680 every frame, except during the hurt bounce.
		if (World.isKeyDown(16416, true) && state != 19) {
			consumeBoost(30 << 8);
		}
		if (isDriving()) {
			baseSprite = toBaseSprite(this.anim());
		}

		boolean jumped;
		jump: {
			// Jumps start only from standing, running, jump, path-boost or slow-path animations,
			// with key masks 1028, 2 or 8 pressed.
			if (baseSprite == 0 || baseSprite == 2 || baseSprite == 3 || baseSprite == 4 || baseSprite == 6
					|| baseSprite == 69 || baseSprite == 10 || baseSprite == 11 || baseSprite == 160
					|| baseSprite == 240 || baseSprite == 239) {
				boolean isSliding = isDriving();

				boolean inputUp = World.isKeyDown(1028, false);
				boolean inputLeft = World.isKeyDown(2, false);
				boolean inputRight = World.isKeyDown(8, false);

				if (!(inputUp || inputLeft || inputRight)) {
					jumped = false;
					break jump;
				}
				if (isSliding) {
					// Leaving a path records its surface nibble and tile, so snapToRoad does not
					// grab the same tile again. A 0x1000 path forbids jumping. A 0x2000 segment
					// halves velX and then takes the plain jump branch below.
					GameObject.lastSurface = GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0xF;
					PlayerKart.lastTile = this.pathIndex << 16 | this.segmentIndex;
					if ((GameObject.pathFlags(this.pathIndex) & 0x1000) != 0) {
						jumped = false;
						break jump;
					}
					if ((GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x2000) != 0) {
						this.velX >>= 1;
					}
				}

				if (isSliding
						&& (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x2000) == 0) {
					// The path jump launches along the segment at 4096 through launchVelocity,
					// except on a slow path, where mode bit 4 gives a straight -7680 rise. On a
					// ramp velX first gets the facing's sign.
					this.vars[4] = baseSprite;
					int path = this.pathIndex;
					int segment = this.segmentIndex;
					if (isOnRamp())
						this.velX = (this.flags & 1) == 0 ? Math.abs(this.velX)
								: -Math.abs(this.velX);
					if (hasFlag(4)) {
						if (isOnSlowZone()) {
							setAnim(173, 46);
							velY = -30 << 8;
						} else {
							setAnim(173, 0);
						}
						setState(16, 1537);
					} else {
						setAnim(6, 256);
						setState(16, 1540);
					}
					if (!isOnSlowZone()) {
						GameObject.launchVelocity(8 << 9, path, segment);
						this.velX = GameObject.results[0];
						this.velY = GameObject.results[1];
					}

					this.vars[5] = inputUp ? 1028 : (inputLeft ? 2 : 8);
					jumped = true;
				} else if (baseSprite != 0 && baseSprite != 10 && baseSprite != 11) {
					setState(16, 1537);
					this.vars[4] = baseSprite;
					this.velY = -6400;
					this.vars[5] = inputUp ? 1028 : (inputLeft ? 2 : 8);

					if (baseSprite == 4 || baseSprite == 6) {
						this.velY = -6400;
					}

					if (hasFlag(4)) {
						if (isOnSlowZone()) {
							this.velY = -30 << 8;
							setAnim(173, 46);
						} else {
							setAnim(173, 14);
						}
					} else {
						setAnim(6, 14);
					}

					jumped = true;
				} else {
					// The standing jump turns to match the pressed side. Up goes straight, and a
					// side key adds velX ±1280.
					boolean directionFacingRight = (this.flags & 1) == 0;
					this.vars[5] = inputUp ? 1028 : (inputLeft ? 2 : 8);

					if ((directionFacingRight && inputLeft)
							|| (!directionFacingRight && inputRight)) {
						reverseDirection();
					}
					setState(16, 1537);
					this.velY = -6400;
					if (inputUp) {
						if (hasFlag(4)) {
							if (isOnSlowZone()) {
								this.velY = -30 << 8;
								setAnim(173, 46);
							} else {
								setAnim(173, 14);
							}
						} else {
							setAnim(6, 4);
						}
					} else {
						if (hasFlag(4)) {
							if (isOnSlowZone()) {
								this.velY = -30 << 8;
								setAnim(173, 36);
							} else {
								setAnim(173, 4);
							}
						} else {
							setAnim(6, 4);
						}
						this.velX = 5 << 8;
						if (inputLeft) {
							this.velX = -5 << 8;
						}
					}
					jumped = true;
				}
			} else {
				jumped = false;
			}
		}
		// A jump ends the ground update for this frame after its sound.
		if (jumped) {
			World.playSound(1, 16, false);
			return;
		}

		if (isDriving()) {
			// Path flag 0x4000 always drops the kart into the air. Flag 0x1000 drops it below 4505
			// of |velX|.
			if ((GameObject.pathFlags(this.pathIndex) & 0x4000) != 0) {
				setState(16, 0);
				setAnim(9, 14);
				return;
			} else if ((GameObject.pathFlags(this.pathIndex) & 0x1000) != 0) {
				if (Math.abs(this.velX) < 4505) {
					setState(16, 0);
					setAnim(9, 14);
					return;
				}
			}
		}

		boolean attacked = false;

		if (hasFlag(1)) {
			boolean fireButton = World.isKeyDown(16416, (mode & 1) == 0);
			if (fireButton && GameObject.projectile != null && !isOnSlowZone()) {
				boolean standing = baseSprite == 0
						|| baseSprite == 2 || baseSprite == 10
						|| baseSprite == 11;
				// Firing needs a standing-type base sprite and the projectile in state 0 or 3.
				if (standing && (GameObject.projectile.state == 0
						|| GameObject.projectile.state == 3)) {
					GameObject target = findNearestTarget(true, false);

					// Off a path, a target of type 65542 or 67 within 27306 is attacked. Within 60
					// px (15360) the recovery combo starts locally with animation 226, or 230 if
					// the target has physics bit 128. Farther away, onTrigger action 4 tows the
					// kart there.
					if (!this.isDriving() && target != null
							&& (target.type == 65542 || target.type == 67)
							&& GameObject.results[0] <= 27306) {
						int action = 226;
						if ((target.physicsFlags & 128) != 0) {
							action = 230;
						}

						if (GameObject.results[0] <= 15 << 10) {
							this.updateRecovery(true);

							this.setState(10, 1);
							this.setAnim(action, 128);
						} else {
							GameObject.player.onTrigger(target, 4, action);
						}
						attacked = true;
					} else if (target != null
							&& (this.isDriving() || (target.typeFlags & 0x402000) != 0)
							&& Math.abs(this.posY - target.posY) > 5 << 10) {
						if (GameObject.projectile.state == 0) {
							setAnim(178, 256 | 1);
							attacked = true;
						}
					} else {
						// With no suitable target, off-path firing still starts combo 226.
						if (!this.isDriving()) {
							this.updateRecovery(true);
							this.setState(10, 1);
							this.setAnim(226, 0);
						}
					}
				}
			}
		}

		if (attacked) {
			return;
		}

		int currentAnim = anim();
		// Crouch keys from a standing or run animation. vars[8] remembers which one, so release
		// can be detected. With mode bit 8, a moving kart goes into jump animation 6, and a
		// standing one crouches with vars[9] = 1 as a charge marker.
		if ((currentAnim == 0 || currentAnim == 2
				|| currentAnim == 3 || currentAnim == 4
				|| currentAnim == 10 || currentAnim == 11)
				&& (keyDown || keyLeft || keyRight)) {
			this.vars[8] = keyDown ? 2304 : (keyLeft ? 128 : 512);

			if (hasSteerInput(true)) {
				if (currentAnim == 0) {
					reverseDirection();
				}
			}
			if (hasFlag(8)) {
				if (currentAnim == 2 || currentAnim == 3
						|| currentAnim == 4) {
					if (getSpeed() != 0) {
						setAnim(6, 14);
						return;
					}
				}
				setAnim(15, 142);
				this.vars[9] = 1;
				return;
			} else if (currentAnim != 2 && currentAnim != 3
					&& currentAnim != 4) {
				setAnim(15, 142);
				return;
			}
		}

		switch (currentAnim) {
			// Landing sprite 9 becomes standing and falls into the standing logic in the same
			// frame.
			case 9:
				setAnim(0, 0);
				// falls through to the standing handling
			case 0:
			case 10:
			case 11: {
				// On a path where isPathClear holds, the standing sprite is replaced by its angled
				// idle form.
				if (isDriving() && isPathClear()) {
					setAnim(pickSprite(10), 256);
				} else if (!isDriving() && currentAnim == 10) {
					if (hasSteerInput(false)) {
						setAnim(0, 0);
					}
					if (hasAccelInput(false)) {
						setAnim(2, 17);
						break;
					}
				}

				if (this.hasAccelInput(true)) {
					// Start-off speed 1024 is set directly on a path. Off a path it goes through
					// accelerate, capped by speedCap.
					this.setAnim(2, 0);
					if (isDriving()) {
						this.groundSpeed = 1024;
					} else {
						this.accelerate(1024, true, true, speedCap);
					}
				}

				if (this.hasSteerInput(true)) {
					this.reverseDirection();
				}
				break;
			}
			case 2: {
				// Run animation 2 stops on steering (not in a 0x200 segment), on zero groundSpeed
				// on a path outside stateFlags 2, or off a path with zero velX and no acceleration
				// input.
				boolean stop = hasSteerInput(true)
						&& (!isDriving() || (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x200) == 0);
				if (!stop) {
					if (isDriving()) {
						stop = stateFlags != 2 && groundSpeed == 0;
					} else {
						stop = velX == 0 && !hasAccelInput(true);
					}
				}
				if (stop) {
					setAnim(0, 0);
				}
				break;
			}
			case 6: {
				break;
			}
			case 7: {
				// Releasing a charged crouch boosts with 7679, just under 30 << 8, so
				// consumeBoost's empty-meter stop for 7680 does not apply. slipTimer 22 then
				// suppresses drag for a while.
				if (!World.isKeyDown(this.vars[8], true)) {
					if (this.vars[9] == 1) {
						consumeBoost(7679);
						slipTimer = 22;
						this.vars[9] = 0;
					}
					setAnim(6, 14);
				}
				break;
			}
			case 12:
			case 13:
			case 200: {
				if (this.animFinished()) {
					if (currentAnim == 200) {
						reverseDirection();
					}
					setAnim(0, 0);
				}
				break;
			}
			case 15: {
				if (!World.isKeyDown(this.vars[8], true)) {
					// Before standing up, the kart tests room above: it takes standing bounds,
					// probes with velY -512, then restores the crouch frame, bounds and velY. If
					// something was hit above while in state 0, it stays crouched.
					int savedFrame = frame();
					int oldVelY = this.velY;

					setAnim(0, -1);
					updateBounds();

					this.velY = -2 << 7;
					resolveCollision();
					setAnim(15, 128);

					setFrame(savedFrame);
					updateBounds();
					this.velY = oldVelY;

					if (this.contacts[1][0] != 0 && this.state == 0) {
						break;
					}
					setAnim(0, 0);
					if (isDriving() && stateFlags == 2) {
						stateFlags = 0;
					}
					break;
				}
				// A finished crouch with mode bit 8 becomes the charged crouch 7 with a sound.
				if (this.animFinished() && hasFlag(8)) {
					setAnim(7, 14);
					World.playSound(1, 18, false);
				}
				break;
			}
			case 69: {
				if (!isInBoostZone()) {
					selectRunSprite(getSpeed(), true);
				}
				break;
			}
			case 78:
			case 79: {
				if (this.animFinished()) {
					setAnim(9, 14);
				}
				break;
			}
			case 174: {
				if (anim() == 174 && this.animFinished()) {
					setAnim(0, 0);
				}
				break;
			}
			case 178: {
				// Charge 178 resets the projectile's power counter. Charge 179 adds one power
				// point per frame held. Releasing the key launches toward a target, or plays
				// 197/198 when launchMissile returns -1.
				GameObject.projectile.vars[4] = 0;
				if (!World.isKeyDown(16416, true)) {
					int heading;
					if ((heading = this.launchMissile()) == -1) {
						this.setAnim(197, 128);
					} else {
						// Animations 190 to 196 hold the launch pose for the heading's frame from
						// angleToFrame.
						setAnim(190 + GameObject.angleToFrame(heading), 128);
					}
				} else {
					if (this.animFinished()) {
						setAnim(179, 0);
					}
				}
				break;
			}
			case 179: {
				GameObject.projectile.vars[4]++;
				if (!World.isKeyDown(16416, true)) {
					int heading;
					if ((heading = this.launchMissile()) == -1) {
						this.setAnim(198, 128);
					} else {
						setAnim(190 + GameObject.angleToFrame(heading), 128);
					}
				}
				break;
			}
			case 182: {
				if (this.animFinished()) {
					setAnim(0, 0);
				}
				break;
			}
			case 190:
			case 191:
			case 192:
			case 193:
			case 194:
			case 195:
			case 196: {
				// While the projectile is in flight, pressing again with at least 5 meter spends
				// 5, starts shot 201 and sets the projectile back to state 0.
				if (World.isKeyDown(16416, false) && GameObject.projectile.state == 1
						&& this.vars[15] >= 5) {
					setAnim(201, 128);
					this.vars[26] = 0;
					this.vars[15] -= 5;
					GameObject.projectile.state = 0;
					break;
				}
				if (this.animFinished() && GameObject.projectile.state == 0) {
					setAnim(0, 0);
				}
				break;
			}
			case 197:
			case 198: {
				this.vars[26]++;
				// After a refused launch, a follow-up shot is accepted only within the first 8
				// frames, counted in vars[26].
				if (World.isKeyDown(16416, false)
						&& this.vars[26] <= 8 && this.vars[15] >= 5) {
					setAnim(201, 128);
					this.vars[26] = 0;
					this.vars[15] -= 5;
					GameObject.projectile.state = 0;
				}

				if (this.animFinished()) {
					setAnim(0, 0);
				}
				break;
			}
			case 199: {
				if (World.isKeyDown(16416, false) && this.vars[15] >= 5) {
					setAnim(201, 142);
					this.vars[26] = 0;
					this.vars[15] -= 5;

					World.playSound(1, 32, false);
				}

				if (this.animFinished()) {
					setAnim(0, 0);
				}
				break;
			}
			case 201:
			case 202: {
				// A press during shots 201/202 queues another one in vars[26]. The queued shot
				// costs 5 more meter when the current one ends; without it the chain ends with
				// 203.
				if (World.isKeyDown(16416, false) && this.vars[15] >= 5) {
					this.vars[26] = 1;
				}

				if (this.animFinished()) {
					if (this.vars[26] == 1) {
						setAnim(202, 14);
						this.vars[26] = 0;
						this.vars[15] -= 5;
						World.playSound(1, 32, false);
					} else {
						setAnim(203, 142);
					}
				}

				break;
			}
			case 203: {
				if (this.animFinished()) {
					setAnim(0, 0);
				}
				break;
			}
			case 240: {
				// The slow-path idle 240 restarts with 1024. Leaving the slow path, or pressing
				// key mask 2944, drops the kart into the air with animation 9.
				if (this.hasAccelInput(true)) {
					this.setAnim(239, 0);
					this.groundSpeed = 1024;
				}

				if (this.hasSteerInput(true)) {
					this.reverseDirection();
				}

				if (!isOnSlowZone() || World.isKeyDown(2944, true)) {
					this.setState(16, 0);
					setAnim(9, 32);
				}
				break;
			}
			default: {
				// Unlisted animations are passed to updateTow, which acts only on 233.
				updateTow();
				break;
			}
		}

		if (World.waterIndex(this) >= 0) {
			// In water, speeds below 3840 lose 10% each frame. Example: 2000 becomes 1800, taken
			// as absolute on a path. Air drains on every frame spent in water.
			if (Math.abs(getSpeed()) < 15 << 8) {
				int value = getSpeed() * 90 / 100;
				this.setSpeed(this.isDriving() ? Math.abs(value) : value,
						(this.flags & 1) == 0);
			}
			this.drainAir();
			return;
		}

		this.vars[20] = 20000;
	}

	public final void reverseDirection() {
		// Flips the facing bit and forward together, and refreshes bounds for the new facing.
		this.flags ^= 1;
		this.forward = !this.forward;
		this.updateBounds();

		if (this.isDriving()) {
			this.computeTurnRate();

			// In stateFlags 2, forward is flipped back, so only the facing and the angled sprite
			// change, and the flag is cleared.
			if (this.stateFlags == 2) {
				this.changeAnim(pickSprite(this.anim()));
				this.updateBounds();
				this.stateFlags = 0;
				this.forward = !this.forward;
			}
		}
	}

	private void updateJumpState() {
		// Path flag 8192 forces jump animation 6 oriented by velX. Otherwise the path states share
		// the ground handler.
		if ((GameObject.pathFlags(this.pathIndex) & 8192) != 0) {
			setAnim(6, 14);
			setFacing(this.velX < 0);
		} else {
			this.updateGroundState();
		}
	}

	public final boolean updateMovement() {
		// Map cells are 20 px (5120). The y probe sits 2 px (512) below the position.
		int mapX = this.posX / 5120;
		int mapY = (this.posY + 512) / 5120;

		if (this.isDriving()) {
			// On a path, advancing along the segment updates groundSpeed (made non-negative), the
			// segment index and the position from GameObject.results. State 2 is used on loop
			// paths for segments without 0x1000, state 1 otherwise, unless the state's sign bit is
			// set.
			if (GameObject.advanceOnPath(this.pathX, this.pathY, this.pathIndex, this.segmentIndex, this.forward,
					false)) {
				groundSpeed = GameObject.moveAlongPath(this.pathIndex, this.segmentIndex, this.groundSpeed,
						this.forward);
				if (groundSpeed < 0) {
					groundSpeed = -groundSpeed;
				}
				this.segmentIndex = GameObject.results[0];

				if ((this.state & 0x80000000) == 0) {
					if ((GameObject.pathFlags(this.pathIndex) & 0xF) == 1
							&& (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x1000) == 0) {
						this.setState(2, this.stateFlags);
					} else {
						this.setState(1, this.stateFlags);
					}
				}

				this.computeTurnRate();
				this.pathX = GameObject.results[1];
				this.pathY = GameObject.results[2];
				this.posX = this.pathX;
				this.posY = this.pathY;
				return false;
			}
		} else {
			if (checkTrackContact()) {
				return true;
			}
		}

		switch (state) {
		case 1:
		case 2: {
			// If the path position has left its segment, the kart goes airborne. When falling and
			// not in stateFlags 2, it faces the way velX points. A solid map cell below lands it
			// in state 0, 1 px above the cell top.
			if (this.pathIndex >= 0 && !GameObject.onSegment(this.pathX, this.pathY, this.pathIndex,
					this.segmentIndex)) {
				int oldFlags = stateFlags;
				setState(16, 0);
				this.vars[4] = 0;
				this.pathIndex = -1;
				GameObject.lastSurface = -1;
				if (this.velY > 0 && oldFlags != 2) {
					if (velX < 0) {
						this.flags |= 1;
					} else {
						this.flags &= 0xFFFFFFFE;
					}
				}

				if (GameObject.isSolidTile(World.tileAt(mapX, mapY))) {
					this.setState(0, 0);
					this.posY = mapY * 5120 - 256;
					this.velY = 0;
				}
				return false;
			}
			break;
		}
		default: {
			break;
		}
		}
		return true;
	}

	public final boolean checkTrackContact() {
		// While swinging, the kart reports contact without probing the ground.
		if (this.state == 7) {
			return true;
		}

		boolean checked = checkGround();

		if (this.state == 0) {
			// Standing with no foot contact and no carrier means a fall. Jump animations 6 and 7
			// are kept; others switch to 9.
			if (this.contacts[2][0] == 0 && this.attached == null) {
				// falling off land
				this.setState(16, 0);
				int spriteFrame = toBaseSprite(this.anim());
				if (spriteFrame != 6 && spriteFrame != 7) {
					this.setAnim(9, 0);
				}
				return true;
			}
			if (hasFlag(2)
					&& ((this.anim() == 2) || (this.anim() == 0))) {
				// Edge check for mode bit 2 at rest or slow run. The low nibble of contacts[2][0]
				// is the probe count, and the probes follow it. Facing right the last two probes
				// are read, facing left the first two. An open probe ahead with a solid one behind
				// shows the balance animation 10. Acceleration input disables it.
				int probeCount = this.contacts[2][0] & 0xF;
				if (this.hasAccelInput(false)) {
					probeCount = 0;
				}

				if (probeCount >= 2) {
					byte[] probes = this.contacts[2];
					int lastProbe;
					boolean atEdge;
					if ((lastProbe = probes[0] & 0xF) >= 2) {
						byte checkRight;
						byte checkAhead;
						if ((this.flags & 1) == 0) {
							checkRight = probes[lastProbe];
							checkAhead = probes[lastProbe - 1];
						} else {
							checkRight = probes[1];
							checkAhead = probes[2];
						}
						if (GameObject.isOpenTile(checkRight)
								&& GameObject.isSolidTile(checkAhead)) {
							if (this.type == 196608) {
								setAnim(10, 0);
							}
							atEdge = true;
						} else {
							atEdge = false;
						}
					} else {
						atEdge = false;
					}
					if (atEdge) {
						setAnim(10, 0);
					}
				}
			}
		}

		return checked;
	}

	public final int pickSprite(int sprite) {
		// Stores the flags in results[0] before any early return, which realignToTile reads.
		GameObject.results[0] = this.flags;
		if (this.pathIndex < 0 || this.segmentIndex < 0)
			return sprite;

		int pickAngleBase;

		// Only run, jump, path-boost and idle bases have angled forms. Other sprites come back
		// reduced to their base.
		if ((pickAngleBase = toBaseSprite(sprite)) != 2 && pickAngleBase != 3
				&& pickAngleBase != 4 && pickAngleBase != 6 && pickAngleBase != 69
				&& pickAngleBase != 10
				&& pickAngleBase != 11
				&& pickAngleBase != 82 && pickAngleBase != 95
				&& pickAngleBase != 108 && pickAngleBase != 134
				&& pickAngleBase != 121 && pickAngleBase != 147)
			return pickAngleBase;

		GameObject.loadSegment(this.pathIndex, this.segmentIndex);

		boolean blocked = (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 32768) != 0;
		boolean onRamp = (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 256) != 0;

		boolean facingRight = (this.flags & 1) == 0;

		int spanX = Math.abs(GameObject.segX1 - GameObject.segX2) >> 8;
		int spanY = Math.abs(GameObject.segY1 - GameObject.segY2) >> 8;
		int finalAngle = 2;

		int direction = GameObject.segmentDirection(this.pathIndex, this.segmentIndex);

		// On ramp segments, the frame is chosen from the position along the segment's height.
		// Example: a non-loop segment, direction 1, facing right, not boosted, halfway up gives
		// 102 + 5 · 0.5 = 104. Loop segments choose between four 6- or 5-step ranges by vertical
		// direction, facing and boost.
		if (onRamp) {
			boolean loopSegment = (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0xF) == 1;

			GameObject.loadSegment(this.pathIndex, this.segmentIndex);
			int absDiffY = Math.abs(GameObject.segY1 - GameObject.segY2);
			int diffYMin = Math.min(GameObject.segY1, GameObject.segY2);
			int diffYMax = Math.max(GameObject.segY1, GameObject.segY2);
			boolean movingDown = this.velY >= 0;
			boolean boosted = isInBoostZone();
			int result = 0;

			switch (direction) {
			case 1:
			case 3: {
				if (loopSegment) {
					if (movingDown) {
						if (!facingRight) {
							if (boosted) {
								result = 154 + Math.abs(this.posY - diffYMin) * 6 / absDiffY;
							} else {
								result = 128 + Math.abs(this.posY - diffYMin) * 6 / absDiffY;
							}
						} else {
							if (boosted) {
								result = 148 + Math.abs(this.posY - diffYMin) * 5 / absDiffY;
							} else {
								result = 122 + Math.abs(this.posY - diffYMin) * 5 / absDiffY;
							}
						}
					} else {
						if (!facingRight) {
							if (boosted) {
								result = 135 + Math.abs(this.posY - diffYMax) * 6 / absDiffY;
							} else {
								result = 109 + Math.abs(this.posY - diffYMax) * 6 / absDiffY;
							}
						} else {
							if (boosted) {
								result = 141 + Math.abs(this.posY - diffYMax) * 5 / absDiffY;
							} else {
								result = 115 + Math.abs(this.posY - diffYMax) * 5 / absDiffY;
							}
						}
					}
				} else {
					if (!facingRight) {
						if (boosted) {
							result = 83 + Math.abs(this.posY - diffYMax) * 6 / absDiffY;
						} else {
							result = 96 + Math.abs(this.posY - diffYMax) * 6 / absDiffY;
						}
					} else {
						if (boosted) {
							result = 89 + Math.abs(this.posY - diffYMin) * 5 / absDiffY;
						} else {
							result = 102 + Math.abs(this.posY - diffYMin) * 5 / absDiffY;
						}
					}
				}
				break;
			}
			case 2:
			case 4: {
				if (loopSegment) {
					if (movingDown) {
						if (facingRight) {
							if (boosted) {
								result = 154 + Math.abs(this.posY - diffYMin) * 6 / absDiffY;
							} else {
								result = 128 + Math.abs(this.posY - diffYMin) * 6 / absDiffY;
							}
						} else {
							if (boosted) {
								result = 148 + Math.abs(this.posY - diffYMin) * 5 / absDiffY;
							} else {
								result = 122 + Math.abs(this.posY - diffYMin) * 5 / absDiffY;
							}
						}
					} else {
						if (facingRight) {
							if (boosted) {
								result = 135 + Math.abs(this.posY - diffYMax) * 6 / absDiffY;
							} else {
								result = 109 + Math.abs(this.posY - diffYMax) * 6 / absDiffY;
							}
						} else {
							if (boosted) {
								result = 141 + Math.abs(this.posY - diffYMax) * 5 / absDiffY;
							} else {
								result = 115 + Math.abs(this.posY - diffYMax) * 5 / absDiffY;
							}
						}
					}
				} else {
					if (facingRight) {
						if (boosted) {
							result = 83 + Math.abs(this.posY - diffYMax) * 6 / absDiffY;
						} else {
							result = 96 + Math.abs(this.posY - diffYMax) * 6 / absDiffY;
						}
					} else {
						if (boosted) {
							result = 89 + Math.abs(this.posY - diffYMin) * 5 / absDiffY;
						} else {
							result = 102 + Math.abs(this.posY - diffYMin) * 5 / absDiffY;
						}
					}
				}
				break;
			}
			default: {
				break;
			}
			}

			return result;
		}

		// Off a ramp, the slope class is 0 when spanY <= spanX, 1 when spanY <= 2·spanX, and
		// otherwise 2. A vertical segment is 2, or 7 when blocked.
		if (spanX == 0) {
			finalAngle = 2;
			if (blocked) {
				finalAngle = 7;
			}
		} else {
			if (spanY <= spanX)
				finalAngle = 0;
			else if (spanY <= spanX << 1)
				finalAngle = 1;

			// Directions 1 and 3 mirror the class as 9 − value, and blocking adds 5 first.
			// Example: class 1 in direction 1 becomes 8.
			switch (direction) {
			case 1:
			case 3: {
				if (blocked) {
					finalAngle += 5;
				}
				finalAngle = 9 - finalAngle;
				break;
			}
			case 2:
			case 4: {
				if (blocked) {
					finalAngle += 5;
				}
				break;
			}
			default:
				break;
			}
		}

		if (pickAngleBase != 10 && pickAngleBase != 11) {
			// Classes 0 and 9 keep the base sprite. Others are mirrored when facing left and
			// offset into the base's angled range. Example: base 2 with class 1 facing right gives
			// 17, the first frame toBaseSprite maps back to 2.
			if (finalAngle != 0 && finalAngle != 9) {
				if (!facingRight) {
					finalAngle = 9 - finalAngle;
				}

				switch (pickAngleBase) {
				case 2:
					return finalAngle + 17 - 1;
				case 3:
					return finalAngle + 26 - 1;
				case 4:
					return finalAngle + 35 - 1;
				case 6:
					return finalAngle + 44 - 1;
				case 69:
					return finalAngle + 70 - 1;
				default:
					return pickAngleBase;
				}
			}
			return pickAngleBase;
		}

		// Idle sprites 10 and 11 swap depending on whether the facing matches directions 2 and 4.
		if (facingRight) {
			if (direction != 2 && direction != 4) {
				return 10;
			}
			return 11;
		}
		if (direction != 2 && direction != 4) {
			return 11;
		}
		return 10;
	}

	public final boolean snapToRoad() {
		// A motionless kart, or one rising slowly outside jump animation 6, never grabs a path.
		if (this.velY == 0 && this.velX == 0) {
			return false;
		}

		if (this.state == 16 && this.velY < 0 && this.anim() != 6 && Math.abs(this.velX) < 1 << 10) {
			return false;
		}

		int hitPath = -1;
		int hitSegment = -1;
		boolean facingRight = (this.flags & 1) == 0;

		int startX = this.posX;
		int startY = this.posY;
		int surface = GameObject.lastSurface;

		search:
		for (int pathIdx = 0; pathIdx < GameObject.pathCount; pathIdx++) {
			int pathMask = GameObject.pathFlags(pathIdx);
			// Paths flagged 0x4000 are never grabbed. Others are considered only when the position
			// is inside their rectangle from pathData[2..5].
			if ((pathMask & 0x4000) == 16384)
				continue;

			if (!GameObject.inRect(startX, startY, GameObject.pathData[pathIdx][2], GameObject.pathData[pathIdx][3],
					GameObject.pathData[pathIdx][4], GameObject.pathData[pathIdx][5])) {
				continue;
			}

			boolean waterGrounded = (GameObject.pathFlags(pathIdx) & 0x800) != 0;
			boolean onIce = (GameObject.pathFlags(pathIdx) & 0x1000) != 0;

			// A 0x1000 path is grabbed only at speed 4505 or more with |velX| / 3 >= |velY|.
			if (onIce) {
				if (!(Math.abs(this.velX / 3) >= Math.abs(this.velY) && Math.abs(this.velX) >= 4505)) {
					continue;
				}
			}
			boolean loopPath = (pathMask & 15) == 1;
			for (int segIdx = 0; segIdx < GameObject.pathData[pathIdx][1]; segIdx++) {
				int segFlags = GameObject.segmentFlags(pathIdx, segIdx);
				if ((segFlags & 32768) != 0) {
					continue;
				}

				// On 0x800 paths, a falling kart's vertical line from the top to the bottom of its
				// bounds is tested against the box from the segment's min corner to its max
				// corner. It lands at its own x and the segment's first y.
				if (waterGrounded) {
					GameObject.loadSegment(pathIdx, segIdx);
					if (this.velY > 0 && GameObject.segmentsIntersect(this.posX, this.posY + bounds[1], this.posX,
							this.posY + bounds[3],
							(GameObject.segX1 < GameObject.segX2) ? GameObject.segX1 : GameObject.segX2,
							(GameObject.segY1 < GameObject.segY2) ? GameObject.segY1 : GameObject.segY2,
							(GameObject.segX1 > GameObject.segX2) ? GameObject.segX1 : GameObject.segX2,
							(GameObject.segY1 > GameObject.segY2) ? GameObject.segY1 : GameObject.segY2)) {
						GameObject.results[0] = this.posX;
						GameObject.results[1] = GameObject.segY1;
						hitPath = pathIdx;
						hitSegment = segIdx;
						break search;
					}
				} else {
					// Ramp segments are skipped once the kart is past their far end on the facing
					// side. They also need |velX| >= 3942 and |velX| / 3 >= |velY|.
					if ((segFlags & 256) != 0) {
						switch (GameObject.segmentDirection(pathIdx, segIdx)) {
						case 1:
						case 3: {
							int farX = Math.abs(this.posX - GameObject.segX1) > Math
									.abs(this.posX - GameObject.segX2) ? GameObject.segX1 : GameObject.segX2;
							if (facingRight && this.posX > farX) {
								continue;
							}
							break;
						}
						case 2:
						case 4:
							if (!facingRight) {
								int farX = Math.abs(this.posX - GameObject.segX1) > Math
										.abs(this.posX - GameObject.segX2) ? GameObject.segX1 : GameObject.segX2;
								if (this.posX < farX) {
									continue;
								}
							}
							break;
						default:
							break;
						}
						if (Math.abs(this.velX / 3) < Math.abs(this.velY) || Math.abs(this.velX) < 3942) {
							continue;
						}
					}

					// Excludes the tile just left and other 0x200 segments of its path. On loop
					// paths, only segments with the remembered surface nibble count while the path
					// is the same. The first segment that hitsSegment reports is taken, not the
					// nearest, and the hit point is read from results[0] and results[1].
					if ((!loopPath || (segFlags & 0x1000) != 0 || surface < 0
							|| (GameObject.segmentFlags(pathIdx, segIdx) & 0xF) == surface
							|| lastTile >> 16 != pathIdx)
							&& (lastTile < 0 || lastTile != (pathIdx << 16 | segIdx)
									&& ((segFlags & 0x200) == 0 || lastTile >> 16 != pathIdx))
							&& GameObject.hitsSegment(startX, startY, pathIdx, segIdx, this.velX, this.velY)) {
						hitPath = pathIdx;
						hitSegment = segIdx;
						break search;
					}
				}
			}
		}

		if (hitPath >= 0) {
			int oldState = this.state;
			GameObject.lastSurface = -1;
			this.pathIndex = hitPath;
			this.segmentIndex = hitSegment;

			this.posX = GameObject.results[0];
			this.posY = GameObject.results[1];

			this.forward = (this.flags & 1) == 0;
			// projectOnPath leaves the initial groundSpeed in results[0], which is read before
			// computeTurnRate can change the results.
			this.projectOnPath(this.pathIndex, this.segmentIndex, this.velX, this.velY, (this.flags & 1) == 0);

			this.groundSpeed = GameObject.results[0];

			this.computeTurnRate();

			// Flips forward once if segment 0 runs right to left and again if the hit segment runs
			// opposite to segment 0. Paths flagged 0x2000 then take their direction from
			// loopDirection instead.
			GameObject.loadSegment(hitPath, 0);
			if (GameObject.segX1 > GameObject.segX2)
				this.forward = !this.forward;

			boolean firstDescending = GameObject.segX1 > GameObject.segX2;

			GameObject.loadSegment(hitPath, hitSegment);
			if (firstDescending != (GameObject.segX1 > GameObject.segX2))
				this.forward = !this.forward;

			boolean loopTrack = false;
			if ((GameObject.pathFlags(this.pathIndex) & 0x2000) != 0) {
				this.forward = this.loopDirection(this.pathIndex, this.segmentIndex);
				loopTrack = true;
			}

			if (this.isRoadBlocked()) {
				setAnim(2, 0);
			}

			if ((this.state & 0x80000000) == 0) {
				if ((GameObject.pathFlags(this.pathIndex) & 0xF) == 1
						&& (GameObject.segmentFlags(this.pathIndex, this.segmentIndex) & 0x1000) == 0) {
					this.setState(2, 0);
				} else {
					this.setState(1, 0);
				}

				// A landing from the air runs the landing animation unless the segment is blocked
				// or the path is a 0x2000 loop.
				if (oldState == 16) {
					if (this.isRoadBlocked() == false && loopTrack == false) {
						this.onLanded();
					}
				}
			}

			this.pathX = this.posX;
			this.pathY = this.posY;
			this.velY = 0;

			// Mirrors setState: a 0x200 segment enforces at least 1536 with animation 69, and a
			// slow path sets 240.
			if (this.isInBoostZone()) {
				if (this.groundSpeed < 1536) {
					this.groundSpeed = 1536;
				}
				setAnim(69, 14);
			} else if (this.isOnSlowZone()) {
				setAnim(240, 0);
			}

			return true;
		}

		return false;
	}

	private boolean selectRunSprite(int motion, boolean brakeIfSteady) {
		if (motion < 0) {
			motion = -motion;
		}

		int frame = this.anim();

		// Jump-family animations keep running regardless of speed.
		if (toBaseSprite(frame) == 6) {
			return false;
		}

		// Thresholds: 5632 or more gives 4, 2048 gives 3, 512 gives 2. Below that the kart stops
		// only if brakeIfSteady; otherwise false is returned with no change.
		if (motion >= 22 << 8) {
			setAnim(4, 14);
		} else if (motion >= 8 << 8) {
			setAnim(3, 14);
		} else if (motion >= 2 << 8) {
			setAnim(2, 14);
		} else {
			if (!brakeIfSteady) {
				return false;
			}
			setAnim(0, 0);
		}

		return true;
	}

	private void onLanded() {
		int currentSpeed = getSpeed();

		// Returns to the base of any angled frame and forgets the last surface.
		setAnim(toBaseSprite(this.anim()), 0);

		GameObject.lastSurface = -1;

		updateBounds();

		// With acceleration held, speed is raised to at least 512 in the facing direction before
		// the run animation is picked.
		if (hasAccelInput(true) && (this.anim() != 182 && this.anim() != 181)) {
			setAnim(2, 14);
			if (Math.abs(currentSpeed) < 2 << 8) {
				setSpeed(2 << 8, true);
				currentSpeed = 2 << 8;
			}
			selectRunSprite(currentSpeed, false);
		} else if (hasFlag(2)
				&& ((this.anim() == 9) || (this.anim() == 8))) {
			setAnim(4, 14);
			selectRunSprite(currentSpeed, true);
		} else if (this.anim() != 8
				&& this.anim() != 3 && this.anim() != 4
				&& this.anim() != 2 && this.anim() != 69
				&& this.anim() != 10 && this.anim() != 11
				|| !selectRunSprite(currentSpeed, false)) {
			if (this.anim() == 9 || this.anim() == 8
					|| this.anim() == 6) {
				if (hasFlag(1)) {
					setAnim(174, 128);
				} else {
					setAnim(0, 128);
				}
			} else if (this.anim() == 181) {
				setAnim(182, 128);
				World.shakeScreen(3, 3, 7);
			} else if (this.anim() == 9) {
				setAnim(0, 0);
			}
		}
	}

	private void consumeBoost(int maxSpeed) {
		// Only in mode bit 2. Each call raises the cap to maxSpeed and spends one meter point.
		if (!hasFlag(2)) {
			return;
		}
		if (maxSpeed > speedCap) {
			speedCap = maxSpeed;
		}
		vars[15]--;
		// With maxSpeed 7680 and an empty meter, the boost stops, boostStarted is cleared, and
		// speed is left unchanged.
		if (vars[15] <= 0 && maxSpeed == (30 << 8)) {
			World.boostStarted = false;
			vars[15] = 0;
			return;
		}
		int newSpeed = isDriving() ? groundSpeed : velX;

		// The boost start position is recorded once, while boostStartX is zero and no boost is
		// running.
		if (World.boostStartX == 0 && !World.boostStarted) {
			World.boostDistance = 0;
			World.boostStartX = posX;
			World.boostStarted = true;
		}
		// Lifts speed to maxSpeed in the facing direction only when it is slower. Faster motion is
		// kept.
		if (Math.abs(newSpeed) < maxSpeed) {
			if ((this.flags & 1) == 0) {
				newSpeed = maxSpeed;
			} else {
				newSpeed = -maxSpeed;
			}
		}

		if (isDriving()) {
			groundSpeed = Math.abs(newSpeed);
		} else {
			velX = newSpeed;
		}

		if (World.isKeyDown(16416, false)) {
			GameObject.spawnEffect(1073741824, 3, 136, this.posX >> 8, this.posY >> 8, 30,
					this.flags);
			World.playSound(1, 18, false);
		}

		boostTimer = 30;
	}

	public final void saveHistory() {
		// Shifts slots 1 and 2 down into 0 and 1, then writes the current pose into slot 2.
		for (int i = 0; i < (3 - 1); i++) {
			this.history[5 * i] = this.history[5 * (i + 1)];
			this.history[5 * i + 1] = this.history[5 * (i + 1) + 1];
			this.history[5 * i + 2] = this.history[5 * (i + 1) + 2];
			this.history[5 * i + 3] = this.history[5 * (i + 1) + 3];
			this.history[5 * i + 4] = this.history[5 * (i + 1) + 4];
		}

		this.history[10] = this.posX;
		this.history[11] = this.posY;
		this.history[12] = this.anim();
		this.history[13] = this.frame();
		this.history[14] = this.flags;

	}

	private boolean isBoosting() {
		if (boostActive || boostTimer > 0)
			return true;

		return false;
	}

	public final void setBoostState(boolean state) {
		// true only schedules the fade, which draw carries out over the following frames. false
		// stops the trail at once.
		if (state) {
			pendingBoost = true;
			return;
		}
		this.pendingBoost = false;
		this.boostActive = false;
		this.boostTimer = 0;
	}

	public final void bounceBack(int numSlowDowns, boolean flag1) {
		int initialSprite = this.anim();

		// Lifts the kart 20 px and forces a fall with velY 20480. It then runs step and
		// updatePhysics in a loop until the state leaves 16 or velY stops being positive, and
		// restores the animation it started with.
		this.posY -= 5120;
		this.setState(16, 0);
		this.setAnim(9, 0);

		this.velY = 20480;
		while (this.state == 16 && this.velY > 0) {
			this.step();
			this.updatePhysics();
		}

		this.setAnim(initialSprite, 0);
	}

	final void lockSteering() {
		// Makes updatePhysics freeze the kart at its last snapshot until unlockSteering.
		this.vars[10] = 1;
	}

	final void unlockSteering() {
		this.vars[10] = 0;
	}

	static void copyStartPosition(int index) {
		GameObject.player.posX = World.startPoints[index].posX;
		GameObject.player.posY = World.startPoints[index].posY;
	}

	@Override
	final void onCollide(GameObject other, int intensity) {
		// Debug flag 4 or the static paused flag ignore every collision.
		if (World.isDebugFlag(4) || paused) {
			return;
		}

		// Hitting while riding a type-45 carrier releases it into state 8 and resets the stage
		// indices.
		if (this.attached != null && this.attached.type == 45) {
			this.attached.setAnim(2, 0);
			this.attached.state = 8;
			resetStage();
			GameObject.player.attached = null;
		}

		// While vars[25] is positive, types 65542 and 67 receive the collision instead and the
		// kart is unaffected.
		if (this.vars[25] > 0) {
			if ((other.type == 65542) || (other.type == 67)) {
				other.onCollide(GameObject.player, 0);
				return;
			}
		}

		if (this.state == 20) {
			return;
		}

		if (intensity == 5) {
			triggerCrash();
			return;
		}

		if (this.vars[17] > 0) {
			return;
		}

		// Intensity 6 neither starts the 50-frame grace period nor spills debris. Intensity 3
		// keeps the current speed. Intensity 5 kills the kart outright.
		if (intensity != 6) {
			this.vars[17] = 50;
		}

		if (intensity != 6) {
			// With nothing to spill, the death flag is set and the kart dies right away.
			if (!scatterDebris(this.posX, this.posY, 0)) {
				this.vars[18] = 1;
				this.vars[17] = 0;
				if (checkRespawn())
					return;
			}

			// Reduces vars[22] by a quarter of its excess over 2000. Example: 5000 loses 750 and
			// becomes 4250.
			this.vars[22] -= this.vars[22] - 2000 >> 2;
		}

		if (intensity != 3) {
			// Speed is set to 3072 with the flag false when slower than that, and with true
			// otherwise.
			if (Math.abs(getSpeed()) < 12 << 8) {
				this.setSpeed(12 << 8, false);
			} else {
				this.setSpeed(12 << 8, true);
			}
		}

		// Hurt bounce: animation 79, velY -3072, and state 19 until landing.
		this.setAnim(79, 142);
		this.velY = -12 << 8;
		this.setState(19, 0);
	}

	final boolean checkRespawn() {
		if (this.vars[18] != 0) {
			this.setAnim(80, 128);
			this.setState(20, 0);
			this.attached = null;
			return true;
		}
		return false;
	}

	private void triggerCrash() {
		this.setAnim(80, 128);
		this.setState(20, 0);
		this.attached = null;
		World.playSound(1, 19, false);
	}

	/**
	 * A count of zero or less drops the kart's own vars[13] count, starting 20 px above y, and
	 * clears it afterwards. A positive count spawns that many at y. A vars[24] of 1 absorbs the
	 * call first and is cleared.
	 */
	public final boolean scatterDebris(int x, int y, int count) {
		// A count of zero or less with vars[24] == 1 clears vars[24] and reports debris as spilled
		// without spawning any.
		if (this.vars[24] == 1 && count <= 0) {
			this.vars[24] = 0;
			return true;
		}

		if (this.vars[13] == 0 && count <= 0) {
			return false;
		}
		if (this.vars[13] > 0) {
			World.playSound(1, 23, false);
		}
		int remaining;
		if (count <= 0) {
			remaining = this.vars[13];
		} else {
			remaining = count;
		}

		int piecesInWave = 18;

		// Waves hold 18 pieces. The wave count is total / 18, plus one for a remainder over 5,
		// clamped to 1..3. Example: 40 gives 2 waves of 18.
		int numWaves = remaining / 18;
		if (remaining % 18 > 5) {
			numWaves++;
		}

		if (numWaves == 0) {
			numWaves = 1;
		}
		if (numWaves > 3) {
			numWaves = 3;
		}

		int angleRadius = 10;
		for (int curWave = 0; curWave < numWaves; curWave++) {
			if (remaining < piecesInWave) {
				piecesInWave = remaining;
			}

			int angle = 0;

			for (int portion = 0; portion < piecesInWave; portion++) {
				short[] shape = new short[3];
				shape[0] = 0;
				shape[1] = 8;
				shape[2] = 10;

				// Degrees are scaled by 256/360 before MathUtil.cos and MathUtil.sin. Steps of 20
				// degrees spread 18 pieces around a full circle.
				int cos = angleRadius * MathUtil.cos((angle << 8) / 360);
				int sin = angleRadius * MathUtil.sin((angle << 8) / 360);

				int spawnY;
				if (count <= 0) {
					spawnY = y - 5120;
				} else {
					spawnY = y;
				}

				GameObject debris = new GameObject(65543, 6, x >> 8, spawnY >> 8, shape);
				debris.vars[2] = 1;
				debris.physicsFlags = 123;
				debris.flags |= 0x40000000;

				debris.velX = cos;

				// A single wave is flung with -sin. With several waves, +sin is used.
				if (numWaves == 1) {
					debris.velY = -sin;
				} else {
					debris.velY = sin;
				}

				debris.activate();

				angle += 20;
			}

			remaining -= piecesInWave;

			// The radius grows by the wave index, so waves move at 10, 10, then 14.
			angleRadius += curWave * 4;
		}

		if (count <= 0)
			this.vars[13] = 0;

		return true;
	}

	@Override
	final void draw() {
		// Flag bit 23 hides the kart completely.
		if ((this.flags & 8388608) != 0) {
			return;
		}

		if (hasFlag(2)) {
			// With mode bit 2 and vars[25] positive, afterimages in sprite set 40 are drawn from
			// the history slots. Each slot is drawn at its own position and again midway to the
			// next. Example with 3 slots: alpha 102, 132, then 163, 193.
			if (this.vars[25] > 0) {
				this.sprite.setPalette(0);
				int anchorX = Entity.viewX(1);
				int anchorY = Entity.viewY(1);
				int fixedBuffer = this.frameCount;

				Renderer trailSprite = World.spriteSets[40];

				int startOffset = 3 - fixedBuffer;
				for (int slot = startOffset; slot < 2; slot++) {
					int nextSlot = slot + 1;
					int trailFrameId = World.frameCounter % trailSprite
							.animLength(this.history[slot * 5 + 2]);
					if (this.history[slot * 5 + 2] == 81) {
						trailFrameId = this.history[slot * 5 + 3];
					}

					trailSprite.setAlpha(trailSprite.blendMode(),
							102 + (slot << 1) * 153 / ((fixedBuffer << 1) - 1));
					trailSprite.draw(MathUtil.graphics, this.history[slot * 5 + 2],
							trailFrameId, (this.history[slot * 5] >> 8) - anchorX,
							(this.history[slot * 5 + 1] >> 8) - anchorY,
							this.history[slot * 5 + 4], 0, 0);

					trailSprite.setAlpha(trailSprite.blendMode(),
							102 + ((slot << 1) + 1) * 153 / ((fixedBuffer << 1) - 1));
					trailSprite.draw(MathUtil.graphics, this.history[slot * 5 + 2],
							trailFrameId,
							((this.history[slot * 5] + this.history[nextSlot * 5]) / 2 >> 8) - anchorX,
							((this.history[slot * 5 + 1] + this.history[nextSlot * 5 + 1]) / 2 >> 8) - anchorY,
							this.history[slot * 5 + 4], 0, 0);
					trailSprite.setAlpha(trailSprite.blendMode(), 255);
				}
			} else {
				this.sprite.setPalette(0);
			}
		}
		// Odd grace-counter values skip drawing, which makes the kart blink after a hit.
		if (this.vars[17] % 2 == 0) {

			if (hasFlag(2)) {
				PlayerKart kart = GameObject.player;
				// The boost timers count on drawn frames, not physics frames, so a blinking kart
				// does not advance them.
				if (kart.boostTimer > 0) {
					kart.boostTimer--;
					if (kart.boostTimer <= 0) {
						kart.setBoostState(true);
						kart.boostTimer = 0;
					}
				}

				if (kart.pendingBoost) {
					kart.frameCount--;
					if (kart.frameCount <= 0) {
						kart.boostActive = false;
						kart.frameCount = 3;
						kart.pendingBoost = false;
					}
				}

				// Boost afterimages use the kart's own sprite, starting at alpha 51 and rising
				// toward 255 across the slots.
				if (kart.isBoosting()) {
					int anchorX = Entity.viewX(1);
					int anchorY = Entity.viewY(1);
					int buffer = kart.frameCount;

					int startOffset = 3 - buffer;
					for (int slot = startOffset; slot < 2; slot++) {
						int nextSlot = slot + 1;
						kart.sprite.setAlpha(
								kart.sprite.blendMode(), 51 + (slot << 1) * 153 / ((buffer << 1) - 1));
						kart.sprite.draw(
								MathUtil.graphics,
								kart.history[slot * 5 + 2],
								kart.history[slot * 5 + 3],
								(kart.history[slot * 5] >> 8) - anchorX,
								(kart.history[slot * 5 + 1] >> 8) - anchorY,
								kart.history[slot * 5 + 4], 0, 0);

						kart.sprite.setAlpha(
								kart.sprite.blendMode(),
								51 + ((slot << 1) + 1) * 153 / ((buffer << 1) - 1));
						kart.sprite.draw(
								MathUtil.graphics,
								kart.history[slot * 5 + 2],
								kart.history[slot * 5 + 3],
								((kart.history[slot * 5] + kart.history[nextSlot * 5]) / 2 >> 8)
										- anchorX,
								((kart.history[slot * 5 + 1] + kart.history[nextSlot * 5 + 1]) / 2 >> 8)
										- anchorY,
								kart.history[slot * 5 + 4], 0, 0);
					}
					kart.sprite.setAlpha(kart.sprite.blendMode(), 255);
				}
			}
			super.draw();
			if (this.vars[25] > 0) {
				World.spriteSets[40].draw(MathUtil.graphics, this.anim(),
						this.displayFrame(), (this.posX >> 8) - World.cameraX,
						(this.posY >> 8) - World.cameraY, this.flags,
						0, 0);
			}

			// While boosting with key mask 16416 held, sprite sets 2 and 3 are drawn over the kart
			// at alpha 179, except in animation 166.
			if (hasFlag(2) && isBoosting() && World.isKeyDown(16416, true) && anim() != 166) {
				PlayerKart boostingPlayer = GameObject.player;
				World.spriteSets[2].setAlpha(0, 179);
				World.spriteSets[2].setPalette(0);
				World.spriteSets[2].draw(MathUtil.graphics, boostingPlayer.anim(),
						World.frameCounter % boostingPlayer.sprite.animLength(boostingPlayer.anim()),
						(boostingPlayer.posX >> 8) - World.cameraX,
						(boostingPlayer.posY >> 8) - World.cameraY, boostingPlayer.flags, 0, 0);
				World.spriteSets[3].draw(MathUtil.graphics, boostingPlayer.anim(),
						World.frameCounter % boostingPlayer.sprite.animLength(boostingPlayer.anim()),
						(boostingPlayer.posX >> 8) - World.cameraX,
						(boostingPlayer.posY >> 8) - World.cameraY, boostingPlayer.flags, 0, 0);
			}

			// vars[24] == 1 adds a sprite set 29 overlay. Animation 81 uses the kart's displayed
			// frame instead of cycling.
			if (this.vars[24] == 1) {
				PlayerKart kart = GameObject.player;

				int finalFrame = World.frameCounter % World.spriteSets[29].animLength(kart.anim());

				if (kart.anim() == 81)
					finalFrame = kart.displayFrame();

				World.spriteSets[29].draw(MathUtil.graphics, kart.anim(), finalFrame,
						(kart.posX >> 8) - World.cameraX,
						(kart.posY >> 8) - World.cameraY, kart.flags, 0, 0);
			}
		}
	}

	public final void onTrigger(GameObject other, int triggerAction, int returnAnim) {
		switch (triggerAction) {
		case 1: {
			// Action 1 puts the kart on top of the other object in state 3. Type 47 gives an
			// absolute top, others a top relative to posY.
			GameObject.player.onLanded();
			this.attached = other;

			if (other.type == 47) {
				this.posY = other.bounds[1] - 256;
			} else {
				this.posY = other.posY + other.bounds[1] - 256;
			}

			if (this.state == 19) {
				this.setAnim(0, 0);
			}
			this.setState(3, 0);
			this.velY = 0;
			return;
		}
		case 4: {
			// Action 4 stores the animation to return to in stateFlags. updateTow reads it back
			// when the tow ends.
			this.setState(11, returnAnim);
			// Fills all history slots with the current pose, so the trail starts from a single
			// point.
			for (int slot = 0; slot < 3; slot++) {
				this.history[slot * 5] = this.posX;
				this.history[slot * 5 + 1] = this.posY;
				this.history[slot * 5 + 2] = this.anim();
				this.history[slot * 5 + 3] = this.frame();
				this.history[slot * 5 + 4] = this.flags;
			}

			boostActive = true;

			this.frameCount = 3;
			this.setAnim(233, 0);
			this.setSpeed(1, true);

			pendingTarget = other;
			break;
		}
		default:
			break;
		}
	}

	public static void setStage(int index, int offset) {
		stageIndex = index;
		// frameIndex -1 marks that the stage was set rather than reset.
		frameIndex = -1;
	}

	public static void resetStage() {
		stageIndex = 0;
		frameIndex = 0;
	}

	final void clampToArena() {
		// vars[19] == 1 keeps the position 20 px (4096 + 1024) inside the arena's side edges and
		// the bounds box inside its top and bottom.
		if (vars[19] == 1) {
			if (this.posX < World.arenaBounds[0] + (1 << 12) + (1 << 10)) {
				this.posX = World.arenaBounds[0] + (1 << 12) + (1 << 10);
			} else if (this.posX > World.arenaBounds[2] - (1 << 12) - (1 << 10)) {
				this.posX = World.arenaBounds[2] - (1 << 12) - (1 << 10);
			}

			if (this.posY + this.bounds[1] < World.arenaBounds[1]) {
				this.posY += World.arenaBounds[1] - (this.posY + this.bounds[1]);
			} else if (this.posY + this.bounds[3] > World.arenaBounds[3]) {
				this.posY -= this.posY + this.bounds[3] - World.arenaBounds[3];
			}

		}
		if (World.barrier != null) {
			if (World.barrier.state == 1) {
				World.barrier.restrain(this);
			}
		}
	}

	private void drainAir() {
		if (World.eventRunning) {
			return;
		}
		// No air is lost during events, or while the type-65539 boss is in state 12 or 35 and
		// above.
		if (GameObject.boss != null && GameObject.boss.type == 65539) {
			if (GameObject.boss.state >= 35 || GameObject.boss.state == 12) {
				return;
			}
		}
		this.vars[20] -= MathUtil.frameTime;

		// Running out of air sets the counter to 0 and kills the kart.
		if (this.vars[20] < 0) {
			this.vars[20] = 0;
			this.setAnim(80, 128);
			this.setState(20, 0);
			this.attached = null;
		}
	}

	private int launchMissile() {
		hitTarget = findNearestTarget(true, false);

		int heading = ((this.flags & 1) == 0) ? 0 : MathUtil.halfAngle;

		// A target within 60 px cancels the launch and returns -1. Otherwise the heading points at
		// the target instead of along the facing.
		if (hitTarget != null) {
			int dist = GameObject.distance(this.posX - hitTarget.posX,
					this.posY - hitTarget.posY);
			if (dist <= 15 << 10) {
				return -1;
			}

			heading = MathUtil.angle(hitTarget.posX - this.posX,
					this.posY - hitTarget.posY);
		}

		int currentMissileIdx = GameObject.projectile.vars[4];

		// Demo mode computes the heading but leaves the projectile alone.
		if (!World.demoMode) {
			if (currentMissileIdx > 6) {
				currentMissileIdx = 6;
			}

			GameObject.projectile.setAnim(0 + GameObject.angleToFrame(heading), 0);

			// Launch speed is 14336 plus 768 per charge point, with the charge capped at 6.
			// Example: 2 points give 15872, and the maximum is 18944.
			int launchSpeed = (14 << 10) + currentMissileIdx * (3 << 8);
			GameObject.projectile.flags &= 0xFFFFFFFE;
			GameObject.projectile.flags |= this.flags & 1;
			GameObject.projectile.velX = (launchSpeed
					* MathUtil.cos(heading) >> 8);
			GameObject.projectile.velY = (-launchSpeed
					* MathUtil.sin(heading) >> 8);

			GameObject.projectile.vars[3] = heading;
			GameObject.projectile.posX = this.posX;
			GameObject.projectile.posY = (this.posY + this.bounds[3]);
			GameObject.projectile.state = 1;

			GameObject.projectile.flags &= 0xFF7FFFFF;
			GameObject.projectile.flags |= 0x2000000;
			GameObject.projectile.updateBounds();
		}

		return heading;
	}

	private GameObject findNearestTarget(boolean searchAhead, boolean belowOnly) {
		GameObject closest = null;
		int bestDist = 40960;
		GameObject.results[0] = 40960;

		boolean searchRight = ((this.flags & 1) == 0);
		if (!searchAhead) {
			searchRight = !searchRight;
		}

		for (int i = 0; i < World.objectCount; i++) {
			GameObject obj;
			int candidateDist;
			// Candidates have typeFlags 0x40000. belowOnly requires them at least 2 px lower;
			// otherwise they may be at most 5 px lower. They must lie on the searched side and
			// within 160 px, and a strictly nearer one replaces the current choice.
			if (((obj = World.objects[i]).typeFlags & 262144) != 0
					&& (belowOnly ? obj.posY - this.posY >= 512 : obj.posY - this.posY <= 1280)
					&& (searchRight ? obj.posX >= this.posX : obj.posX <= this.posX)
					&& (candidateDist = GameObject.distance(this.posX - obj.posX,
							this.posY - obj.posY)) <= 40960
					&& (closest == null || closest != null && candidateDist < bestDist)) {
				bestDist = candidateDist;
				closest = obj;
				GameObject.results[0] = candidateDist;
			}
		}

		return closest;
	}

	private void updateRecovery(boolean firstUse) {
		// firstUse only clears the press tracking before a combo starts.
		if (firstUse) {
			lastShotMillis = 0;
			cooldownFlag = false;
			return;
		}

		if (World.isKeyDown(16416, false)) {
			// cooldownFlag marks two presses less than 6 frames apart. A press in the last 3
			// frames also counts as a combo input.
			cooldownFlag = World.frameCounter - lastShotMillis < 6;
			lastShotMillis = World.frameCounter;
		} else {
			if (World.anyKeyPressed(false)) {
				lastShotMillis = 0;
			}
			cooldownFlag = false;
		}

		boolean actionFinished = false;
		boolean comboPressed = cooldownFlag || World.frameCounter - lastShotMillis < 3;

		switch (anim()) {
		// Chain 226 → 227 → 228 or 229 (229 at random when a target is ahead), moving at 512 each
		// frame. Chain 230 → 231 → 232 zeroes the saved state so the ending returns to state 0.
		case 226: {
			setSpeed(8 << 6, true);
			this.vars[27] = 2;
			if (animFinished()) {
				if (comboPressed) {
					setAnim(227, 0);
				} else {
					actionFinished = true;
				}
			}
			break;
		}
		case 227: {
			setSpeed(8 << 6, true);
			this.vars[27] = 2;
			if (animFinished()) {
				if (comboPressed) {
					if (findNearestTarget(true, false) != null && MathUtil.random() % 2 == 0) {
						setAnim(229, 0);
					} else {
						setAnim(228, 0);
					}
				} else {
					actionFinished = true;
				}
			}
			break;
		}
		case 228:
		case 229: {
			setSpeed(8 << 6, true);
			this.vars[27] = 5;
			if (animFinished()) {
				actionFinished = true;
			}
			break;
		}
		case 230: {
			if (animFinished()) {
				this.prevState = 0;
				this.prevFlags = 0;
				if (comboPressed) {
					setAnim(231, 128);
				} else {
					actionFinished = true;
				}
			}
			break;
		}
		case 231: {
			if (animFinished()) {
				this.prevState = 0;
				this.prevFlags = 0;
				if (comboPressed) {
					setAnim(232, 128);
				} else {
					actionFinished = true;
				}
			}
			break;
		}
		case 232: {
			if (animFinished()) {
				this.prevState = 0;
				this.prevFlags = 0;
				actionFinished = true;
			}
			break;
		}
		default:
			break;
		}

		if (actionFinished) {
			lastShotMillis = 0;
			cooldownFlag = false;
		}

		if (actionFinished) {
			// Ending from a tow (saved state 11) returns to state 0, so the kart does not tow
			// again.
			if (this.prevState == 11) {
				this.prevState = 0;
				this.prevFlags = 0;
			}
			setState(prevState, prevFlags);
			this.setAnim(0, 0);
		}
	}

	private void updateTow() {
		switch (this.anim()) {
		case 233: {
			if (this.velX != 0) {
				this.posX += this.velX;
				this.posX -= this.velX;

				// Heads for the target's near edge at 5120 per frame. On arrival the kart's own
				// edge is placed against it and velX is cleared. On the next frame the stored
				// animation resumes in state 10 and the trail starts fading.
				int rampTargetX = pendingTarget.posX;

				if (this.velX > 0) {
					rampTargetX += pendingTarget.bounds[0];
				} else {
					rampTargetX += pendingTarget.bounds[2];
				}

				if (moveToward(rampTargetX, this.posY, 5 << 10)) {
					this.posX = rampTargetX;

					if (this.velX > 0) {
						this.posX -= this.bounds[2];
					} else {
						this.posX -= this.bounds[0];
					}

					pendingTarget = null;
					this.velX = 0;
				}
			} else {
				this.setAnim(this.stateFlags, 128);

				this.setState(10, 1);
				setBoostState(true);
			}
			break;
		}
		default:
			break;
		}
	}
}
