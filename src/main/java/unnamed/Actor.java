/*
 * A game object whose behaviour is chosen by its power-of-two kind and by the bits in flags. Each
 * tick, advance first saves the previous position, state and facing, then moves the object: by
 * keys for kind 1, along waypoints, by homing, or by turning a beam. onContact and steer record
 * collisions as bits in pending. update then reads pending, prevPosX, prevPosY and prevState,
 * turns them and elapsed time into state changes, frames, spawned or removed actors and calls into
 * LevelScene, marks old and new rectangles with Display.markDirty, and clears pending. draw paints
 * the result; speeds are 1/4096 pixel per second, with sub-pixel remainders kept in fracX and
 * fracY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class Actor {

	/**
	 * update and advance do nothing for an actor without this bit; kill, finished switches and
	 * expired particles clear it, and switch resets or linked revivals set it again.
	 */
	static final int ALIVE      = 0x0002;
	/**
	 * Cleared by kill and by pressed switches, and set again when a switch ring is reset or a
	 * linked actor is revived.
	 */
	static final int COLLIDABLE = 0x0004;
	/**
	 * update sets this once the actor's rectangle overlaps the view and has been marked dirty, and
	 * clears it off-screen so the actor repaints on return. For kind 128, update leaves it alone,
	 * so there it means the switch is not yet pressed.
	 */
	static final int DRAWN      = 0x0008;
	// Facing / moving left
	static final int HFLIP      = 0x0010;
	// Moving down
	private static final int VFLIP      = 0x0020;
	// HFLIP as it was at the start of the tick
	static final int PREV_HFLIP = 0x0040;
	// Blinking for the player, looping path for path followers, fading for particles
	static final int BLINK      = 0x0080;
	// Animation or path runs backwards
	private static final int REVERSE    = 0x0100;

	// First frame of each player state; the next entry ends the range
	public static final int[] frameStarts = {0, 3, 11, 13, 15, 16, 20, 23};

	// Object type (a power of two)
	public int kind;

	/**
	 * Taken from the first image by setImages. The player switches height between 40 and 24 on
	 * entering or leaving state 3, and kind 4096 takes its size from params[12] and params[13].
	 */
	public int width;
	public int height;

	// Velocity (fixed 20.12)
	public int speedX;
	/**
	 * Both speeds are magnitudes: HFLIP gives left and VFLIP gives down, and the move code flips a
	 * bit rather than let a speed go negative. Example: 1228800 >> 12 is 300 pixels per second.
	 */
	public int speedY;

	// Fractional accumulators
	public int fracX;
	/**
	 * Sub-pixel remainders below 4096, carried between ticks. For kind 4096, fracX instead holds
	 * the beam angle in degrees, also scaled by 4096.
	 */
	public int fracY;

	public int flags;
	/**
	 * Meaning depends on kind. For kind 1 it must stay between 0 and 6, because update reads
	 * frameStarts[state + 1].
	 */
	public int state;
	/**
	 * Index into images for most kinds. Kind 64 uses it as its drawn height in pixels, and kind
	 * 4096 as a colour phase from 0 to 999.
	 */
	public int frame;
	/**
	 * Time in ms at which the current state or wait began; switches and spawners treat 0 as not
	 * started.
	 */
	public int stamp;
	public int posX;
	public int posY;
	/**
	 * Time the frame last changed; animation steps count whole periods from here, so the repaint
	 * step in update resets it on each frame change.
	 */
	public int lastTick;
	/**
	 * Contact bits written by onContact and steer during the tick and cleared at the end of
	 * update, so each contact is acted on in one update only.
	 */
	public int pending;
	/**
	 * Position and, below, state saved by advance at the start of the tick; update compares
	 * against them to find the old rectangle and to detect state changes.
	 */
	public int prevPosX;
	public int prevPosY;
	public int prevState;
	/**
	 * Meaning depends on kind: the toucher or target, a beam's victim, or the previous member of a
	 * ring of switches or particles that update walks until it comes back to this actor.
	 */
	public Actor owner;
	public Actor next;
	/**
	 * Per-kind integer slots read by index; sizes differ, e.g. the kind 4 spawned by kind 8 gets
	 * ten and a particle four.
	 */
	public int[] params;

	/**
	 * Current waypoint. The player reuses it as the time it was last hurt, and a particle in phase
	 * above 0 as its X relative to the view.
	 */
	public int pathIndex;
	/**
	 * Waypoint being left. -1 makes advance start the leg from params[0], params[1] and use
	 * params[6] as the leg time.
	 */
	public int prevPathIndex;
	public int[] pathX;
	public int[] pathY;
	/**
	 * Leg time in ms from each waypoint, not a speed; pathDelays holds the wait in ms at each
	 * waypoint.
	 */
	public int[] pathSpeeds;
	public int[] pathDelays;

	/**
	 * When set, draw uses this single image and ignores images.
	 */
	private Image image;
	private Image[] images;

	/**
	 * Sine of each whole degree from 0 to 359, scaled by 4096; the code reads a cosine at index
	 * (angle + 90) % 360.
	 */
	public static final int[] sinTable = {0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129,
			1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290,
			2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
			3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848,
			3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093,
			4095, 4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991, 3974, 3956, 3937,
			3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547, 3510, 3473, 3435, 3395,
			3355, 3313, 3271, 3227, 3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 2632, 2577, 2521,
			2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467, 1400,
			1333, 1265, 1197, 1129, 1060, 990, 921, 851, 781, 711, 640, 570, 499, 428, 356, 285, 214, 142, 71, 0, -71,
			-142, -214, -285, -356, -428, -499, -570, -640, -711, -781, -851, -921, -990, -1060, -1129, -1197, -1265,
			-1333, -1400, -1467, -1534, -1600, -1665, -1731, -1795, -1859, -1922, -1985, -2048, -2109, -2170, -2230,
			-2290, -2349, -2407, -2465, -2521, -2577, -2632, -2687, -2740, -2793, -2845, -2896, -2946, -2995, -3043,
			-3091, -3137, -3183, -3227, -3271, -3313, -3355, -3395, -3435, -3473, -3510, -3547, -3582, -3616, -3649,
			-3681, -3712, -3741, -3770, -3797, -3823, -3848, -3872, -3895, -3917, -3937, -3956, -3974, -3991, -4006,
			-4020, -4033, -4045, -4056, -4065, -4073, -4080, -4086, -4090, -4093, -4095, -4096, -4095, -4093, -4090,
			-4086, -4080, -4073, -4065, -4056, -4045, -4033, -4020, -4006, -3991, -3974, -3956, -3937, -3917, -3895,
			-3872, -3848, -3823, -3797, -3770, -3741, -3712, -3681, -3649, -3616, -3582, -3547, -3510, -3473, -3435,
			-3395, -3355, -3313, -3271, -3227, -3183, -3137, -3091, -3043, -2995, -2946, -2896, -2845, -2793, -2740,
			-2687, -2632, -2577, -2521, -2465, -2407, -2349, -2290, -2230, -2170, -2109, -2048, -1985, -1922, -1859,
			-1795, -1731, -1665, -1600, -1534, -1467, -1400, -1333, -1265, -1197, -1129, -1060, -990, -921, -851, -781,
			-711, -640, -570, -499, -428, -356, -285, -214, -142, -71};

	/**
	 * A new actor starts alive, collidable and drawn; callers clear bits afterwards where needed,
	 * as kill does for its explosion.
	 */
	public Actor(int kind) {
		this.kind = kind;
		flags |= ALIVE;
		flags |= COLLIDABLE;
		flags |= DRAWN;
	}

	/**
	 * A null array drops both images. A one-element array sets the single image and its size. A
	 * longer array sets the frame list, and takes the size from its first frame only while no
	 * single image is set.
	 */
	public final void setImages(Image[] frames) {
		if (frames == null) {
			image = null;
			images = null;
			return;
		}
		if (frames.length == 1) {
			image = frames[0];
			width = frames[0].getWidth();
			height = frames[0].getHeight();
			return;
		}
		images = frames;
		if (image == null) {
			width = frames[0].getWidth();
			height = frames[0].getHeight();
		}
	}

	public final void draw(Graphics g, int clipX, int clipY, int clipW, int clipH) {
		// Draws a column of images[0] tiles 24 pixels apart from params[0], params[1], covering
		// frame pixels of height. Example: frame 60 gives two full tiles and a third cut to 12
		// pixels.
		if (kind == 64) {
			int x = params[0];
			int y = params[1];
			for (int i = 0; i < frame; i += 24) {
				if (frame - i < 24) {
					// clipRect only narrows the current clip, so the clip is saved and restored;
					// otherwise everything drawn after this actor would be cut too.
					int originalClipX = g.getClipX();
					int originalClipY = g.getClipY();
					int originalClipWidth = g.getClipWidth();
					int originalClipHeight = g.getClipHeight();
					g.clipRect(x, y, 24, frame - i);
					g.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
					g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
				} else {
					g.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
				}
				y += 24;
			}
			// While params[5] is 0, images[1 + params[4]] is drawn at params[3], params[1].
			if (params[5] == 0) {
				g.drawImage(images[1 + params[4]], params[3], params[1], Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		// A line from params[0], params[1] to params[2], params[3]; advance recomputes the end
		// point every tick.
		if (kind == 4096) {
			switch (state) {
			case 4: {
				// dx and dy are the signs of the line's direction. They choose the extra lines
				// that thicken it: a vertical line gets copies one pixel left and right, a
				// horizontal one gets copies above and below, and a diagonal one gets four copies
				// shifted one pixel inward.
				int dx = params[2] < params[0] ? -1 : params[2] > params[0] ? 1 : 0;
				int dy = params[3] < params[1] ? -1 : params[3] > params[1] ? 1 : 0;
				g.setColor(0xff0000);
				g.drawLine(params[0], params[1], params[2], params[3]);
				if (dx == 0) {
					g.drawLine(params[0] - 1, params[1], params[2] - 1, params[3]);
					g.drawLine(params[0] + 1, params[1], params[2] + 1, params[3]);
				} else if (dy == 0) {
					g.drawLine(params[0], params[1] - 1, params[2], params[3] - 1);
					g.drawLine(params[0], params[1] + 1, params[2], params[3] + 1);
				} else {
					g.drawLine(params[0] + dx, params[1], params[2] - dx, params[3]);
					g.drawLine(params[0] + dx, params[1], params[2], params[3] - dy);
					g.drawLine(params[0], params[1] + dy, params[2] - dx, params[3]);
					g.drawLine(params[0], params[1] + dy, params[2], params[3] - dy);
				}
				break;
			}
			case 3: {
				// frame is the time since contact began, from 0 to about 1000. Red and green rise
				// to 255 while blue falls from 255, so the line turns from blue to yellow over one
				// second.
				int level = 255 * frame / 1000;
				g.setColor(level << 16 | level << 8 | 255 * (1000 - frame) / 1000);
				g.drawLine(params[0], params[1], params[2], params[3]);
				break;
			}
			// frame is now % 1000. Over 500 ms, red and blue rise from 0 to 200 and green from 100
			// to 255, then fall back. At frame 250 the colour is 100, 177, 100.
			default: {
				int color;
				if (frame < 500) {
					int redBlue = 200 * frame / 500;
					color = redBlue << 16 | 100 + 155 * frame / 500 << 8 | redBlue;
				} else {
					int redBlue = 200 * (1000 - frame) / 500;
					color = redBlue << 16 | 100 + 155 * (1000 - frame) / 500 << 8 | redBlue;
				}
				g.setColor(color);
				g.drawLine(params[0], params[1], params[2], params[3]);
				break;
			}
			}
			return;
		}
		if (image != null) {
			int x = posX;
			int y = posY;
			int drawW = width;
			int drawH = height;
			// Kind 8 is drawn as a 61 by 61 region shifted 9 pixels up and left, and the repaint
			// step in update marks the same enlarged rectangle.
			if (kind == 8) {
				x -= 9;
				y -= 9;
				drawW = 61;
				drawH = 61;
			}
			// Only kinds 4 and 2048 mirror when facing left here.
			int transform = 0;
			if ((flags & HFLIP) != 0) {
				switch (kind) {
				case 4:
				case 2048:
					transform = Sprite.TRANS_MIRROR;
					break;
				default:
					break;
				}
			}
			g.drawRegion(image, 0, 0, drawW, drawH, transform, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (images != null) {
			int index = this.frame;
			int x = posX;
			int y = posY;
			// The player's 34 by 40 frames sit 11 pixels left of posX and, while crouched, 16
			// pixels higher, because crouching moves posY down 16 and cuts height to 24. A player
			// with BLINK set is skipped this tick.
			if (kind == 1) {
				x -= 11;
				if (state == 3) {
					y -= 16;
				}
				if ((flags & BLINK) != 0) {
					return;
				}
			}
			// A nonzero params[9], set by update as a flash, shows the frame two places further
			// on.
			if (kind == 4 && params[9] != 0) {
				index += 2;
			}
			int transform = 0;
			int drawW = width;
			int drawH = height;
			if (kind == 1) {
				drawW = 34;
				drawH = 40;
			}
			if ((flags & HFLIP) != 0) {
				switch (kind) {
				case 1:
				case 4:
				case 2048:
					transform = Sprite.TRANS_MIRROR;
					break;
				default:
					break;
				}
			}
			g.drawRegion(images[index], 0, 0, drawW, drawH, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Resolves one tick at time now (ms), dt ms after the last one, with the view rectangle given
	 * by the clip arguments. Returns 1 if any rectangle was marked dirty and 0 otherwise. Kind 1,
	 * the group of kinds 4, 2 and 8, and each other kind have their own branch; all except kind
	 * 8192 end in the shared repaint step.
	 */
	public final int update(int now, int dt, int clipX, int clipY, int clipW, int clipH) {
		int result = 0;
		// A dead actor returns without touching anything, pending included.
		if ((flags & ALIVE) == 0) {
			return 0;
		}
		// Lets the repaint step see whether the frame changed; kind 1024 sets it to -1 on its
		// first update to force a paint.
		int oldFrame = this.frame;
		int frameCount = images == null ? 1 : images.length;
		if (kind == 1) {
			// Checked only at zero vertical speed. Contact bits 4 or 8 while moving up end a jump
			// (state 5 becomes 6) and set VFLIP. Bits 1 or 2 while moving down end state 6 or 4:
			// the player goes to state 2 if still moving sideways, otherwise to state 0.
			if (speedY == 0) {
				if ((flags & VFLIP) == 0 && (pending & 0xc) > 0) {
					if (state == 5) {
						state = 6;
					}
					flags |= VFLIP;
				} else if ((flags & VFLIP) != 0 && (pending & 3) > 0 && (state == 6 || state == 4)) {
					if (speedX != 0) {
						state = 2;
					} else {
						state = 0;
					}
				}
			}
			// With no contact at all this tick, a player that moved down goes to state 6. When
			// speedY is above 1228800, as after steer or a platform set 1228801, speedX is cut to
			// two thirds and copied to speedY. The drop is then redone with a step of at least 2
			// pixels and at most the distance actually fallen.
			if (pending == 0) {
				if (posY > prevPosY && (speedY <= 1228800 || posY - prevPosY > 2)) {
					if (speedY > 1228800) {
						speedX = speedX * 2 / 3;
						speedY = speedX;
						int step;
						if ((step = speedY * dt / 1000 >> 12) < 2) {
							step = 2;
						}
						if (step > posY - prevPosY) {
							step = posY - prevPosY;
						}
						posY = prevPosY + step;
					}
					if (state != 4 && state != 6) {
						state = 6;
					}
				}
				// State 4 needs contact on every tick; without it the player drops into state 6.
				if (state == 4) {
					state = 6;
				}
			}
			// With no horizontal speed, states 1 and 2 end in state 0. In state 5 or 6 with some
			// vertical speed, contact with both bits 1 and 4, or both 2 and 8, starts state 4: the
			// player flips facing, stops vertically, sets VFLIP and stamps the start time.
			if (speedX == 0) {
				if (state != 2 && state != 1) {
					if (((pending & 5) == 5 || (pending & 0xa) == 10) && (state == 6 || state == 5) && speedY > 0) {
						state = 4;
						flags ^= HFLIP;
						speedY = 0;
						flags |= VFLIP;
						stamp = now;
					}
				} else {
					state = 0;
				}
			}
			// Entering state 3 keeps the feet in place: posY moves down 16 while height goes from
			// 40 to 24. To stand up, the spots 17 pixels above the crouched top at both corners
			// must be free of tile bits 4 and 8; otherwise the player stays in state 3.
			if (prevState != 3 && state == 3) {
				posY += 16;
				height = 24;
			} else if (prevState == 3 && state != 3) {
				int above = LevelScene.getTileFlags(posX, posY - 16 - 1) | LevelScene.getTileFlags(posX + width - 1, posY - 16 - 1);
				if ((above & 0xc) == 0) {
					posY -= 16;
					height = 40;
				} else {
					state = 3;
				}
			}
			// The frame advances only when state and facing are unchanged since advance; any
			// change restarts at the first frame of the new state.
			if (prevState == state && ((flags & PREV_HFLIP) != 0) == ((flags & HFLIP) != 0)) {
				switch (state) {
				case 1:
					// The frame period shrinks with speed: 200 ms when still, and 200 - 100 = 100
					// ms at full speed, where speedX >> 12 is 187.
					frame += (now - lastTick) / (200 - 200 * (speedX >> 12) / 187 / 2);
					break;
				case 2:
					// Below 204800 (50 px/s), state 2 holds frame 12, the second of its two
					// frames.
					if (speedX < 204800) {
						frame = frameStarts[state] + 1;
					}
					break;
				case 3:
					frame++;
					break;
				default:
					if ((flags & REVERSE) != 0) {
						frame -= (now - lastTick) / 200;
						break;
					}
					frame += (now - lastTick) / 200;
					break;
				}
				// Keeps frame inside [first, end). One-frame ranges are pinned. States 0 and 6
				// bounce: in state 0 (frames 0 to 2), frame 3 reflects to 3 - 2 - 0 = 1 with
				// REVERSE set, and frame -1 in reverse becomes 1. State 3 stops on its last frame.
				// Other states wrap, so state 1 (frames 3 to 10) at 12 becomes 4.
				int first = frameStarts[state];
				int end;
				if ((end = frameStarts[state + 1]) - first == 1) {
					frame = first;
				} else if (frame >= end) {
					if (state != 0 && state != 6) {
						if (state == 3) {
							frame = end - 1;
						} else {
							frame = first + (frame - end) % (end - first);
						}
					} else {
						flags |= REVERSE;
						frame = end - 2 - (frame - end) % (end - first - 1);
						// State 6 skips its first frame when bouncing: a reflection landing there
						// moves on by one, and reaching it in reverse jumps two ahead.
						if (state == 6 && frame == first) {
							frame++;
						}
					}
				} else if ((flags & REVERSE) != 0) {
					if (state == 6 && frame == first) {
						flags &= ~REVERSE;
						frame += 2;
					} else if (frame < first) {
						flags &= ~REVERSE;
						frame = first + (first - frame) % (end - first);
					}
				}
			} else {
				frame = frameStarts[state];
				flags &= ~REVERSE;
			}
			// pathIndex holds the time the player was last hurt
			boolean wasBlinking = (flags & BLINK) != 0;
			flags &= ~BLINK;
			// Blink for 3 s after being hurt, toggling every 200 ms. A change in visibility clears
			// DRAWN so the next pass repaints the area.
			if (now - pathIndex < 3000 && (now - pathIndex) / 200 % 2 == 0) {
				flags |= BLINK;
			}
			if (wasBlinking != ((flags & BLINK) != 0)) {
				flags &= ~DRAWN;
			}
		} else if (kind != 4 && kind != 2 && kind != 8) {
			// Kind 2048 rides its owner, 3 pixels below the owner's top and overlapping it by 2
			// pixels on the side the owner faces.
			if (kind == 2048) {
				posX = owner.posX;
				posY = owner.posY + 3;
				if ((owner.flags & HFLIP) != 0) {
					posX -= width - 2;
					flags |= HFLIP;
				} else {
					posX += owner.width - 2;
					flags &= ~HFLIP;
				}
				// When touched while the owner is in state 0 or 1, it vanishes and puts the owner
				// into state 2, storing the owner's facing in params[2]. The owner's params[8]
				// then acts: 0 makes next, the player onContact stored there, the owner's new
				// owner; 1 uses that player's owner instead; 2 moves the owner to state 3 with
				// params[0] set to its X.
				if (pending != 0 && owner.state <= 1) {
					flags &= ~ALIVE;
					flags &= ~DRAWN;
					owner.state = 2;
					owner.params[2] = (owner.flags & HFLIP) != 0 ? 1 : 0;
					owner.stamp = now;
					switch (owner.params[8]) {
					case 0:
						owner.owner = next;
						break;
					case 1:
						owner.owner = next.owner;
						break;
					case 2:
						owner.state = 3;
						owner.params[0] = owner.posX;
						break;
					default:
						break;
					}
				}
			} else if (kind == 16) {
				if (pending != 0) {
					kill();
				}
			} else if (kind == 4096) {
				// Colour phase for the pulsing case in draw.
				frame = now % 1000;
				// State 4 lasts 1 s and then becomes state 1.
				if (state == 4) {
					if (now - stamp > 1000) {
						state = 1;
						stamp = now;
					}
				} else if (pending != 0) {
					// With params[8] equal to 2, contact must last. The first tick of contact
					// enters state 3, and more than 1000 ms of it hurts the player and starts
					// state 4. A tick without contact sends state 3 back to state 1 in the branch
					// below.
					if (params[8] == 2) {
						if (state != 3) {
							state = 3;
							stamp = now;
						}
						frame = now - stamp;
						if (now - stamp > 1000) {
							state = 4;
							stamp = now;
							LevelScene.hurtPlayer();
						}
					} else {
						// Otherwise contact moves state 0 to state 2 and fires while params[9],
						// the count of shots, is below params[10]. Mode 1 also waits more than 800
						// ms between shots. The shot's kind is 32768 << params[8], so 32768 for
						// mode 0 and 65536 for mode 1.
						if (state == 0) {
							state = 2;
							stamp = now;
						}
						if (params[9] < params[10] && (params[8] != 1 || now - stamp > 800)) {
							params[9]++;
							Actor shot = new Actor(32768 << params[8]);
							shot.setImages(LevelScene.spriteImages[15 + params[8]]);
							shot.owner = owner;
							shot.next = next;
							int originX = params[0];
							int originY = params[1];
							// The shot starts centred on params[0], params[1] and heads for the
							// owner's centre at 307200 (75 px/s), split by axis. For dx 30 and dy
							// 40 the distance is about 50, giving speedX 184320 and speedY 245760.
							// dx*dx + dy*dy must stay below 2^19 for the shift by 12 to fit in an
							// int.
							shot.posX = originX - (shot.width >> 1);
							shot.posY = originY - (shot.height >> 1);
							int dx = owner.posX + (owner.width >> 1) - originX;
							int dy = owner.posY + (owner.height >> 1) - originY;
							if (dx < 0) {
								shot.flags |= HFLIP;
								dx = -dx;
							}
							if (dy < 0) {
								dy = -dy;
							} else {
								shot.flags |= VFLIP;
							}
							int dist = sqrt(dx * dx + dy * dy << 12) >> 12;
							shot.speedX = 307200 * dx / dist;
							shot.speedY = 307200 * dy / dist;
							shot.stamp = now;
							stamp = now;
							LevelScene.addSprite(shot, 0);
						}
					}
				} else if (state != 1 && state != 2) {
					if (state == 3) {
						state = 1;
						stamp = now;
					}
				} else if (now - stamp > 3000) {
					state = 0;
					stamp = now;
					speedX = params[11];
				}
				switch (state) {
				case 1:
					LevelScene.raiseLifeIconStyle(1);
					break;
				case 2:
					LevelScene.raiseLifeIconStyle(2);
					break;
				default:
					break;
				}
			} else if (kind == 32) {
				// Kind 32 shows frame 1 only on ticks with contact, and vibrates on those ticks.
				frame = 0;
				if (pending != 0) {
					frame = 1;
					Messenger.vibrate(200);
				}
			} else if (kind == 64) {
				// While the actor stored as owner by onContact still overlaps, frame (the drawn
				// height) shrinks at 96 px/s and stops at 0; with dt 50 that is 4 pixels a tick.
				// Once they no longer overlap, the link is dropped and frame returns to params[2].
				if (owner != null) {
					if (owner.posX < posX + width && owner.posX + owner.width >= posX
							&& owner.posY < posY + height && owner.posY + owner.height >= posY) {
						frame -= dt * 96 / 1000;
						if (frame < 0) {
							frame = 0;
						}
					} else {
						owner = null;
						frame = params[2];
					}
				}
			} else if (kind != 32768 && kind != 65536) {
				// Kind 8192 leaves before the repaint step and keeps its pending bits.
				if (kind == 8192) {
					return 0;
				}
				// A switch whose mode is params[6]. Mode 0 triggers alone. Modes 1 and 4 need
				// every member of their group pressed. Mode 2 counts presses within params[5] ms
				// of the first press in the ring. Mode 3 needs contact for params[5] ms. A trigger
				// hides the switch, chainDone also retires the ring, and reset restores it.
				if (kind == 128) {
					boolean triggered = false;
					boolean chainDone = false;
					boolean reset = false;
					int mode = params[6];
					if (pending != 0) {
						if (mode == 0) {
							triggered = true;
						} else if (mode == 1 || mode == 4) {
							Actor link;
							// Walk back along owner links to the switch whose params[7] is 0, the
							// start of the group. Then check the next params[7] members. Any still
							// DRAWN (not pressed) means the group is incomplete and the presses
							// are undone.
							for (link = this; link.params[7] != 0; link = link.owner) {}
							triggered = true;
							for (int remaining = params[7] - 1; remaining >= 0; remaining--) {
								if ((link.flags & DRAWN) != 0) {
									triggered = false;
									reset = true;
									break;
								}
								link = link.owner;
							}
							// The first completion in mode 4 stamps this switch and every other
							// ring member with one time, which the frame choice below uses.
							if (triggered && mode == 4 && stamp == 0) {
								stamp = now;
								stamp = now;
								if (owner != null) {
									for (link = owner; link != this; link = link.owner) {
										link.stamp = now;
									}
								}
							}
							if (link.params[7] > link.owner.params[7]) {
								chainDone = true;
							}
						} else if (mode == 2) {
							// The first press stamps every switch in the ring. Presses within
							// params[5] ms count, and the ring is done once no other member is
							// still DRAWN; a press after that window resets the ring.
							if (stamp == 0) {
								triggered = true;
								stamp = now;
								if (owner != null) {
									for (Actor link = owner; link != this; link = link.owner) {
										link.stamp = now;
									}
								}
							} else if (now - stamp <= params[5]) {
								triggered = true;
								chainDone = true;
								if (owner != null) {
									for (Actor link = owner; link != this; link = link.owner) {
										if ((link.flags & DRAWN) != 0) {
											chainDone = false;
											break;
										}
									}
								}
							} else {
								reset = true;
							}
						} else if (mode == 3) {
							if (stamp == 0) {
								stamp = now;
							} else if (now - stamp >= params[5]) {
								triggered = true;
								chainDone = true;
							}
						}
					} else if (mode != 2 && mode != 4) {
						if (mode == 3 && stamp != 0) {
							reset = true;
						}
					} else if (stamp != 0 && now - stamp > params[5]) {
						reset = true;
					}
					if (triggered) {
						// In phase 0 a press adds to LevelScene.collected, and reset subtracts it
						// again.
						if (LevelScene.phase == 0) {
							LevelScene.collected++;
						}
						flags &= ~DRAWN;
						flags &= ~COLLIDABLE;
						if (mode == 0) {
							flags &= ~ALIVE;
						} else if (chainDone) {
							flags &= ~ALIVE;
							for (Actor link = owner; link != null && link != this; link = link.owner) {
								link.flags &= ~ALIVE;
							}
						}
						// params[0] to params[3] are the row, column, width and height in tiles of
						// the area this switch opens. In phase 0 or below with nothing in next,
						// the tiles are cleared at once. Otherwise particles fly to the area's
						// centre, or to next's centre, and a particle clears the tiles on arrival.
						int tileRow = params[0];
						int tileCol = params[1];
						int tileCols = params[2];
						int tileRows = params[3];
						if (LevelScene.phase <= 0 && next == null) {
							LevelScene.clearTiles(tileRow, tileCol, tileCols, tileRows);
						} else {
							int targetX = tileCol * 24 + (tileCols * 24 >> 1);
							int targetY = tileRow * 24 + (tileRows * 24 >> 1);
							int size = Math.max(tileCols * 24, tileRows * 24);
							if (next != null) {
								targetX = next.posX + (next.width >> 1);
								targetY = next.posY + (next.height >> 1);
								size = Math.max(next.width, next.height);
							}
							// In phase above 0, the target is shifted by the HUD offset and
							// particles track positions relative to the view.
							if (LevelScene.phase > 0) {
								targetX += LevelScene.hudX;
								targetY += LevelScene.hudY;
							}
							Actor first = null;
							Actor prev = null;
							int startX = posX + (width >> 1) - (LevelScene.particleWidth >> 1);
							int startY = posY + (height >> 1) - (LevelScene.particleHeight >> 1);
							// 4 to 8 particles, spread evenly around a random starting angle.
							int count = 4 + Math.abs(LevelScene.random.nextInt()) % 5;
							int angle = Math.abs(LevelScene.random.nextInt()) % 360;
							// Burst of particles that fly to the target and then on
							for (int n = 0; n < count; n++) {
								Actor particle = new Actor(16384);
								if (next != null) {
									particle.setImages(LevelScene.particleImages[5]);
								} else {
									particle.setImages(LevelScene.particleImages[mode]);
								}
								particle.owner = this;
								particle.next = prev;
								int[] target = new int[4];
								target[0] = targetX;
								target[1] = targetY;
								switch (mode) {
								case 0:
								case 2:
									target[3] = angle;
									// target[2] is the particle's life after arrival in ms: half
									// the target size at 150 px/s, so a 48 pixel target gives 24 *
									// 1000 / 150 = 160 ms, doubled in modes 1 and 3. target[3] is
									// the angle it then flies at; mode 4 picks a random angle for
									// each particle.
									target[2] = (size >> 1) * 1000 / 150;
									break;
								case 1:
								case 3:
									target[3] = angle;
									target[2] = 2 * (size >> 1) * 1000 / 150;
									break;
								case 4:
									target[3] = Math.abs(LevelScene.random.nextInt()) % 360;
									target[2] = (size >> 1) * 1000 / 150;
									break;
								default:
									break;
								}
								particle.params = target;
								// Each particle starts 10 pixels from the switch's centre along
								// its angle, with cosine read at angle + 90.
								particle.prevPosX = particle.posX = startX + (10 * sinTable[(angle + 90) % 360] >> 12);
								particle.prevPosY = particle.posY = startY + (10 * sinTable[angle] >> 12);
								int dx = targetX - particle.posX;
								int dy = targetY - particle.posY;
								if (LevelScene.phase > 0) {
									dx += clipX;
									dy += clipY;
									particle.pathIndex = particle.posX - clipX;
									particle.prevPathIndex = particle.posY - clipY;
								}
								int distSq;
								// The squared distance is halved until shifting it left by 12 no
								// longer turns it negative, before it goes to sqrt.
								for (distSq = dx * dx + dy * dy; distSq << 12 < 0; distSq >>= 1) {}
								int dist;
								if ((dist = sqrt(distSq << 12) >> 12) > 0) {
									particle.flags &= ~HFLIP;
									if (dx < 0) {
										particle.flags |= HFLIP;
										dx = -dx;
									}
									// 819200 (200 px/s) toward the target, split by axis, with
									// direction in HFLIP and VFLIP; at zero distance the particle
									// gets no speed.
									particle.speedX = 819200 * dx / dist;
									particle.flags |= VFLIP;
									if (dy < 0) {
										particle.flags &= ~VFLIP;
										dy = -dy;
									}
									particle.speedY = 819200 * dy / dist;
								}
								// Each particle starts 0 to 99 ms late; advance holds it still and
								// update holds its animation until now reaches stamp.
								particle.stamp = now + Math.abs(LevelScene.random.nextInt()) % 100;
								LevelScene.addSprite(particle, 0);
								angle = (angle + 360 / count) % 360;
								prev = particle;
								if (first == null) {
									first = particle;
								}
							}
							// Closes the particles into a ring through next, from the first to the
							// last, so a dying particle can check its siblings.
							first.next = prev;
						}
						// Each actor chained through next is revived, updated at once and
						// unlinked. A revived kind 64 gets params[5] = 0 and width 48. When
						// params[4] is 0 it also moves so its right edge sits at its old posX plus
						// the image width.
						Actor linked = next;
						next = null;
						Actor following;
						for (; linked != null; linked = following) {
							linked.flags |= ALIVE;
							linked.flags |= COLLIDABLE;
							if (linked.kind == 64) {
								linked.params[5] = 0;
								linked.width = 48;
								if (linked.params[4] == 0) {
									linked.prevPosX = linked.posX = linked.posX + linked.images[0].getWidth() - 48;
								}
							}
							linked.update(now, dt, clipX, clipY, clipW, clipH);
							following = linked.next;
							linked.next = null;
						}
						// Modes 1 to 4 map to sounds[mode - 1]; mode 0 never sets chainDone.
						if (chainDone) {
							int[] sounds = {131073, 131082, 131083, 131084};
							Messenger.playSound(sounds[mode - 1]);
						}
					}
					// Walks the owner ring from this switch. For each pressed member it undoes the
					// count in collected or pendingCount, then shows the member, clears its timer
					// and contact and updates it at once. The sound and vibration play only if
					// some member had been pressed.
					if (reset) {
						Actor link = this;
						boolean undone = false;
						do {
							if ((link.flags & DRAWN) == 0) {
								if (LevelScene.phase > 0) {
									LevelScene.pendingCount++;
								} else {
									LevelScene.collected--;
								}
								undone = true;
							}
							link.flags |= DRAWN;
							link.flags |= COLLIDABLE;
							link.pending = 0;
							link.stamp = 0;
							link.update(now, dt, clipX, clipY, clipW, clipH);
						} while ((link = link.owner) != null && link != this);
						if (undone) {
							Messenger.playSound(131081);
							Messenger.vibrate(200);
						}
					}
					// A switch still showing picks its frame. Mode 1 cycles every 200 ms once its
					// group is complete and is 0 otherwise. Mode 4 cycles frames 5 to 9 when
					// complete and 0 to 4 while its timer runs. Modes 2 and 3 cycle while their
					// timer runs.
					if ((flags & DRAWN) != 0) {
						switch (mode) {
						case 1:
						case 4: {
							Actor link;
							for (link = this; link.params[7] != 0; link = link.owner) {}
							boolean complete = true;
							for (int remaining = params[7] - 1; remaining >= 0; remaining--) {
								if ((link.flags & DRAWN) != 0) {
									complete = false;
									break;
								}
								link = link.owner;
							}
							if (mode == 1) {
								if (complete) {
									frame = (frame + (now - lastTick) / 200) % frameCount;
									break;
								}
								frame = 0;
								break;
							}
							if (complete) {
								frame = 5 + (now - stamp) / 200 % 5;
								break;
							}
							if (stamp != 0) {
								frame = (now - stamp) / 200 % 5;
								break;
							}
							frame = 0;
							break;
						}
						case 2:
						case 3:
							if (stamp != 0) {
								frame = (now - stamp) / 200 % frameCount;
								break;
							}
							frame = 0;
							break;
						default:
							break;
						}
					}
				} else if (kind != 256 && kind != 512) {
					// Kind 1024 plays its frames once at 150 ms each and removes itself. Its first
					// update only sets oldFrame to -1, so the repaint step starts lastTick and
					// draws it.
					if (kind == 1024) {
						if (lastTick > 0) {
							frame += (now - lastTick) / 150;
							if (frame >= frameCount) {
								flags &= ~DRAWN;
								flags &= ~ALIVE;
								LevelScene.removeSprite(this);
							}
						} else {
							oldFrame = -1;
						}
					} else if (kind == 16384) {
						// The particle animates at 150 ms a frame once its start delay has passed;
						// until then lastTick follows now, so the animation does not jump when it
						// starts.
						if (now >= stamp) {
							frame = (frame + (now - lastTick) / 150) % frameCount;
						} else {
							lastTick = now;
						}
						// Offsets to the target from the current and previous positions. In phase
						// above 0, both are measured in view coordinates and the screen position
						// is rebuilt from the view origin.
						int dx = params[0] - posX;
						int dy = params[1] - posY;
						int prevDx = params[0] - prevPosX;
						int prevDy = params[1] - prevPosY;
						if (LevelScene.phase > 0) {
							// pathIndex/prevPathIndex hold the position relative to the view
							prevDx = params[0] - pathIndex;
							prevDy = params[1] - prevPathIndex;
							pathIndex += posX - prevPosX;
							prevPathIndex += posY - prevPosY;
							dx = params[0] - pathIndex;
							dy = params[1] - prevPathIndex;
							posX = clipX + pathIndex;
							posY = clipY + prevPathIndex;
						}
						int distSq = dx * dx + dy * dy;
						int prevDistSq = prevDx * prevDx + prevDy * prevDy;
						// State 0 flies until it hits the target exactly or starts moving away
						// from it. The particle then snaps onto the target, relaunches along
						// params[3] at 150 * 4096 (150 px/s), enters state 1 and clears its
						// owner's tile area.
						switch (state) {
						case 0: {
							if (distSq != 0 && distSq <= prevDistSq) {
								break;
							}
							state = 1;
							stamp = now;
							speedX = 0;
							speedY = 0;
							fracX = 0;
							fracY = 0;
							posX = params[0];
							posY = params[1];
							if (LevelScene.phase > 0) {
								posX += clipX;
								posY += clipY;
							}
							int angle = params[3];
							speedX = 150 * sinTable[(angle + 90) % 360];
							flags &= ~HFLIP;
							if (speedX < 0) {
								flags |= HFLIP;
								speedX = -speedX;
							}
							speedY = 150 * sinTable[angle];
							flags |= VFLIP;
							if (speedY < 0) {
								flags &= ~VFLIP;
								speedY = -speedY;
							}
							if (owner != null) {
								LevelScene.clearTiles(owner.params[0], owner.params[1], owner.params[2], owner.params[3]);
							}
							break;
						}
						case 1:
							// State 1 ends after params[2] ms. The dying particle looks for a live
							// sibling in its ring; if there is none, it unlinks the whole ring
							// and, in phase above 0, lowers LevelScene.pendingCount.
							if (now - stamp > params[2]) {
								flags &= ~DRAWN;
								flags &= ~ALIVE;
								LevelScene.removeSprite(this);
								Actor sibling = next;
								boolean lastOne = true;
								for (; sibling != this; sibling = sibling.next) {
									if ((sibling.flags & ALIVE) != 0) {
										lastOne = false;
										break;
									}
								}
								if (lastOne) {
									// Walks from next back round to this particle, clearing each
									// member's links.
									for (Actor dead = next; dead != this; dead = next) {
										next = dead.next;
										dead.owner = null;
										dead.next = null;
										dead.params = null;
									}
									next = null;
									if (LevelScene.phase > 0) {
										LevelScene.pendingCount--;
									}
								}
								break;
							}
							// When the owning switch is in mode 1 or 3, the particle reverses
							// once, halfway through its life, by flipping both direction bits;
							// BLINK records that the reversal is done.
							if (owner.params[6] != 3 && owner.params[6] != 1 || (flags & BLINK) != 0
									|| now - stamp <= params[2] >> 1) {
								break;
							}
							flags |= BLINK;
							flags ^= HFLIP;
							flags ^= VFLIP;
							break;
						default:
							break;
						}
					}
				} else {
					// When touched, kind 512 lowers pendingCount and then glides over 500 ms from
					// params[0], params[1] to the centre of the view, where it stays as the view
					// moves; at 250 ms it is halfway.
					if (kind == 512) {
						if (pending != 0) {
							LevelScene.pendingCount--;
							state = 1;
							stamp = now;
						}
						if (state == 1) {
							prevPosX = posX;
							prevPosY = posY;
							int destX = clipX + (clipW >> 1) - (width >> 1);
							int destY = clipY + (clipH >> 1) - (height >> 1);
							int elapsed;
							if ((elapsed = now - stamp) < 500) {
								posX = params[0];
								posX += (destX - posX) * elapsed / 500;
								posY = params[1];
								posY += (destY - posY) * elapsed / 500;
							} else {
								posX = destX;
								posY = destY;
							}
						}
					} else if (kind == 256 && pending != 0) {
						flags &= ~ALIVE;
						flags &= ~DRAWN;
						flags &= ~COLLIDABLE;
					}
					// In state 1, the frame steps once per update after 100 ms. Otherwise it
					// cycles at 150 ms a frame, and on wrapping to 0, lastTick is set 1 s ahead,
					// so the now > lastTick test holds the first frame for about a second.
					if (state == 1) {
						if (now - lastTick > 100) {
							frame = (frame + 1) % frameCount;
						}
					} else if (now > lastTick) {
						frame += (now - lastTick) / 150;
						if (frame >= frameCount) {
							frame = 0;
							now += 1000;
							lastTick = now;
						}
					}
				}
			} else {
				// Kind 32768 lives 2 s and kind 65536 lives 4 s from stamp. A hit or timeout kills
				// the shot, and a hit on the player also hurts the player.
				int lifetime = kind == 32768 ? 2000 : 4000;
				if (pending != 0 || now - stamp > lifetime) {
					if (pending != 0 && owner != null && owner.kind == 1) {
						LevelScene.hurtPlayer();
					}
					kill();
				}
				if (kind == 65536) {
					frame += (now - lastTick) / 200;
					LevelScene.raiseLifeIconStyle(1);
				} else {
					frame += (now - lastTick) / 200;
				}
				frame %= frameCount;
			}
		} else {
			// A hit kills kind 4 and hurts the player if the player made it.
			if (pending != 0) {
				if (kind == 4) {
					if (owner.kind == 1) {
						LevelScene.hurtPlayer();
					}
					kill();
				} else if (kind == 8 && params[0] < 1) {
					params[0]++;
					Actor actor = new Actor(4);
					actor.params = new int[10];
					int type = params[1];
					actor.params[8] = type;
					actor.params[7] = 1;
					int[] single = new int[1];
					actor.pathY = single;
					actor.pathX = single;
					actor.pathSpeeds = single;
					actor.pathDelays = single;
					actor.setImages(images);
					actor.state = 2;
					if (type == 1) {
						actor.owner = owner.owner;
					} else {
						actor.owner = owner;
					}
					actor.next = this;
					actor.stamp = now - 800;
					actor.prevPosX = actor.posX = clipX + (clipW >> 1);
					actor.prevPosY = actor.posY = clipY - actor.height;
					LevelScene.addSprite(actor, 0);
				}
			}
			// State 1 ends as soon as the waypoint is reached exactly; advance also ends it once
			// the leg time is up.
			if (state == 1) {
				int destX = pathX[pathIndex];
				int destY = pathY[pathIndex];
				if (posX == destX && posY == destY) {
					state = 0;
					stamp = now;
					speedX = 0;
					speedY = 0;
				}
			} else if (state == 2) {
				LevelScene.raiseLifeIconStyle(1);
				if (params[8] == 0) {
					int elapsed;
					if ((elapsed = now - stamp) > 5000) {
						kill();
					} else {
						params[9] = 0;
						int left;
						if ((left = 5000 - elapsed) < 1000 && left / 150 % 2 == 0) {
							params[9] = 1;
						}
					}
				}
			} else if (state == 3) {
				LevelScene.raiseLifeIconStyle(2);
				int elapsed = now - stamp;
				int duration = 0;
				params[9] = 0;
				switch (params[8]) {
				case 1:
					duration = 800;
					if (elapsed > 800 || elapsed / 150 % 2 == 0) {
						params[9] = 1;
					}
					duration += 600;
					break;
				case 2:
					duration = 1600;
					if (elapsed > 1600 || elapsed / 150 % 2 == 0) {
						params[9] = 1;
					}
					duration += 500;
					break;
				default:
					break;
				}
				if (elapsed > duration) {
					if (params[7] > 0) {
						kill();
					} else if (elapsed - duration > 500) {
						state = 1;
						stamp = now;
						prevPathIndex = -1;
						params[0] = posX;
						params[1] = posY;
						int dx = pathX[pathIndex] - posX;
						int dy = pathY[pathIndex] - posY;
						// The leg time is the distance times 10 ms, i.e. 100 px/s: sqrt gives
						// distance * 4096, times 1000 / 100, shifted back down. 50 pixels give
						// about 500 ms.
						params[6] = sqrt(dx * dx + dy * dy << 12) * 1000 / 100 >> 12;
						params[9] = 0;
						if (dx < 0) {
							flags |= HFLIP;
						} else {
							flags &= ~HFLIP;
						}
						next.flags |= ALIVE;
						next.flags |= DRAWN;
					}
				}
			}
		}
		// Repaint step, run when the actor is not marked drawn, changed frame or moved. The old
		// rectangle is marked only after a move (always for kind 4096) and only if it overlaps the
		// view. The new one is marked if it overlaps the view. Offsets match draw.
		if ((flags & DRAWN) == 0 || frame != oldFrame || posX != prevPosX || posY != prevPosY) {
			if (frame != oldFrame) {
				lastTick = now;
			}
			int oldX = this.prevPosX;
			int oldY = this.prevPosY;
			int drawW = this.width;
			int drawH = this.height;
			if (kind == 1) {
				oldX -= 11;
				drawW = 34;
				if (state == 3) {
					oldY -= 16;
					drawH = 40;
				}
			} else if (kind == 8) {
				oldX -= 9;
				oldY -= 9;
				drawW = 61;
				drawH = 61;
			}
			if ((posX != prevPosX || posY != prevPosY || kind == 4096) && oldX + drawW > clipX && oldX < clipX + clipW
					&& oldY + drawH > clipY && oldY < clipY + clipH) {
				Display.markDirty(oldX, oldY, drawW, drawH);
				result = 1;
			}
			int x = this.posX;
			int y = this.posY;
			if (kind == 1) {
				x -= 11;
				if (state == 3) {
					y -= 16;
				}
			} else if (kind == 8) {
				x -= 9;
				y -= 9;
			} else if (kind == 4096) {
				// Kind 4096 is repainted over the bounding box of its line, computed in advance.
				drawW = width = params[12];
				drawH = height = params[13];
			}
			if (x + drawW > clipX && x < clipX + clipW && y + drawH > clipY && y < clipY + clipH) {
				Display.markDirty(x, y, drawW, drawH);
				result |= 1;
				// An on-screen actor is marked DRAWN and an off-screen one loses the bit; kind 128
				// keeps its own meaning of the bit.
				if ((flags & ALIVE) != 0 && kind != 128) {
					flags |= DRAWN;
				}
			} else if (kind != 128) {
				flags &= ~DRAWN;
			}
		}
		pending = 0;
		return result;
	}

	/**
	 * Takes the actor out of play and out of LevelScene. A kind 4 lowers its spawner's count when
	 * next is a kind 8, and otherwise takes next down too. Kind 16 takes its owner, and shots
	 * lower next.params[9]. Every kind but 32768 leaves a centred kind 1024 explosion, a sound and
	 * a vibration.
	 */
	private void kill() {
		flags &= ~ALIVE;
		flags &= ~DRAWN;
		flags &= ~COLLIDABLE;
		LevelScene.removeSprite(this);
		if (kind == 4) {
			if (next != null && next.kind == 8) {
				next.params[0]--;
			} else {
				next.flags &= ~ALIVE;
				LevelScene.removeSprite(next);
			}
		} else if (kind == 16) {
			owner.flags &= ~ALIVE;
			owner.flags &= ~DRAWN;
			owner.flags &= ~COLLIDABLE;
			LevelScene.removeSprite(owner);
		} else if (kind == 32768 || kind == 65536) {
			next.params[9]--;
		}
		if (kind != 32768) {
			Actor explosion = new Actor(1024);
			explosion.setImages(LevelScene.spriteImages[10]);
			explosion.posX = posX + (width >> 1) - (explosion.width >> 1);
			explosion.posY = posY + (height >> 1) - (explosion.height >> 1);
			// The explosion starts with DRAWN clear so its first update marks it for drawing.
			explosion.flags &= ~DRAWN;
			explosion.flags &= ~COLLIDABLE;
			LevelScene.addSprite(explosion, 0);
			Messenger.playSound(-1);
			Messenger.vibrate(200);
		}
	}

	/**
	 * Handles this actor touching actor, with x, y the resolved position and side the contact bits
	 * in the form steer uses, 3 being a landing on top. Returns false when the two should not
	 * block each other.
	 */
	public final boolean onContact(Actor actor, int side, int x, int y, int now) {
		boolean solid = true;
		int otherKind = actor.kind;
		if (this.kind == 1) {
			switch (otherKind) {
			case 2:
				// Landing on a kind 2 moves the player by the platform's motion this tick, sets it
				// on the platform's top and sets downward speed 1228801 with VFLIP; state 6 or 4
				// ends in state 1 with no sideways speed. A platform waiting for a rider
				// (params[0] above 0, params[1] 0) is started.
				if (side == 3) {
					pending |= side;
					posX += actor.posX - actor.prevPosX;
					posY = actor.posY - height;
					speedY = 1228801;
					flags |= VFLIP;
					if (state == 6 || state == 4) {
						state = 1;
						speedX = 0;
					}
					if (actor.params[0] > 0 && actor.params[1] == 0) {
						actor.params[1] = 1;
						actor.stamp = now;
					}
				}
				break;
			// These kinds only note the hit and who made it; their own update acts on it.
			case 8:
			case 32768:
			case 65536:
				actor.pending = 1;
				actor.owner = this;
				break;
			case 32:
				// Landing on a kind 32 launches the player in state 5 at 1228800 (300 px/s)
				// upward. stamp is 140 ms ahead, so with UP held the rise of state 5 lasts up to
				// 440 ms instead of 300.
				if (side == 3) {
					pending |= side;
					posY = y;
					flags &= ~VFLIP;
					state = 5;
					speedY = 1228800;
					stamp = now + 140;
					actor.pending = 1;
				}
				break;
			case 64: {
				// With params[5] above 0 it blocks fully. Otherwise it blocks the side picked by
				// params[4], and side 0 while it has no owner. Anything else passes, becomes its
				// owner and makes update shrink it.
				if (actor.params[5] > 0) {
					posX = x;
					speedX = 0;
					break;
				}
				int openSide;
				if ((openSide = actor.params[4]) == 0 && side == 10 || openSide != 0 && side == 5 || actor.owner == null && side == 0) {
					posX = x;
					speedX = 0;
					break;
				}
				actor.owner = this;
				solid = false;
				break;
			}
			case 128:
			case 512:
				actor.pending = 1;
				break;
			// The player keeps the touched kind 256 in next.
			case 256:
				next = actor;
				actor.pending = 1;
				break;
			// Kind 2048 learns who touched it through next, which its update reads.
			case 2048:
				actor.pending = 1;
				actor.next = this;
				break;
			default:
				break;
			}
		} else if (this.kind == 4) {
			// Struck by the kind 8192 stored as its owner, kind 4 enters state 3. The contact
			// point, pushed by half of params[4] or params[5] depending on side, is stored as the
			// base for the knock-back in advance.
			if (otherKind == 1) {
				pending = 1;
				owner = actor;
			} else if (otherKind == 8192 && actor == owner) {
				state = 3;
				owner = null;
				stamp = now;
				switch (side) {
				case 3:
					y += params[5] >> 1;
					break;
				case 5:
					x += params[4] >> 1;
					break;
				case 10:
					x -= params[4] >> 1;
					break;
				case 12:
					y -= params[5] >> 1;
					break;
				default:
					break;
				}
				params[0] = x;
				params[1] = y;
			} else if (otherKind == 2 || otherKind == 32768 || otherKind == 65536 || otherKind == 4) {
				pending = 1;
				owner = actor;
				actor.pending = 1;
				actor.owner = this;
			}
		} else if (this.kind == 4096) {
			// A beam along an axis hits when the player's span across it includes the beam's line.
			// For a diagonal beam, lineX and lineY are the points on the line level with the
			// player's centre horizontally and vertically.
			if (otherKind == 1) {
				int x1 = params[0];
				int y1 = params[1];
				int x2 = params[2];
				int y2 = params[3];
				int dx = x2 - x1;
				int dy = y2 - y1;
				if (dx == 0) {
					if (actor.posX <= x1 && actor.posX + actor.width >= x1) {
						pending = 1;
						owner = actor;
					}
				} else if (dy == 0) {
					if (actor.posY <= y1 && actor.posY + actor.height >= y1) {
						pending = 1;
						owner = actor;
					}
				} else {
					int centerX = actor.posX + (actor.width >> 1);
					int centerY = actor.posY + (actor.height >> 1);
					int lineY = dy * (centerX - x1) / dx + y1;
					int lineX = dx * (centerY - y1) / dy + x1;
					int cornerX = actor.posX;
					int cornerY = actor.posY;
					if (centerX < lineX) {
						cornerX += actor.width;
					}
					if (centerY < lineY) {
						cornerY += actor.height;
					}
					int offX;
					if ((offX = lineX - centerX) < 0) {
						offX = -offX;
					}
					int offY;
					if ((offY = lineY - centerY) < 0) {
						offY = -offY;
					}
					int lengthSq;
					// A centre lying on the line is a hit.
					if ((lengthSq = offX * offX + offY * offY) == 0) {
						pending = 1;
						owner = actor;
					} else {
						// Compare the distance to the beam with the distance to the nearest corner
						int lineProj;
						// The offset to the line and the offset from the centre to the corner on
						// the beam's side are both projected onto the direction across the beam; a
						// hit needs the line's projection to be no longer than the corner's.
						if (offY > offX) {
							lineProj = (lineY - centerY) * offX;
						} else {
							lineProj = (lineX - centerX) * -offY;
						}
						int lineDx = lineProj * -offY / lengthSq;
						int lineDy = lineProj * offX / lengthSq;
						int lineDistSq = lineDx * lineDx + lineDy * lineDy;
						int cornerProj;
						int cornerDx = (cornerProj = (cornerX - centerX) * -offY + (cornerY - centerY) * offX) * -offY / lengthSq;
						int cornerDy = cornerProj * offX / lengthSq;
						if (lineDistSq <= cornerDx * cornerDx + cornerDy * cornerDy) {
							pending = 1;
							owner = actor;
						}
					}
				}
			}
		} else if (this.kind == 16) {
			// Kind 16 is hit by platforms, kind 4 and any shot whose next is not this actor.
			if (otherKind == 2 || otherKind == 32768 && actor.next != this || otherKind == 65536 && actor.next != this || otherKind == 4) {
				pending = 1;
				actor.pending = 1;
				actor.owner = this;
			}
		} else if (this.kind == 64) {
			solid = false;
		}
		return solid;
	}

	/**
	 * Only the player reacts. x and y are the position the collision code resolved, and side holds
	 * the bits of what was touched; most cases OR side into pending for update.
	 */
	public final void steer(int side, int x, int y) {
		int oldX = this.posX;
		if (kind == 1) {
			switch (side) {
			case 1:
			case 2: {
				boolean climb = false;
				// climb is set when the player faces left with side 1, or faces right with side 2.
				if ((flags & HFLIP) != 0 && side == 1 || (flags & HFLIP) == 0 && side == 2) {
					climb = true;
				}
				if (this.posX == x) {
					this.posX = x;
					this.posY = y;
					if (state != 5) {
						speedY = 0;
					}
				} else {
					// Otherwise only two thirds of the horizontal push is kept, and posY moves by
					// the same amount. Example: posX 6 past x gives shift 4, posX = x + 4, and
					// posY = y + 3 when climbing or y - 4 otherwise. A one-pixel push would round
					// to nothing, so the old posX is kept and the whole difference used.
					int shift = (this.posX - x) * 2 / 3;
					this.posX = x + shift;
					if (this.posX == x) {
						this.posX = oldX;
						shift = this.posX - x;
					}
					if (shift < 0) {
						shift = -shift;
					}
					if (climb) {
						this.posY = y + shift - 1;
					} else {
						this.posY = y - shift;
					}
					if (state != 5) {
						speedY = 0;
					}
				}
				// Climbing sets a small downward speed with VFLIP, and ends state 6 or 4 in state
				// 1.
				if (climb) {
					speedY = 1228801;
					flags |= VFLIP;
					if (state == 6 || state == 4) {
						state = 1;
					}
				}
				pending |= side;
				return;
			}
			// Sides 4 and 8 stop the player dead, one pixel below y.
			case 4:
			case 8:
				this.posX = x;
				this.posY = y + 1;
				speedX = 0;
				speedY = 0;
				pending |= side;
				return;
			default: {
				// Both bits 1 and 2, or both 4 and 8, settle the player at y. Vertical speed
				// survives only in state 5 with the first pair, so that contact does not cut a
				// jump.
				if ((side & 3) == 3 || (side & 0xc) == 12) {
					this.posY = y;
					if (state != 5 || (side & 0xc) == 12) {
						speedY = 0;
					}
					pending |= side;
				}
				// Side contact (bits 1 and 4, or 2 and 8) probes the tile just ahead, 25 pixels
				// above the feet.
				if ((side & 5) != 5 && (side & 0xa) != 10) {
					break;
				}
				int probeX = x;
				int probeY = y + height - 24 - 1;
				if ((flags & HFLIP) != 0) {
					probeX -= 2;
				} else {
					probeX += width + 1;
				}
				int lowTile;
				// Unless that tile's complemented low four flag bits are 1 or 2, the player stops.
				// A contact is recorded only if the tile ahead at head height is not of that sort
				// either; if it is and the player is moving up, vertical speed is zeroed.
				if ((lowTile = ~LevelScene.getTileFlags(probeX, probeY) & 0xf) != 2 && lowTile != 1) {
					int highTile;
					if ((highTile = ~LevelScene.getTileFlags(probeX, y) & 0xf) != 2 && highTile != 1) {
						pending |= side;
					} else if ((flags & VFLIP) == 0) {
						speedY = 0;
					}
					this.posX = x;
					speedX = 0;
					break;
				}
				// Step up onto the tile ahead
				this.posX = x;
				// Sets posY + height to the probed tile row's top plus 23; for probeY 100 the row
				// top is 96, so the bottom goes to 119.
				this.posY = probeY / 24 * 24 + 24 - 1 - height;
				return;
			}
			}
		}
	}

	/**
	 * Moves the actor for one tick of dt ms given the pressed keys, after saving position, state
	 * and facing for update.
	 */
	public final void advance(int keysPressed, int now, int dt) {
		if ((flags & ALIVE) == 0) {
			return;
		}
		prevPosX = posX;
		prevPosY = posY;
		prevState = state;
		if ((flags & HFLIP) != 0) {
			flags |= PREV_HFLIP;
		} else {
			flags &= ~PREV_HFLIP;
		}
		// Kind 4 outside state 2 and kinds 2 and 8 follow waypoints. They wait
		// pathDelays[pathIndex] ms at a point, then cover the leg in pathSpeeds ms by
		// interpolation, and return before the speed integration at the end.
		if (kind == 4 && state != 2 || kind == 2 || kind == 8) {
			int elapsed = now - stamp;
			int wait = pathDelays[pathIndex];
			int length;
			// A one-point path waits forever, and so does a kind 2 with params[0] above 0 until
			// params[1] is set. A started kind 2 that returns to point 0 is disarmed again.
			if ((length = pathDelays.length) == 1) {
				wait = Integer.MAX_VALUE;
			} else if (kind == 2 && params[0] > 0 && params[1] == 0) {
				wait = Integer.MAX_VALUE;
			} else if (state == 0 && elapsed >= wait) {
				if (kind == 2 && params[0] > 0 && pathIndex == 0 && prevPathIndex != 0) {
					prevPathIndex = 0;
					params[1] = 0;
					wait = Integer.MAX_VALUE;
				} else {
					prevPathIndex = pathIndex;
					// BLINK marks a looping path here
					if ((flags & BLINK) != 0) {
						pathIndex = (pathIndex + 1) % length;
					} else if ((flags & REVERSE) != 0) {
						pathIndex--;
						if (pathIndex < 0) {
							pathIndex = 1;
							flags &= ~REVERSE;
						}
					} else {
						pathIndex++;
						if (pathIndex == length) {
							pathIndex -= 2;
							flags |= REVERSE;
						}
					}
				}
			}
			int toX = pathX[pathIndex];
			int toY = pathY[pathIndex];
			int fromX;
			int fromY;
			int travelTime;
			// -1 starts the leg from params[0], params[1] with time params[6], as update sets
			// after a knock-back.
			if (prevPathIndex < 0) {
				fromX = params[0];
				fromY = params[1];
				travelTime = params[6];
			} else {
				fromX = pathX[prevPathIndex];
				fromY = pathY[prevPathIndex];
				// Going back uses the leg time stored at the lower index, so each leg takes the
				// same time both ways.
				if ((flags & REVERSE) != 0) {
					travelTime = pathSpeeds[pathIndex];
				} else {
					travelTime = pathSpeeds[prevPathIndex];
				}
			}
			switch (state) {
			case 0:
				// At the end of the wait, the direction bits and speeds are set for the leg, but
				// position comes only from the interpolation in state 1.
				if (elapsed >= wait) {
					if (toX > fromX) {
						flags &= ~HFLIP;
						speedX = (toX - fromX << 12) / travelTime;
					} else if (toX < fromX) {
						flags |= HFLIP;
						speedX = (fromX - toX << 12) / travelTime;
					} else {
						speedX = 0;
					}
					if (toY > fromY) {
						flags |= VFLIP;
						speedY = (toY - fromY << 12) / travelTime;
					} else if (toY < fromY) {
						flags &= ~VFLIP;
						speedY = (fromY - toY << 12) / travelTime;
					} else {
						speedY = 0;
					}
					state = 1;
					stamp = now;
				}
				break;
			case 1:
				// Time beyond the leg moves stamp back so the next wait counts from arrival: a
				// 1000 ms leg with 1030 ms elapsed gives stamp = now - 30. A return leg that ends
				// restores the facing kept in params[2].
				if (elapsed > travelTime) {
					state = 0;
					stamp = now - (elapsed - travelTime);
					elapsed = travelTime;
					if (prevPathIndex < 0) {
						if (params[2] == 0) {
							flags &= ~HFLIP;
						} else {
							flags |= HFLIP;
						}
					}
				}
				posX = fromX + (toX - fromX) * elapsed / travelTime;
				posY = fromY + (toY - fromY) * elapsed / travelTime;
				break;
			// Knock-back motion after the flash: mode 1 moves 44 pixels down from params[1] over
			// 600 ms, and mode 2 moves 112 pixels from params[0] over 500 ms, toward the side
			// HFLIP gives.
			case 3:
				switch (params[8]) {
				case 1:
					wait = 800;
					break;
				case 2:
					wait = 1600;
					break;
				default:
					break;
				}
				if (elapsed > wait) {
					int t = elapsed - wait;
					switch (params[8]) {
					case 1:
						if (t > 600) {
							t = 600;
						}
						posY = params[1] + 44 * t / 600;
						break;
					case 2: {
						if (t > 500) {
							t = 500;
						}
						int dir = 1;
						if ((flags & HFLIP) != 0) {
							dir = -1;
						}
						posX = params[0] + dir * 112 * t / 500;
						break;
					}
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
			return;
		}
		// A beam from params[0], params[1] of length params[6], at the angle held in fracX.
		if (kind == 4096) {
			switch (state) {
			// State 0 sweeps the angle at speedX per second between params[4] and params[5],
			// pausing params[7] ms after each turn.
			case 0: {
				int dir = 1;
				if ((flags & REVERSE) != 0) {
					dir = -1;
				}
				if (now - stamp > params[7]) {
					fracX += dir * dt * speedX / 1000;
				}
				if (fracX < params[4]) {
					fracX = params[4];
					flags ^= REVERSE;
					stamp = now;
					break;
				}
				if (fracX > params[5]) {
					fracX = params[5];
					flags ^= REVERSE;
					stamp = now;
				}
				break;
			}
			// States 1 to 3 track the owner's centre while it is within params[6] of the base;
			// beyond that the beam goes back to state 0 at sweep speed params[11].
			case 1:
			case 2:
			case 3: {
				int baseX = params[0];
				int baseY = params[1];
				int targetX = owner.posX + (owner.width >> 1);
				int targetY = owner.posY + (owner.height >> 1);
				int targetAngle = this.fracX;
				int dx = targetX - baseX;
				int dy = targetY - baseY;
				int distSq = dx * dx + dy * dy;
				int range;
				if (distSq > (range = params[6]) * range) {
					state = 0;
					speedX = params[11];
					break;
				}
				int dist;
				if ((dist = sqrt(distSq << 12) >> 12) > 0) {
					int absDx = dx;
					if (dx < 0) {
						absDx = -absDx;
					}
					int absDy = dy;
					if (dy < 0) {
						absDy = -absDy;
					}
					// The angle comes from the larger axis and is then placed in its quadrant,
					// with screen Y growing downward. 737280 is 180 degrees and 1474560 is 360, so
					// a target straight left lands near 180.
					if (absDx > absDy) {
						targetAngle = arcCos((absDx << 12) / dist) << 12;
					} else {
						targetAngle = 90 - arcCos((absDy << 12) / dist) << 12;
					}
					if (dx < 0 && dy <= 0) {
						targetAngle = 737280 - targetAngle;
					} else if (dx <= 0 && dy > 0) {
						targetAngle += 737280;
					} else if (dx > 0 && dy > 0) {
						targetAngle = 1474560 - targetAngle;
					}
				}
				// Angles are degrees in 20.12; turn the shorter way round
				int forward = (targetAngle - this.fracX + 1474560) % 1474560;
				int backward;
				int turn;
				// Within 36864 (9 degrees) of the target, the beam snaps onto it and state 1
				// becomes 2. Otherwise the turn speed grows by 150 degrees per second each second
				// the shorter way, up to 737280 (180 degrees per second); a speed pushed below
				// zero flips REVERSE instead.
				if ((backward = (this.fracX - targetAngle + 1474560) % 1474560) < forward) {
					turn = -1;
					if (backward <= 36864) {
						turn = 0;
						flags |= REVERSE;
					}
				} else {
					turn = 1;
					if (forward <= 36864) {
						turn = 0;
						flags &= ~REVERSE;
					}
				}
				if (turn != 0) {
					if (state == 2) {
						state = 1;
					}
					if ((flags & REVERSE) != 0) {
						turn = -turn;
					}
					speedX += turn * dt * 614400 / 1000;
					if (speedX > 737280) {
						speedX = 737280;
					}
					if (speedX < 0) {
						speedX = -speedX;
						flags ^= REVERSE;
					}
					int dir = 1;
					if ((flags & REVERSE) != 0) {
						dir = -1;
					}
					this.fracX += dir * dt * speedX / 1000;
				} else {
					if (state == 1) {
						state = 2;
					}
					this.fracX = targetAngle;
				}
				int minAngle = params[4];
				int maxAngle = params[5];
				// An angle outside params[4] to params[5], allowing for wrap-around, is clamped to
				// the nearer limit.
				if (this.fracX < minAngle && this.fracX + 1474560 > maxAngle || this.fracX > maxAngle && this.fracX - 1474560 < minAngle) {
					if ((minAngle - this.fracX + 1474560) % 1474560 < (this.fracX - maxAngle + 1474560) % 1474560) {
						this.fracX = minAngle;
						break;
					}
					this.fracX = maxAngle;
				}
				break;
			}
			default:
				break;
			}
			// The end point uses whole degrees forced into 0 to 359, and Y subtracts the sine
			// because screen Y grows down. The bounding box goes to posX, posY and params[12],
			// params[13], and DRAWN is cleared so the beam repaints every tick.
			int degrees;
			for (degrees = (this.fracX >> 12) % 360; degrees < 0; degrees += 360) {}
			params[2] = params[0] + (params[6] * sinTable[(degrees + 90) % 360] >> 12);
			params[3] = params[1] - (params[6] * sinTable[degrees] >> 12);
			int x1 = params[0];
			int y1 = params[1];
			int x2 = params[2];
			int y2 = params[3];
			if (x1 <= x2) {
				posX = x1;
				params[12] = x2 - x1 + 1;
			} else {
				posX = x2;
				params[12] = x1 - x2 + 1;
			}
			if (y1 <= y2) {
				posY = y1;
				params[13] = y2 - y1 + 1;
			} else {
				posY = y2;
				params[13] = y1 - y2 + 1;
			}
			flags &= ~DRAWN;
			return;
		}
		// The first switch changes state from the keys, the second applies that state's horizontal
		// motion, and gravity follows in every state except 5.
		if (kind == 1) {
			switch (state) {
			case 0:
				// A direction key turns the player and starts state 1, unless the tiles ahead at
				// head and foot height together have all four flag bits. UP starts state 5 at
				// 614400 (150 px/s) upward, and DOWN crouches.
				if ((keysPressed & GameCanvas.RIGHT_PRESSED) > 0) {
					flags &= ~HFLIP;
					int ahead = LevelScene.getTileFlags(posX + width, posY) | LevelScene.getTileFlags(posX + width, posY + height - 1);
					if (ahead != 15) {
						state = 1;
						speedX = 1;
					}
				} else if ((keysPressed & GameCanvas.LEFT_PRESSED) > 0) {
					flags |= HFLIP;
					int ahead = LevelScene.getTileFlags(posX - 1, posY) | LevelScene.getTileFlags(posX - 1, posY + height - 1);
					if (ahead != 15) {
						state = 1;
						speedX = 1;
					}
				} else if ((keysPressed & GameCanvas.UP_PRESSED) > 0) {
					state = 5;
					stamp = now;
					flags &= ~VFLIP;
					speedY = 614400;
				} else if ((keysPressed & GameCanvas.DOWN_PRESSED) > 0) {
					state = 3;
				}
				break;
			case 1:
				// In state 1, pressing against the facing or releasing every key gives state 2;
				// state 2 returns to 1 when the key for the facing is pressed.
				if ((keysPressed & GameCanvas.RIGHT_PRESSED) > 0) {
					if ((flags & HFLIP) != 0) {
						state = 2;
					}
				} else if ((keysPressed & GameCanvas.LEFT_PRESSED) > 0) {
					if ((flags & HFLIP) == 0) {
						state = 2;
					}
				} else if ((keysPressed & GameCanvas.UP_PRESSED) > 0) {
					state = 5;
					stamp = now;
					flags &= ~VFLIP;
					speedY = 614400;
				} else if ((keysPressed & GameCanvas.DOWN_PRESSED) > 0) {
					state = 3;
				} else {
					state = 2;
				}
				break;
			case 2:
				if ((keysPressed & GameCanvas.RIGHT_PRESSED) > 0) {
					if ((flags & HFLIP) == 0) {
						state = 1;
					}
				} else if ((keysPressed & GameCanvas.LEFT_PRESSED) > 0) {
					if ((flags & HFLIP) != 0) {
						state = 1;
					}
				} else if ((keysPressed & GameCanvas.UP_PRESSED) > 0) {
					state = 5;
					stamp = now;
					flags &= ~VFLIP;
					speedY = 614400;
				} else if ((keysPressed & GameCanvas.DOWN_PRESSED) > 0) {
					state = 3;
				}
				break;
			case 3: {
				// The player stands up once DOWN is released and there are no bits 4 or 8 just
				// above both top corners.
				int above = LevelScene.getTileFlags(posX, posY - 1) | LevelScene.getTileFlags(posX + width - 1, posY - 1);
				if ((above & 0xc) == 0 && (keysPressed & GameCanvas.DOWN_PRESSED) == 0) {
					if (speedX == 0) {
						state = 0;
					} else {
						state = 2;
					}
				}
				break;
			}
			case 4:
				// UP at least 150 ms into state 4 jumps off at 458752 (112 px/s) sideways and 150
				// px/s up; stamp is set 100 ms back, which shortens the rise.
				if ((keysPressed & GameCanvas.UP_PRESSED) > 0 && now - stamp >= 150) {
					state = 5;
					stamp = now - 100;
					flags &= ~VFLIP;
					speedX = 458752;
					speedY = 614400;
				}
				break;
			case 5: {
				// Rising without gravity continues while UP is held, for at most 300 ms from
				// stamp. If the 300 ms mark falls inside this tick, the rise before it goes into
				// fracY, and dt is cut to the part after, which gravity and integration below then
				// use.
				int held = now - stamp;
				if ((keysPressed & GameCanvas.UP_PRESSED) != 0 && held < 300) {
					break;
				}
				int heldBefore = held - dt;
				if (held >= 300 && heldBefore < 300) {
					fracY += (300 - heldBefore) * speedY / 1000;
					dt = held - 300;
				}
				state = 6;
				break;
			}
			default:
				break;
			}
			switch (state) {
			case 1:
				// Accelerates at 921600 (225 px/s²) up to 765952 (187 px/s).
				speedX += dt * 921600 / 1000;
				if (speedX > 765952) {
					speedX = 765952;
				}
				break;
			case 2:
				// Slows at 160 px/s², plus 112.5 px/s² while the opposite key is held, and stops
				// at 0.
				speedX += dt * -655360 / 1000;
				if ((keysPressed & GameCanvas.RIGHT_PRESSED) > 0) {
					if ((flags & HFLIP) != 0) {
						speedX -= dt * 921600 / 2000;
					}
				} else if ((keysPressed & GameCanvas.LEFT_PRESSED) > 0 && (flags & HFLIP) == 0) {
					speedX -= dt * 921600 / 2000;
				}
				if (speedX < 0) {
					speedX = 0;
				}
				break;
			case 3: {
				// Crouched with DOWN held and room above, the player slides to a stop at 80 px/s².
				int above = LevelScene.getTileFlags(posX, posY - 1) | LevelScene.getTileFlags(posX + width - 1, posY - 1);
				if ((above & 0xc) == 0 && (keysPressed & GameCanvas.DOWN_PRESSED) > 0) {
					speedX += dt * -655360 / 2000;
					if (speedX < 0) {
						speedX = 0;
					}
				}
				break;
			}
			case 4:
				// The key pointing away from the wall moves the player 1 pixel off it (facing was
				// flipped on entering state 4), and so does DOWN; otherwise the player is pushed 2
				// pixels back toward the wall. The upward 225 px/s² here, against the gravity
				// below, leaves a net fall of 75 px/s².
				if ((keysPressed & GameCanvas.LEFT_PRESSED) > 0 && (flags & HFLIP) != 0) {
					--posX;
					break;
				}
				if ((keysPressed & GameCanvas.RIGHT_PRESSED) > 0 && (flags & HFLIP) == 0) {
					++posX;
					break;
				}
				if ((keysPressed & GameCanvas.DOWN_PRESSED) > 0) {
					if ((flags & HFLIP) != 0) {
						--posX;
						break;
					}
					++posX;
					break;
				}
				if ((keysPressed & GameCanvas.UP_PRESSED) > 0) {
					speedY = dt * -1228800 / 1000 + 1;
				}
				if ((flags & HFLIP) != 0) {
					posX += 2;
				} else {
					posX -= 2;
				}
				speedY += dt * -921600 / 1000;
				break;
			case 5:
				// Horizontal speed in the air drains at 61440 (15 px/s²).
				speedX += dt * -61440 / 1000;
				if (speedX < 0) {
					speedX = 0;
				}
				break;
			case 6: {
				speedX += dt * -61440 / 1000;
				if (speedX < 0) {
					speedX = 0;
				}
				int dir = 1;
				// An arrow key accelerates at 225 px/s² with or against the facing; speed pushed
				// through zero flips the facing, and the cap is 187 px/s.
				if ((keysPressed & GameCanvas.RIGHT_PRESSED) > 0) {
					if ((flags & HFLIP) != 0) {
						dir = -1;
					}
					speedX += dir * dt * 921600 / 1000;
					if (speedX < 0) {
						speedX = -speedX;
						flags ^= HFLIP;
					}
					if (speedX > 765952) {
						speedX = 765952;
					}
					break;
				}
				if ((keysPressed & GameCanvas.LEFT_PRESSED) > 0) {
					if ((flags & HFLIP) == 0) {
						dir = -1;
					}
					speedX += dir * dt * 921600 / 1000;
					if (speedX < 0) {
						speedX = -speedX;
						flags ^= HFLIP;
					}
					if (speedX > 765952) {
						speedX = 765952;
					}
					break;
				}
				// Falling straight down with UP held, the player moves 7 pixels toward the facing
				// side when the tile there has both bits 2 and 8 (left) or 1 and 4 (right). speedY
				// is set so that the gravity step below leaves it at 1.
				if ((keysPressed & GameCanvas.UP_PRESSED) > 0 && (flags & VFLIP) != 0 && speedX == 0) {
					if ((flags & HFLIP) != 0) {
						if ((LevelScene.getTileFlags(posX - 7, posY) & 0xa) == 10) {
							posX -= 7;
							speedY = dt * -1228800 / 1000 + 1;
						}
						break;
					}
					if ((LevelScene.getTileFlags(posX + width + 7, posY) & 0x5) == 5) {
						posX += 7;
						speedY = dt * -1228800 / 1000 + 1;
					}
				}
				break;
			}
			default:
				break;
			}
			// Gravity is 1228800 (300 px/s²) pulling down: it slows a rise and flips VFLIP as
			// speed passes zero. The fall is capped at 300 px/s in states 6 and 4.
			if (state != 5) {
				int dir = 1;
				if ((flags & VFLIP) != 0) {
					dir = -1;
				}
				speedY += dir * dt * -1228800 / 1000;
				if (speedY < 0) {
					flags |= VFLIP;
					speedY *= -1;
				}
				if ((flags & VFLIP) != 0 && speedY > 1228800 && (state == 6 || state == 4)) {
					speedY = 1228800;
				}
			}
		} else if (kind != 65536 && kind != 4) {
			// A particle stays still until its start time in stamp.
			if (kind == 16384) {
				switch (state) {
				case 0:
					if (now < stamp) {
						return;
					}
					break;
				default:
					break;
				}
			}
		} else {
			// Homing for kind 65536 and for kind 4 in state 2; a kind 4 with params[8] 0 first
			// waits 800 ms from stamp.
			if (kind == 4 && params[8] == 0 && now - stamp < 800) {
				return;
			}
			// Home in on the owner
			int targetX = owner.posX + (owner.width >> 1);
			int targetY = owner.posY + (owner.height >> 1);
			int dx = targetX - (posX + (width >> 1));
			int dy = targetY - (posY + (height >> 1));
			// Each axis on its own: moving away from the target brakes at 1126400 (275 px/s²) and
			// flips direction on stopping, and moving toward it speeds up to at most 204800 (50
			// px/s).
			if ((flags & HFLIP) != 0 && dx > 0 || (flags & HFLIP) == 0 && dx < 0) {
				speedX -= dt * 1126400 / 1000;
				if (speedX < 0) {
					speedX = 0;
					flags ^= HFLIP;
				}
			} else if (dx != 0) {
				speedX += dt * 1126400 / 1000;
				if (speedX > 204800) {
					speedX = 204800;
				}
			}
			if ((flags & VFLIP) != 0 && dy < 0 || (flags & VFLIP) == 0 && dy > 0) {
				speedY -= dt * 1126400 / 1000;
				if (speedY < 0) {
					speedY = 0;
					flags ^= VFLIP;
				}
			} else if (dy != 0) {
				speedY += dt * 1126400 / 1000;
				if (speedY > 204800) {
					speedY = 204800;
				}
			}
		}
		// Whole pixels move out of the accumulators and the rest stays. Example: speedX 765952
		// over 50 ms adds 38297, which moves 9 pixels and keeps 1433. HFLIP moves left and VFLIP
		// moves down.
		fracX += speedX * dt / 1000;
		if (fracX >= 4096) {
			int dir = 1;
			if ((flags & HFLIP) != 0) {
				dir = -1;
			}
			posX += dir * (fracX >> 12);
			fracX -= fracX >> 12 << 12;
		}
		fracY += speedY * dt / 1000;
		if (fracY >= 4096) {
			int dir = 1;
			if ((flags & VFLIP) != 0) {
				dir = -1;
			}
			posY -= dir * (fracY >> 12);
			fracY -= fracY >> 12 << 12;
		}
	}

	// Angle in degrees whose cosine (scaled by 4096) is the given value
	public static final int arcCos(int value) {
		// Binary search over indices 90 to 270, where sinTable falls from 4096 to -4096 and index
		// i holds the cosine of i - 90. Steps halve from 45 down to 1, stopping early on an exact
		// match; an input of 0 matches at index 180 and gives 90.
		int index = 180;
		int sample;
		for (int step = 45; step > 0 && (sample = sinTable[index]) != value; step >>= 1) {
			if (sample < value) {
				index -= step;
			} else if (sample > value) {
				index += step;
			}
		}
		return index - 90;
	}

	// Square root in 20.12 fixed point
	public static final int sqrt(int n) {
		// Newton's method: each step averages the guess with n divided by the guess's whole part,
		// and stops when the change is at most 4096 or the guess falls below one. Example: n = 25
		// << 12 goes 102400, 53248, 30562, 22595, 21537, and 21537 >> 12 = 5. An n below 4096
		// gives 0.
		int guess = n;
		int result = 0;
		int whole;
		while ((whole = guess >> 12) != 0) {
			result = (guess + n / whole) / 2;
			int diff;
			if (guess > result) {
				diff = guess - result;
			} else {
				diff = result - guess;
			}
			guess = result;
			if (diff <= 4096) {
				break;
			}
		}
		return result;
	}
}
