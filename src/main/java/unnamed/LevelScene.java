/*
 * Runs one level of a tile-map platform game from static state: loads tiles, sprite images, map
 * layers and one entity file per phase, steps the player and actors in ticks of over 50 ms,
 * resolves contacts by swept boxes in 12-bit fixed-point time, eases a camera and paints the map
 * through a scrolling double buffer. Call initBuffers, then setLevelParams and startLevel;
 * updateFrame and paint then alternate, with paint copying the camera into prevCameraX and
 * prevCameraY for the next update to compare against. Actors are stepped every tick, objects are
 * sorted by y then x, and items holds the sorted objects near the view. When pendingCount reaches
 * zero the phase advances.
 */
package unnamed;

import com.sorrent.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene
{
    // GLOBALS ######################################################################################################################
	private static int state;
    private static int viewWidth;
    private static int viewHeight;
	private static Image[] tileImages;
    /**
     * Holds the last painted tile view in phase 0; paint draws a scrolled copy into backBuffer and
     * then swaps the two images and their Graphics.
     */
    private static Image frameBuffer;
    private static Graphics frameGraphics;
    private static Image backBuffer;
    private static Graphics backGraphics;
	/**
	 * Flags per tile index, looked up with layer-3 cell values. A low nibble of 0 makes the tile
	 * passable, 15 makes it solid on every face, and other values give partial tiles that
	 * traceSpriteCells tests with a diagonal.
	 */
	private static short[] tileFlags;
    private static int layerCount;
    private static int mapRows;
    private static int mapCols;
    /**
     * Indexed [layer][row][col] over 24-pixel cells. The low byte is a tile index. Layer 0 uses
     * bit 0x200 to mark cells revealed in phase 0, and layer 3, the collision layer, carries bit
     * 0x100 only while moveSprite runs.
     */
    private static short[][][] tileLayers;
	private static int mapWidth;
    private static int mapHeight;
    private static int maxStage;
    /**
     * World pixel of the view's top-left corner, clamped to the map at the end of each tick.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera position at the last paint. Apart from the resets in states 1 and 4, only paint sets
     * it, so updateFrame measures camera motion and easing from the last painted view.
     */
    private static int prevCameraX;
    private static int prevCameraY;
    /**
     * Camera easing carry in 12-bit fixed point. After each step only the sub-pixel remainder is
     * kept, and a nonzero value keeps horizontal easing active on the next tick.
     */
    private static int scrollVelX;
    private static int scrollVelY;
    /**
     * Set when the whole view must be rebuilt; paint clears it after repainting frameBuffer in
     * phase 0.
     */
    public static boolean redraw;
    /**
     * Cell window set by moveSprite. traceSpriteCells tests only cells inside it, and moveSprite
     * clears the visited marks over the same range.
     */
    private static int cellTop;
    private static int cellBottom;
    private static int cellLeft;
    private static int cellRight;
	/**
	 * Sprite size in cells rounded up, at least one, plus one, because a box not aligned to the
	 * grid can overlap one more cell.
	 */
	private static int spanCols;
    private static int spanRows;
    /**
     * Motion over the tick, read by computeSweep and traceSpriteCells; resolveCollisions stores
     * the motion relative to the other actor here.
     */
    private static int deltaX;
    private static int deltaY;
    /**
     * Sprite's box at its previous position, in inclusive pixel coordinates; every sweep starts
     * from it.
     */
    private static int sweepLeft;
    private static int sweepRight;
    private static int sweepTop;
    private static int sweepBottom;
    /**
     * Earliest contact found so far, as a fraction of the move from 0 to 4096 in 12-bit fixed
     * point; 4096 means nothing was hit.
     */
    private static int hitTime;
    /**
     * Contact side: 12 when the sprite is below the obstacle, 3 above, 10 to its right, 5 to its
     * left and 0 when already overlapping. Tile tests can also store the clear-bit mask of a
     * partial tile.
     */
    private static int hitSide;
	public static int levelIndex;
    private static int episodeIndex;
    private static int worldIndex;
    public static int subLevel;
    /**
     * Load flags checked by startLevel, so a restarted level reuses tile images, sprite images and
     * map data. release clears all three, and entering phase 1 clears tilesLoaded.
     */
    private static boolean tilesLoaded;
    private static boolean spritesLoaded;
    private static boolean tileDataLoaded;
    /**
     * 0 while playing on the tile map. updateFrame raises it each time pendingCount reaches zero,
     * and reaching maxStage ends the level.
     */
    public static int phase;
    /**
     * Set by loadEntities from the count of kind-512 or else kind-128 records; updateFrame ends
     * the phase when it is zero.
     */
    public static int pendingCount;
    public static int stageStartTime;
	/**
	 * The last kind-512 item found when phase 1 starts; it is updated and drawn only while state
	 * is 2.
	 */
	private static Actor exitSprite;
	/**
	 * Set to 6 when the player is loaded, lowered by hurtPlayer and zeroed when the player reaches
	 * the bottom of the map; zero ends the level on the next tick.
	 */
	private static int attemptsLeft;
	/**
	 * Index into lifeIcons. It is reset to 0 on each played tick and raised by raiseLifeIconStyle.
	 */
	private static int lifeIconStyle;
	/**
	 * Indexed by the bit position of an actor kind: loadEntities gives type i, which is kind 1 <<
	 * i, the images in slot i. So slot 0 holds the player's images, 7 the first switch set and 9
	 * the exit frames.
	 */
	public static Image[][] spriteImages;
	public static Image[][] droneImages;
	public static Image[][] switchImages;
    public static Image[][] particleImages;
    public static int particleWidth;
    public static int particleHeight;
	private static Image[] lifeIcons;
    private static int hudIconWidth;
    private static int hudIconHeight;
    /**
     * A 144 by 64 picture of 9 by 4 cells, each 16 pixels, filled from hudFrames and shown centred
     * on the view after phase 0.
     */
    public static Image hudBuffer;
    public static int hudX;
    public static int hudY;
	private static Graphics hudGraphics;
    private static Image[] hudFrames;
	/**
	 * First resource index of the 36-frame HUD group for this episode and sub-level; release frees
	 * this range.
	 */
	private static int hudFrameBase;
	/**
	 * Used first as the index 3 * episode + subLevel into the frame tables of loadEntities, then
	 * replaced by the variant index passed to Resources.loadImages.
	 */
	private static int hudFrameIndex;
	private static Actor player;
    /**
     * Every placed object of kinds 32, 64, 128, 256 and 512, kept sorted by y then x by addSprite.
     * updateFrame refills items from this list.
     */
    private static Actor[] objects;
    private static int objectCount;
    /**
     * Sorted subset of objects near the view. Objects outside it are not updated, tested against
     * the player or drawn here.
     */
    private static Actor[] items;
    private static int itemCount;
    /**
     * Actors updated every tick, in load order: kind-1 markers come first, kind 2 from
     * layerAStart, and kind 4 and later kinds from layerBStart.
     */
    private static Actor[] actors;
    private static int actorCount;
    /**
     * Bounds of the kind-2 actors within actors, recorded by loadEntities when it reaches kinds 2
     * and 4.
     */
    private static int layerAStart;
    private static int layerBStart;
    /**
     * Milliseconds summed over all ticks run; actors, hurtPlayer and the stage timing compare
     * against it.
     */
    private static int gameTime;
    private static int frameAccumulator;
    public static Random random = new Random();
    /**
     * Number of kind-128 records loaded in phase 0; startLevel resets it together with collected.
     */
    public static int switchTotal;
    public static int collected;
	private static boolean invulnerable;

    // LEVELSCENE ###################################################################################################################
    public static final void initBuffers()
    {
        // Must run before startLevel, because loadEntities reads items.length and paint draws
        // these buffers. With a 240 by 320 view the HUD sits at hudX 120 - 72 = 48 and hudY 160 -
        // 48 = 112.
        viewWidth = Display.screenWidth;
        viewHeight = Display.screenHeight;
        frameBuffer = Image.createImage(viewWidth, viewHeight);
        frameGraphics = frameBuffer.getGraphics();
        backBuffer = Image.createImage(viewWidth, viewHeight);
        backGraphics = backBuffer.getGraphics();
        hudBuffer = Image.createImage(144, 64);
        hudGraphics = hudBuffer.getGraphics();
        hudX = (viewWidth >> 1) - (hudBuffer.getWidth() >> 1);
        hudY = (viewHeight >> 1) - 3 * hudBuffer.getHeight() / 4;
        items = new Actor[24];
    }
	
    /**
     * Returns 0 until more than 50 ms have built up. Otherwise it runs one tick and ORs the
     * actors' update results, adding 1 when the whole view needs repainting. Early returns end the
     * tick: 2 when attempts are gone, 6 after the last phase, and a packed value for a pending
     * sprite.
     */
    public static final int updateFrame(int keys, int elapsed)
    {
		int result = 0;
        // The whole built-up time becomes one tick: calls of 20, 20 and 20 ms give a single 60 ms
        // tick on the third call.
        frameAccumulator += elapsed;
        if(frameAccumulator > 50)
        {
            gameTime += frameAccumulator;
            int tick = frameAccumulator;
            frameAccumulator = 0;
			
            // With cheats on, key bit 0x10000 during play jumps to the last phase. Tiles with no
            // solid bits are dropped, entities for phase maxStage - 1 are loaded and the full HUD
            // is revealed. pendingCount is zeroed, so the next tick reaches maxStage and ends the
            // level. The other key bit turns invulnerability on.
            if(GameMIDletECKO.cheatsEnabled)
			{
                if((keys & 0x10000) != 0)
                {
                    if(state == 0)
                    {
                        frameGraphics.setColor(0);
                        frameGraphics.fillRect(0, 0, viewWidth, viewHeight);
                        for(int i = tileImages.length - 1; i >= 0; i--)
                        {
                            if((tileFlags[i] & 0xf) == 0)
                            {
                                tileImages[i] = null;
                            }
                        }
                        phase = maxStage - 1;
                        loadEntities();
                        hudGraphics.setColor(0);
                        hudGraphics.fillRect(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
                        revealArea(0, 0, 9, 4);
                        pendingCount = 0;
                    }
                } else
                if((keys & 0x800000) != 0)
                {
                    invulnerable = true;
                }
            }
			
            if(state != 0)
            {
                if(state == 1)
                {
                    // State 1, set by startLevel: the timestamps of every actor and of the player
                    // start at the current time, the camera is placed and a full redraw is
                    // requested.
                    for(int i = actorCount - 1; i >= 0; i--)
                    {
                        actors[i].stamp = gameTime;
                        actors[i].lastTick = gameTime;
                    }

                    player.stamp = gameTime;
                    player.lastTick = gameTime;
                    player.flags &= ~Actor.DRAWN;
                    // Sets only the top two bits. The check in hurtPlayer compares against
                    // gameTime, so this value keeps that check from firing until pathIndex is
                    // reset.
                    player.pathIndex = 0xc0000000;
                    state = 0;
                    // Starting with prev equal to the camera makes paint do a full redraw rather
                    // than a scroll. For a player at x 300 with a 240 view, the camera starts at
                    // 60.
                    prevCameraX = cameraX = Math.max(0, player.posX - viewWidth);
                    prevCameraY = cameraY = Math.max(0, player.posY - viewHeight);
                    redraw = true;
					
                    // One message per episode, so episodeIndex must be 0 to 2.
                    int messages[] = {131075, 131076, 131077};
                    Messenger.post(messages[episodeIndex]);
                } else 
				if(state == 2)
                {
                    // State 2 lasts while the game state set on entry stays 3, and only the exit
                    // sprite is updated meanwhile. When the game state changes, phase 1 first
                    // blanks the HUD picture and the frame buffer, then state 4 resumes play.
                    if(GameMIDletECKO.gameState != 3)
                    {
                        if(phase == 1)
                        {
                            hudGraphics.setColor(0);
                            hudGraphics.fillRect(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
                            frameGraphics.setColor(0);
                            frameGraphics.fillRect(0, 0, viewWidth, viewHeight);
                            Messenger.post(131078);
                        }
                        state = 4;
                    } else
                    {
                        result |= exitSprite.update(gameTime, tick, cameraX, cameraY, viewWidth, viewHeight);
                        Display.setOffset(-cameraX, -cameraY);
                    }
					
                    return result;
                } else 
				if(state == 3)
                {
                    Messenger.post(131079);
                    return 6;
                } else
				if(state == 4)
                {
                    // Resuming: the player's stamp moves forward by the time since the phase
                    // ended, so the pause does not count.
                    player.stamp += gameTime - stageStartTime;
					// Forces prevCameraX to differ from cameraX, so the next tick treats the
					// camera as moved and spawns the visible objects again.
					prevCameraX = cameraX - 1;
                    state = 0;
                    // Restarts the hurt timer, so hurtPlayer costs no attempt for 3000 ms after
                    // resuming.
                    player.pathIndex = gameTime;
                    return 0;
                }
            }
			
            // A sprite handed over in player.next is reported once. The link is cleared, and the
            // sprite's first parameter is returned in the upper 16 bits with 2 and 8 set below.
            if(player.next != null)
            {
                Actor pendingSprite = player.next;
                player.next = null;
                return pendingSprite.params[0] << 16 | 2 | 8;
            }
			
            // With no pending objects left the phase ends. stageStartTime records when, for the
            // state-4 adjustment. Unless the new phase reaches maxStage, the player's BLINK flag
            // is cleared and state 2 waits on the game state.
            if(pendingCount == 0)
            {
                stageStartTime = gameTime;
                phase++;
				
                // Entering phase 1 also picks the exit sprite, the last kind-512 entry in items.
                if(phase == 1)
                {
                    for(int i = itemCount - 1; i >= 0; i--)
                    {
                        if(items[i].kind == 512)
                        {
                            exitSprite = items[i];
                            break;
                        }
                    }
					
                    Messenger.post(589825);
                    GameMIDletECKO.setGameState(3);
                    player.flags &= ~Actor.BLINK;
                    state = 2;
                    return result;
                }
				
                // Reaching maxStage ends the level: state 3 posts its message and returns 6 on the
                // next tick.
                if(phase < maxStage)
                {
                    GameMIDletECKO.setGameState(3);
                    player.flags &= ~Actor.BLINK;
                    state = 2;
                } else
                {
                    state = 3;
                    Display.invalidate(0, 0, viewWidth, viewHeight);
                    return (result |= 1);
                }
				
                return result;
            }
			
            // Reached when attempts run out, either through hurtPlayer or by falling past the
            // bottom of the map.
            if(attemptsLeft == 0)
            {
                Messenger.post(131080);
                return 2;
            }
			
            // Both values are kept so that the icon strip is invalidated only when attempts or the
            // icon style change. lifeIconStyle restarts at 0, so actors must raise it on every
            // tick to keep a higher style.
            int prevAttempts = attemptsLeft;
            int prevIconStyle = lifeIconStyle;
            lifeIconStyle = 0;
			
            // Order matters. All actors advance, then kind-2 and kind-32/64 contacts are resolved,
            // then the player is swept through the tiles. The remaining actor and item contacts
            // run afterwards with the corrected position.
            player.advance(keys, gameTime, tick);
			
            for(int i = actorCount - 1; i >= 0; i--)
            {
                actors[i].advance(keys, gameTime, tick);
            }
			
            // Mask 2 selects kind 2, which loadEntities stores between layerAStart and
            // layerBStart; mask 96 on items selects kinds 32 and 64.
            resolveCollisions(player, actors, layerAStart, layerBStart, 2);
            resolveCollisions(player, items, 0, itemCount, 96);
			
            moveSprite(player, false);
			
            if(player.posX < 0)
            {
                player.posX = 0;
            }
			
            if(player.posX > mapWidth - player.width)
            {
                player.posX = mapWidth - player.width;
            }
			
            if(player.posY < 0)
            {
                player.posY = 0;
            }
			
            // Touching the map bottom clamps the player there and zeroes attempts, which ends the
            // level on the next tick.
            if(player.posY > mapHeight - player.height)
            {
                player.posY = mapHeight - player.height;
                attemptsLeft = 0;
            }
			
            // player.owner is the 4 by 4 marker made in loadEntities. It is centred over the
            // player, 32 pixels up: a 13-wide player at x 100 puts it at 100 + 6 - 2 = 104.
            Actor owner = player.owner;
            owner.posX = player.posX + (player.width >> 1) - (owner.width >> 1);
            owner.posY = player.posY - 32;
			
            // Each actor from layerBStart up is tested against every earlier actor, with a mask
            // chosen by its own kind. 8198 selects kinds 2, 4 and 8192 for kind 4, 6 selects kinds
            // 2 and 4 for kind 16, and 22 adds kind 16 for kinds 32768 and 65536.
            for(int actorIndex = actorCount - 1; actorIndex >= layerBStart; actorIndex--)
            {
                Actor actor = actors[actorIndex];
                int kind = actor.kind;
                int mask = 0;
			
                switch(kind)
				{
					case 4:
						mask = 8198;
						break;
					case 16: 
						mask = 6;
						break;
					case 32768:
					case 65536:
						mask = 22;
						break;
				}
			
                if(mask != 0)
                {
                    resolveCollisions(actor, actors, 0, actorIndex, mask);
                }
            }
			
            // 104460 selects kinds 4, 8, 2048, 4096, 32768 and 65536 over all actors; kind 2 was
            // already handled before the tile sweep.
            resolveCollisions(player, actors, 0, actorCount, 104460);
			
            // 896 selects kinds 128, 256 and 512 among the items.
            resolveCollisions(player, items, 0, itemCount, 896);
			
            result |= player.update(gameTime, tick, cameraX, cameraY, viewWidth, viewHeight);
            boolean facingLeft = (player.flags & Actor.HFLIP) != 0;
			
            if(facingLeft)
			{
                // Keeps 25% of the view width behind the player, so the rest lies ahead in the
                // facing direction. For example, with a 240 view 60 pixels lie behind.
                cameraX = player.posX + player.width + (viewWidth * 25) / 100 - viewWidth;
			} else
			{
				// Facing right, 25% of the view lies behind the player: with a 240 view and the
				// player at 500, the target is 440.
				cameraX = player.posX - (viewWidth * 25) / 100;
			}
			
            // Eases the camera only while it is still catching up, or while PREV_HFLIP differs from
            // HFLIP, the facing flag. Otherwise it snaps to the target.
            if((scrollVelX != 0) || ((player.flags & Actor.PREV_HFLIP) != 0) != ((player.flags & Actor.HFLIP) != 0))
            {
				// Each tick adds the distance to the target, in 12-bit fixed point and capped at
				// maxStep, to the carried remainder, then moves by its whole-pixel part. For a 60
				// ms tick maxStep is 91914, about 22 pixels. A target 100 pixels away moves the
				// camera 22 pixels and carries 1802; a target 5 pixels away is reached at once.
				int oldX = cameraX;
                int dx = cameraX - prevCameraX;
                int maxStep = tick * 2 * 765952 / 1000;
				
                if(dx < 0)
                {
                    int stepX;
                    if((stepX = (-dx) << 12) < maxStep)
                    {
						scrollVelX -= stepX;
					} else
					{
						scrollVelX -= maxStep;
					}
				} else
				{
					int stepX;
                    if((stepX = (dx) << 12) < maxStep)
                    {
						scrollVelX += stepX;
					} else
					{
						scrollVelX += maxStep;
					}
				}
				
                int stepX = scrollVelX >> 12;
                cameraX = prevCameraX + stepX;
                scrollVelX -= stepX << 12;
				
                // Still short of the target with no remainder left: the value 1 keeps the easing
                // test true next tick. Once on target the remainder is dropped and the camera
                // snaps again.
                if(cameraX != oldX && scrollVelX == 0)
				{
					scrollVelX = 1;
                } else
				if(cameraX == oldX)
				{
					scrollVelX = 0;
                }
            } 
			
            boolean easeY = false;
            int playerState = player.state;
			
            // Vertical target: in player state 3 with no vertical fraction, the player's top sits
            // 25% down the view and the camera eases. Otherwise the player's bottom sits 25% above
            // the view's bottom, and the camera eases only in player state 0 while moving up, else
            // it snaps.
            if(playerState == 3 && player.fracY == 0)
            {
                cameraY = player.posY - (viewHeight * 25) / 100;
                easeY = true;
            } else
			{
                cameraY = player.posY + player.height + (viewHeight * 25) / 100 - viewHeight;
				if(playerState == 0 && cameraY < prevCameraY)
					easeY = true;
            }
			
            if(easeY)
            {
                int oldY = cameraY;
                int dy = cameraY - prevCameraY;
                // The vertical cap is half the view height per second: a 60 ms tick with a 320
                // view gives 39321, about 9.6 pixels.
                int maxStepY = (tick << 12) * (viewHeight >> 1) / 1000;
				
                if(dy < 0)
                {
					int stepY;
                    if((stepY = (-dy) << 12) < maxStepY)
                    {
						scrollVelY -= stepY;
					} else
					{
						scrollVelY -= maxStepY;
					}
				} else
				{
                    int stepY;
                    if((stepY = (dy) << 12) < maxStepY)
                    {
						scrollVelY += stepY;
					} else
					{
						scrollVelY += maxStepY;
					}
				}
				
				int stepY = scrollVelY >> 12;
                cameraY = prevCameraY + stepY;
                scrollVelY -= stepY << 12;
				
                if(cameraY == oldY)
                {
					scrollVelY = 0;
				}
				
                if(cameraY < oldY && !easeY)
				{
					cameraY = oldY; 
					scrollVelY = 0;
				}
			}
			
            // Clamping zeroes the easing carry, so easing stops at the map edge.
            if(cameraX < 0)
			{
                cameraX = 0;
                scrollVelX = 0;
            }
			
            if(cameraX > mapWidth - viewWidth)
            {
				cameraX = mapWidth - viewWidth;
                scrollVelX = 0;
            }
			
            if(cameraY < 0)
			{
                cameraY = 0;
                scrollVelY = 0;
            }
			
            if(cameraY > mapHeight - viewHeight)
            {
				cameraY = mapHeight - viewHeight;
                scrollVelY = 0;
            }
			
            // DRAWN is cleared before each update, so the update decides again whether the actor
            // is drawn this frame.
            for(int i = actorCount - 1; i >= 0; i--)
            {
				Actor actor = actors[i];
				actor.flags &= ~Actor.DRAWN;
                result |= actor.update(gameTime, tick, cameraX, cameraY, viewWidth, viewHeight);
            }
			
            for(int i = itemCount - 1; i >= 0; i--)
            {
                result |= items[i].update(gameTime, tick, cameraX, cameraY, viewWidth, viewHeight);
            }
			
            Display.setOffset(-cameraX, -cameraY);
			
            // Only the icon strip at the top is invalidated, and only on change.
            if(lifeIconStyle != prevIconStyle || attemptsLeft != prevAttempts)
            {
                Display.invalidate(0, 0, viewWidth, hudIconHeight);
            }

            // After phase 0 the HUD rectangle is repainted every tick.
            if(phase > 0)
            {
                Display.invalidate(hudX, hudY, 144, 64);
            }
			
            // prev holds the last painted position, so a camera change that has not been painted
            // yet counts as a move on every tick until paint runs.
            boolean cameraMoved = cameraX != prevCameraX || cameraY != prevCameraY;
			
            if(redraw || cameraMoved)
            {
                result |= 1;
                Display.invalidate(0, 0, viewWidth, viewHeight);
				
                if(cameraMoved)
                {
					int drawRight = cameraX + viewWidth;
                    int drawBottom = cameraY + viewHeight;
					
					// items is sorted by y then x, so entries starting at or below the new bottom
					// sit at its tail and are cut by lowering itemCount. The scan stops at the
					// first entry that starts higher.
					if(cameraY < prevCameraY)
                    {
						for(int i = itemCount - 1; i >= 0; i--)
						{
							Actor actor;
							if((actor = items[i]).posY >= drawBottom)
							{
								itemCount--;
							} else
							{
								break;
							}
						}
					} else 
					if(cameraY > prevCameraY)
					{
						// Moving down, entries wholly above the new top are removed from the front
						// by shifting the array, and the same index is tested again. The scan
						// stops at the first entry starting at or below the new top.
						for(int i = 0; i < itemCount; i++)
						{
							Actor actor;
							if((actor = items[i]).posY + actor.height < cameraY)
							{
								if(--itemCount > i)
								{
									System.arraycopy(items, i + 1, items, i, itemCount - i);
									i--;
								}
							} else
							if(actor.posY >= cameraY)
							{
								break;
							}
						}
                    }
					
					// Horizontal culling scans the whole list, because y-then-x order does not
					// group entries by x. Scanning backward keeps the shifts from skipping
					// entries.
					if(cameraX < prevCameraX)
                    {
						for(int i = itemCount - 1; i >= 0; i--)
                        {
                            Actor actor;
                            if((actor = items[i]).posX >= drawRight)
                            {
								itemCount--;
								if(itemCount > i)
								{
									System.arraycopy(items, i + 1, items, i, itemCount - i);
								}
							}
                        }
                    } else
					if(cameraX > prevCameraX)
                    {
						for(int i = itemCount - 1; i >= 0; i--)
                        {
							Actor actor;
							if((actor = items[i]).posX + actor.width < cameraX)
                            {
								itemCount--;
								if(itemCount > i)
								{
									System.arraycopy(items, i + 1, items, i, itemCount - i);
								}
							}
                        }
                    }
					
					// Objects enter items only when they come into view. Sorting by y lets each
					// pass stop at the first object outside the newly exposed band. Kind 128 needs
					// ALIVE before it can appear.
					if(cameraY < prevCameraY)
                    {
						for(int i = 0; i < objectCount; i++)
                        {
							Actor actor;
							if((actor = objects[i]).kind != 128 || (actor.flags & Actor.ALIVE) != 0)
							{
								// An object starting at or below the old top marks the end of the
								// new band. The inner loop offers objects from there to the new
								// bottom that overlap horizontally, which covers columns exposed
								// by a diagonal move, and then the scan ends.
								if(actor.posY >= prevCameraY)
                                {
									for(int j2 = i; j2 < objectCount; j2++)
                                    {
										Actor actor2;
										if((actor2 = objects[j2]).posY >= drawBottom)
                                        {
											break;
										}
										if(actor2.posX + actor2.width > cameraX && actor2.posX < drawRight)
                                        {
											addSprite(actor2, 2);
                                        }
                                    }
									
                                    break;
								}
								// Objects starting above the old top are offered when they reach
								// below the new top and overlap the view horizontally.
								if(actor.posY + actor.height > cameraY && actor.posX + actor.width > cameraX && actor.posX < drawRight)
                                {
									addSprite(actor, 2);
                                }
							}
                        }
                    } else 
					if(cameraY > prevCameraY)
                    {
						// drawTop is the old bottom edge. The list is walked from its end, so
						// objects at or below it, in the new band, come first.
						int drawTop = prevCameraY + viewHeight;
						for(int i = objectCount - 1; i >= 0; i--)
                        {
							Actor actor;
							if((actor = objects[i]).kind != 128 || (actor.flags & Actor.ALIVE) != 0)
							{
								// An object starting above the old bottom ends the band. The inner
								// loop walks back through objects starting at or below the old top
								// and offers those that overlap horizontally, then the scan ends.
								if(actor.posY < drawTop)
                                {
									for(int j2 = i; j2 >= 0; j2--)
									{
										Actor actor2;
										if((actor2 = objects[j2]).posY >= prevCameraY)
										{
											if(actor2.posX + actor2.width > cameraX && actor2.posX < drawRight)
											{
												addSprite(actor2, 2);
											}
										} else 
										{
											break;
										}
									}
									
									break;
								}
								
								if(actor.posY < drawBottom && actor.posX + actor.width > cameraX && actor.posX < drawRight)
								{
									addSprite(actor, 2);
								}
                            }
						}
					} else
					if(cameraX != prevCameraX)
                    {
						// Only horizontal movement: every object overlapping the view is offered
						// again. addSprite ignores sprites that are already listed.
						for(int i = 0; i < objectCount; i++)
                        {
							Actor actor;
							if((actor = objects[i]).kind != 128 || (actor.flags & Actor.ALIVE) != 0)
							{
								if(actor.posY >= drawBottom)
                                {
									break;
								}
								if(actor.posY + actor.height > cameraY && actor.posX + actor.width > cameraX && actor.posX < drawRight)
                                {
									addSprite(actor, 2);
								}
							}
                        }
                    }
                }
            }
			
            return result;
        }
        return 0;
    }
	
	/**
	 * Keeps the highest style asked for during a tick, since updateFrame resets the style to 0
	 * before actors run. Values index lifeIcons, 0 to 2.
	 */
	public static final void raiseLifeIconStyle(int style)
	{
		if(style > lifeIconStyle)
		{
			lifeIconStyle = style;
		}
	}
	
    /**
     * Costs one attempt when over 3000 ms have passed since player.pathIndex was last set, then
     * restarts the timer. With cheats on and invulnerability switched on, this never triggers.
     */
    public static final void hurtPlayer()
    {
        if(!GameMIDletECKO.cheatsEnabled || !invulnerable)
        {
            // A hit at gameTime 10000 costs an attempt and restarts the timer; a hit at 12500 is
            // ignored and one at 13001 counts again.
            if(gameTime - player.pathIndex > 3000)
            {
                attemptsLeft--;
                player.pathIndex = gameTime;
                Messenger.alert(200);
            }
        }
    }

	/**
	 * The player's top edge in screen pixels below the top of the view.
	 */
	public static final int getPlayerDepth()
	{
		return player.posY - cameraY;
	}
	
    /**
     * listId 0 appends to actors. listIds 1 and 2 insert into objects or items in y-then-x order
     * and skip a sprite already met during that scan.
     */
    public static final void addSprite(Actor sprite, int listId)
    {
		Actor list[] = null;
        int count = 0;
		
		switch(listId)
		{
			case 0:
				list = actors;
				count = actorCount;
				break;
			case 1:
				list = objects;
				count = objectCount;
				break;
			case 2:
				list = items;
				count = itemCount;
				break;
		}
		
        int length;
        // A zero-length array, which loadEntities creates when a list has no records, is replaced
        // by one of 8; a full array is doubled with its entries copied.
        if((length = list.length) == 0)
        {
            list = new Actor[8];
        } else
		{
			if(count == length)
            {
                Actor oldList[] = list;
                list = new Actor[length * 2];
                System.arraycopy(oldList, 0, list, 0, length);
            }
		}
		
        boolean inserted = false;
        if(listId != 0)
        {
            int posX = sprite.posX;
            int posY = sprite.posY;
			
            // keep the list sorted by y, then by x
            for(int idx = 0; idx < count; idx++)
            {
                Actor other = list[idx];
				
                if(sprite == other)
				{
					inserted = true;
					break;
				}
			
                // Skips entries above the sprite, or on the same y at or left of it; the first
                // other entry is shifted right to make room. With entries (y 10, x 5), (20, 3),
                // (20, 9), a sprite at (20, 4) goes to index 2.
                if(posY >= other.posY ? posY != other.posY || posX >= other.posX : false)
                    continue;
				
                System.arraycopy(list, idx, list, idx + 1, count - idx);
                list[idx] = sprite;
                inserted = true;
                count++;
                break;
			}
        }
		
        // Appended when listId is 0 or when the sprite sorts after every entry.
        if(!inserted)
        {
            list[count] = sprite;
            count++;
        }
		
		// Written back because the array may have been replaced.
		switch(listId)
		{
			case 0:
				actors = list;
				actorCount = count;
				break;
			case 1:
				objects = list;
				objectCount = count;
				break;
			case 2:
				items = list;
				itemCount = count;
				break;
		}
    }

    /**
     * Removes only from actors, the first match counting from the end, and shifts the later
     * entries down; objects and items keep their references.
     */
    public static final void removeSprite(Actor sprite)
    {
        for(int i = actorCount - 1; i >= 0; i--)
        {
            if(sprite == actors[i])
            {
                actors[i] = null;
                System.arraycopy(actors, i + 1, actors, i, (actorCount - i) - 1);
                actorCount--;
                break;
            }
        }
    }

    /**
     * Converts pixels to a 24-pixel cell and returns the flags of its layer-3 tile: x 50, y 30
     * reads row 1, column 2. There is no bounds check, so the point must lie on the map.
     */
    public static final int getTileFlags(int x, int y)
    {
        return tileFlags[tileLayers[3][y / 24][x / 24]];
    }

    /**
     * Tests sprite against others[startIdx..endIdx). Only entries with ALIVE and COLLIDABLE set,
     * and with a kind bit in bitmask, are checked. Both sides get onContact with positions at the
     * contact time. Only a contact either side reports lowers hitTime, so later pairs must happen
     * earlier to count.
     */
    private static void resolveCollisions(Actor sprite, Actor others[], int startIdx, int endIdx, int bitmask)
    {
		// moveX and moveY are the sprite's full motion this tick, used to place it at the contact
		// time.
		sweepLeft = sprite.prevPosX;
        sweepRight = sweepLeft + sprite.width - 1;
        sweepTop = sprite.prevPosY;
        sweepBottom = sweepTop + sprite.height - 1;
		
        int moveX = sprite.posX - sprite.prevPosX;
        int moveY = sprite.posY - sprite.prevPosY;
		
        hitTime = 4096;
		
        for(int idx = startIdx; idx < endIdx; idx++)
        {
            Actor other;
            if(((other = others[idx]).flags & Actor.ALIVE) == 0 || (other.flags & Actor.COLLIDABLE) == 0 || (other.kind & bitmask) == 0)
                continue;
			
            int otherPrevX = other.prevPosX;
            int otherPrevY = other.prevPosY;
            int otherRight = otherPrevX + other.width - 1;
            int otherBottom = otherPrevY + other.height - 1;
			
            int otherVelX = other.posX - other.prevPosX;
            int otherVelY = other.posY - other.prevPosY;
			
            // Relative motion: the other actor is treated as fixed at its previous position, so
            // computeSweep, which reads these fields, tests a single moving box.
            deltaX = moveX - otherVelX;
            deltaY = moveY - otherVelY;
			
            int t;
            // A quick rejection per axis comes before computeSweep. On a moving axis, the span
            // swept along that axis must meet the other's span; on a still axis, the spans must
            // already overlap. Only a time from 0 to the current hitTime is kept.
            if((!(deltaX < 0) || (sweepRight >= otherPrevX && (sweepLeft + deltaX) <= otherRight)) && (deltaX != 0 || sweepRight >= otherPrevX && sweepLeft <= otherRight) && 
					(!(deltaX > 0) || (sweepLeft <= otherRight && (sweepRight + deltaX) >= otherPrevX)) && (!(deltaY < 0) || (sweepBottom >= otherPrevY && (sweepTop + deltaY) <= otherBottom)) && (deltaY != 0 || sweepBottom >= otherPrevY && sweepTop <= otherBottom) && 
					(!(deltaY > 0) || (sweepTop <= otherBottom && (sweepBottom + deltaY) >= otherPrevY)) && (t = computeSweep(otherPrevX, otherPrevY, otherRight, otherBottom)) >= 0 && t <= hitTime)
			{
				// Positions at contact: moving 8 pixels with t 2048 adds 4.
				int px = sweepLeft + ((moveX * t) >> 12);
                int py = sweepTop + ((moveY * t) >> 12);
				
                int rightA = (px + sprite.width) - 1;
                int bottomA = (py + sprite.height) - 1;
				
                int ox = otherPrevX + ((otherVelX * t) >> 12);
                int oy = otherPrevY + ((otherVelY * t) >> 12);
                int rightB = (ox + other.width) - 1;
				
                // computeSweep times contact to one pixel before overlap, so at t the boxes are
                // still apart on the approach axis and this finds the side. Vertical separation is
                // tested first; 0 means the boxes overlapped from the start.
                if(py > (oy + other.height - 1))
                {
                    hitSide = 12;
                } else 
				if(bottomA < oy)
                {
                    hitSide = 3;
                } else
				if(px > rightB)
                {
                    hitSide = 10;
                } else
				if(rightA < ox)
                {
                    hitSide = 5;
                } else
				{
					hitSide = 0;
                }
				
                boolean hit = sprite.onContact(other, hitSide, px, py, gameTime);
				
                // mirror the side for the other sprite
                switch(hitSide)
				{
					case 5:
						hitSide = 10;
						break;
					case 10:
						hitSide = 5;
						break;
					case 3:
						hitSide = 12;
						break;
					case 12:
						hitSide = 3;
						break;
					default:
						break;
				}
				
                // The other actor gets the mirrored side and its own position at contact.
                hit |= other.onContact(sprite, hitSide, ox, oy, gameTime);
				
                if(hit)
                {
                    hitTime = t;
				}
			}
        }
    }

    /**
     * Sweeps the sprite's box from its previous to its current position through layer 3. The cell
     * of the edge behind the motion is walked along a Bresenham line, traceSpriteCells tests the
     * cells ahead of it, and the earliest hit goes to sprite.steer. One nested call then sweeps
     * again from the sprite's state after steer; the nested flag stops further repeats.
     */
    private static void moveSprite(Actor sprite, boolean nested)
    {
		// A 13 by 40 player covers 1 by 2 cells, so spanCols becomes 2 and spanRows 3.
		spanCols = sprite.width / 24;
        if(sprite.width % 24 > 0)
        {
            spanCols++;
		}
        spanRows = sprite.height / 24;
        if(sprite.height % 24 > 0)
        {
            spanRows++;
		} 	
		
        if(spanCols == 0)
        {
            spanCols = 1;
		}
		
        if(spanRows == 0)
        {
            spanRows = 1;
		}
		
        spanCols++; 
		spanRows++;
		
		sweepLeft = sprite.prevPosX;
        sweepRight = sweepLeft + sprite.width - 1;
        sweepTop = sprite.prevPosY;
        sweepBottom = sweepTop + sprite.height - 1;
		
        hitTime = 4096;
		hitSide = 0;
        deltaX = sprite.posX - sprite.prevPosX;
        deltaY = sprite.posY - sprite.prevPosY;
		
        // Without motion nothing is tested and hitTime stays 4096.
        if(deltaX == 0 && deltaY == 0)
        {
            return;
		}
		
        // Moving left follows the right edge, otherwise the left edge, from the old position to
        // the new one; the vertical case follows the bottom or the top in the same way. Each is
        // the edge behind the motion, and the trace covers the cells ahead of it.
        if(deltaX < 0)
        {
            cellLeft = (sprite.prevPosX + sprite.width - 1) / 24;
            cellRight = (sprite.posX + sprite.width - 1) / 24;
        } else
        {
            cellLeft = sprite.prevPosX / 24;
            cellRight = sprite.posX / 24;
        }
		
        if(deltaY < 0)
        {
            cellTop = (sprite.prevPosY + sprite.height - 1) / 24;
            cellBottom = (sprite.posY + sprite.height - 1) / 24;
        } else
        {
            cellTop = sprite.prevPosY / 24;
            cellBottom = sprite.posY / 24;
        }
		
        // Both ends are clamped into the map, so the line never leaves the layer arrays.
        if(cellLeft < 0)
        {
            cellLeft = 0;
        }
		
        if(cellRight < 0)
        {
            cellRight = 0;
		}
		
        if(cellTop < 0)
        {
            cellTop = 0;
		}
		
        if(cellBottom < 0)
        {
            cellBottom = 0;
		}
		
        if(cellLeft >= mapCols)
        {
			cellLeft = mapCols - 1;
        }
        if(cellRight >= mapCols)
        {
            cellRight = mapCols - 1;
		}
		
        if(cellTop >= mapRows)
        {
            cellTop = mapRows - 1;
		}
		
        if(cellBottom >= mapRows)
        {
            cellBottom = mapRows - 1;
		}
		
        int dx;
        if((dx = cellRight - cellLeft) < 0)
        {
            dx = -dx;
		}
		
        int dy;
        if((dy = cellBottom - cellTop) < 0)
        {
			dy = -dy;
		}
		
        // walk the cells along the movement line (Bresenham)
        boolean swapped = dy > dx;
        if(swapped)
        {
            int swap = cellLeft;
            cellLeft = cellTop;
            cellTop = swap;
			
            swap = cellRight;
            cellRight = cellBottom;
            cellBottom = swap;
			
            swap = dx;
            dx = dy;
            dy = swap;
        }
		
        int accum = 0;
        int fromX = cellLeft;
        int fromY = cellTop;
		
        int xStep = 1;
        if(cellLeft > cellRight)
        {
            xStep = -1;
        }
		
        int yStep = 1;
        if(cellTop > cellBottom)
        {
            yStep = -1;
		}
		
        // End of the major axis, taken before the axes are swapped back.
        int limitX = cellRight;
        if(swapped)
        {
			int swap = cellLeft;
            cellLeft = cellTop;
            cellTop = swap;
			
            swap = cellRight;
            cellRight = cellBottom;
            cellBottom = swap;
        }
		
        // Turns the ends into a window with cellLeft at or below cellRight, widened by the span
        // toward the motion but not past the cells the box covers at its new position. Moving
        // right from x 40 to 70 with width 13, columns 1 to 2 widen to 3, which (70 + 12) / 24
        // allows.
        if(deltaX < 0)
        {
			int swap = cellLeft;
            cellLeft = cellRight;
            cellRight = swap;
			
            cellLeft -= spanCols;
            if(cellLeft < sprite.posX / 24)
            {
                cellLeft = sprite.posX / 24;
            }
            if(cellLeft < 0)
            {
                cellLeft = 0;
            }
		} else
        {
            cellRight += spanCols - 1;
            if(cellRight > (sprite.posX + sprite.width - 1) / 24)
            {
                cellRight = (sprite.posX + sprite.width - 1) / 24;
            }
            if(cellRight >= mapCols)
            {
				cellRight = mapCols - 1;
            }
        }
		
        if(deltaY < 0)
        {
            int swap = cellTop;
            cellTop = cellBottom;
            cellBottom = swap;
            cellTop -= spanRows;
            if(cellTop < sprite.posY / 24)
            {
                cellTop = sprite.posY / 24;
            }
            if(cellTop < 0)
            {
                cellTop = 0;
            }
		} else
        {
            cellBottom += spanRows - 1;
            if(cellBottom > (sprite.posY + sprite.height - 1) / 24)
            {
                cellBottom = (sprite.posY + sprite.height - 1) / 24;
            }
            if(cellBottom >= mapRows)
            {
                cellBottom = mapRows - 1;
            }
        }
		
        // fromX and fromY follow the major and minor axes. When the axes are swapped the major
        // axis is rows, so the row index is always passed first.
        if(swapped)
        {
            traceSpriteCells(sprite, fromX, fromY);
        } else
        {
			traceSpriteCells(sprite, fromY, fromX);
        }
		
        // Bresenham step: the minor axis advances when twice the error reaches the major length.
        // Over 4 columns and 1 row, the row changes on the second step.
        while(fromX != limitX)
        {
			fromX += xStep;
            accum += dy;
            if(2 * accum >= dx)
            {
                fromY += yStep;
                accum -= dx;
            }
            if(swapped)
            {
                traceSpriteCells(sprite, fromX, fromY);
            } else
            {
                traceSpriteCells(sprite, fromY, fromX);
            }
        }
		
        // clear the visited marks
        short rows[][] = tileLayers[3];
        // traceSpriteCells marks only cells inside this window, so this loop removes every mark;
        // paintTiles and getTileFlags read layer 3 as a plain index.
        for(int y = cellTop; y <= cellBottom; y++)
        {
			short row[] = rows[y];
            for(int x = cellLeft; x <= cellRight; x++)
            {
                row[x] &= 0xfeff;
            }
        }
		
        // The contact position comes from the earliest hitTime: moving 30 pixels with hitTime 2048
        // stops 15 pixels from the start.
        if(hitTime < 4096)
        {
            int hx = sweepLeft + ((deltaX * hitTime) >> 12);
            int hy = sweepTop + ((deltaY * hitTime) >> 12);
			
            sprite.steer(hitSide, hx, hy);
			
            if(!nested)
            {
                moveSprite(sprite, true);
            }
        }
    }

    /**
     * Tests up to spanRows rows by spanCols columns, starting at cell (fixedIdx, varIdx), stepping
     * each way in the direction of motion and stopping at the window's edge. Each unmarked cell is
     * marked, and a solid one lowers hitTime and sets hitSide when it is entered earlier.
     */
    private static void traceSpriteCells(Actor sprite, int fixedIdx, int varIdx)
    {
        int rowIdx = fixedIdx;
        short[][] rows = tileLayers[3];
		
        for(int rowStep = 0; rowStep < spanRows && rowIdx >= cellTop; rowStep++)
        {
            if(rowIdx > cellBottom)
				break;
			
            short[] row = rows[rowIdx];
            int colIdx = varIdx;
			
            for(int colStep = 0; colStep < spanCols; colStep++)
            {
                if(colStep > 0)
                {
					if(deltaX < 0)
					{
						colIdx--;
					} else
					{
						colIdx++;
					}
                }
				
                if(colIdx < cellLeft || colIdx > cellRight)
                    break;
				
                short cell;
				// Bit 0x100 marks a cell already tested in this sweep; the low byte is its tile
				// index.
				boolean visited = ((cell = row[colIdx]) & 0x100) != 0;
                int tileIdx = cell & 0xff;
				
                if(!visited)
                {
                    row[colIdx] = (short)(tileIdx | 0x100);
					short tflags;
					
                    if(!(((tflags = tileFlags[tileIdx]) & 0xf) == 0))
                    {
						int tx;
                        int tileRight = (tx = colIdx * 24) + 24 - 1;
						int ty;
                        int tileBottom = (ty = rowIdx * 24) + 24 - 1;
						int frac;
                        if(!((frac = computeSweep(tx, ty, tileRight, tileBottom)) < 0))
                        {
							// Tiles with 1 to 14 in the low nibble are partial and may be tested
							// against a diagonal; 15 is a full block, handled further down.
							if((tflags & 0xf) != 15)
                            {
                                int posX = sprite.posX;
                                int posY = sprite.posY;
                                int prevX = sprite.prevPosX;
                                int prevY = sprite.prevPosY;
								
                                // mirror the movement for partially solid tiles
                                int side;
                                // side holds the clear bits. The motion is reflected about the
                                // tile's centre lines so that each orientation reduces to one
                                // case: a box from 50 to 62 in the tile starting at 48 maps to 57
                                // to 69, two pixels from each edge.
                                if((((side = ~tflags & 0xf) & 5) != 0))
                                {
                                    posX = 2 * (tx + 12) - posX - sprite.width;
                                    prevX = 2 * (tx + 12) - prevX - sprite.width;
                                }
								
                                if((side & 0xc) != 0)
                                {
                                    posY = 2 * (ty + 12) - posY - sprite.height;
                                    prevY = 2 * (ty + 12) - prevY - sprite.height;
                                }
								
                                int sdx = posX - prevX;
                                int sdy = posY - prevY;
                                int startX = prevX;
                                int startY = prevY;
                                int endY = prevY + sprite.height - 1;
                                int ax = startX + ((sdx * frac) >> 12);
                                int ay = startY + ((sdy * frac) >> 12);
								
                                // When the box's bottom-left corner, in the reflected frame and at
                                // the time the box enters the tile, is right of the left edge and
                                // above the bottom, the corner's path is intersected with the
                                // diagonal x - y = tx - ty.
                                if(ax > tx && ay + sprite.height - 1 < tileBottom)
                                {
                                    int adx = sdx;
                                    if(sdx < 0)
                                    {
										adx = -adx;
                                    }
									
                                    int ady = sdy;
                                    if(sdy < 0)
                                    {
										ady = -ady;
                                    }
									
                                    int ft = 0;
                                    // Solves for the crossing x when horizontal motion is larger,
                                    // else for y. A path parallel to the diagonal, or a crossing
                                    // outside the tile, skips the cell. ft is the crossing time as
                                    // a fraction of the move.
                                    if(adx > ady)
                                    {
                                        if(!((sdx - sdy == 0) || (ax = (sdx * (tx - ty + endY) - sdy * startX) / (sdx - sdy)) < tx || ax > tileRight))
                                        {
											ft = ((startX - ax) << 12) / -sdx;
										} else
										{
											continue;
										}
									} else 
									if(!((sdy - sdx == 0) || (ay = (sdy * (ty - tx + startX) - sdx * endY) / (sdy - sdx)) < ty || ay > tileBottom))
									{
										ft = ((ay - endY) << 12) / sdy;
                                    } else
									{
										continue;
									}
                                    // Only crossings within this move count. lim repeats the time
                                    // with one pixel taken off the distance, and is 0 when the
                                    // crossing lies at the start.
                                    if(ft >= 0 && ft <= 4096)
                                    {
										int lim;
                                        if(adx > ady)
                                        {
                                            lim = ((startX - ax - 1) << 12) / -sdx;
											if(startX == ax)
											{
												lim = 0;
											}
										} else
                                        {
                                            lim = ((ay - endY - 1) << 12) / sdy;
											if(endY == ay){
												lim = 0;
											}
										}

                                        if(lim < hitTime)
                                        {
                                            hitTime = lim;
                                            hitSide = side;
                                        }
                                    }
								} else 
                                
                                if(frac < hitTime)
                                {
                                    // Otherwise the box reached the tile's outer box earlier than
                                    // any stored hit. The hit takes the clear-bit mask as its side
                                    // when, in the reflected frame, the box was above the tile
                                    // with its right edge at or past the tile's left edge, or
                                    // right of the tile and not below it. Else the faces decide,
                                    // as for a full block.
                                    if((ay + sprite.height - 1 < ty && ax + sprite.width - 1 >= tx) || ax > tileRight && ay + sprite.height - 1 <= tileBottom)
                                    {
                                        hitTime = frac;
										hitSide = side;
									} else
									{
										// Same face choice as for a full block, made from the
										// sprite's real box at the entry time.
										int cx = sweepLeft + ((deltaX * frac) >> 12);
										int cy;
										if((cy = sweepTop + ((deltaY * frac) >> 12)) > tileBottom)
                                        {
                                            if(rowIdx + 1 < mapRows && (tileFlags[rows[rowIdx + 1][colIdx] & 0xff] & 3) != 0)
                                            {
												continue;
											}
											hitSide = 12;
                                        } else
										if(cy + sprite.height <= ty)
                                        {
                                            if(rowIdx - 1 >= 0 && (tileFlags[rows[rowIdx - 1][colIdx] & 0xff] & 0xc) != 0)
                                            {
												continue;
											}
											hitSide = 3;
                                        } else
										if(cx > tileRight)
                                        {
                                            if(colIdx + 1 < mapCols && (tileFlags[rows[rowIdx][colIdx + 1] & 0xff] & 5) != 0)
                                            {
												continue;
											}
                                            hitSide = 10;
                                        } else
                                        {
                                            if(colIdx - 1 >= 0 && (tileFlags[rows[rowIdx][colIdx - 1] & 0xff] & 0xa) != 0)
                                            {
												continue;
											}
                                            hitSide = 5;
                                        }
                                        hitTime = frac;
                                    }
                                }
							} else 
							if(frac < hitTime)
                            {
								// Full block: the side comes from the sprite's box at the entry
								// time, tested as below, above, right, else left. A face is
								// skipped when the neighbour across it has the matching bits (3
								// below, 0xc above, 5 right, 0xa left), so faces between two such
								// cells are not hits.
								int cx = sweepLeft + ((deltaX * frac) >> 12);
								int cy;
                                
								if((cy = sweepTop + ((deltaY * frac) >> 12)) > tileBottom)
                                {
                                    if(rowIdx + 1 < mapRows && (tileFlags[rows[rowIdx + 1][colIdx] & 0xff] & 3) != 0)
                                    {
										continue;
									}
									hitSide = 12;
                                } else
								if(cy + sprite.height <= ty)
                                {
                                    if(rowIdx - 1 >= 0 && (tileFlags[rows[rowIdx - 1][colIdx] & 0xff] & 0xc) != 0)
                                    {
										continue;
									}
									hitSide = 3;
                                } else
								if(cx > tileRight)
                                {
                                    if(colIdx + 1 < mapCols && (tileFlags[rows[rowIdx][colIdx + 1] & 0xff] & 5) != 0)
                                    {
										continue;
									}
                                    hitSide = 10;
                                } else
                                {
                                    if(colIdx - 1 >= 0 && (tileFlags[rows[rowIdx][colIdx - 1] & 0xff] & 0xa) != 0)
                                    {
										continue;
									}
									hitSide = 5;
                                }
                                hitTime = frac;
                            }
                        }
                    }
                }
            }
			
            // Rows advance in the direction of the motion.
            if(deltaY < 0)
            {
                rowIdx--;
            } else
            {
                rowIdx++;
            }
        }
    }

    // returns the 12-bit fixed point time of first overlap with the rectangle, or -1
    private static int computeSweep(int left, int top, int right, int bottom)
    {
		// The entry time per axis is the distance to one pixel short of the rectangle divided by
		// the speed; the later of the two is when the boxes meet. A right edge at 99 moving 20
		// toward a left edge at 110 gives (110 - 99 - 1) * 4096 / 20 = 2048.
		int fx = 0;
        int fy = 0;
        int endX = 4096;
        int endY = 4096;
		
        if(deltaX < 0 && right < sweepLeft)
        {
			fx = ((sweepLeft - right - 1) << 12) / -deltaX;
        } else
		if(deltaX > 0 && sweepRight < left)
        {
            fx = ((left - sweepRight - 1) << 12) / deltaX;
        }
		
        if(deltaY < 0 && bottom < sweepTop)
        {
            fy = ((sweepTop - bottom - 1) << 12) / -deltaY;
        } else 
		if(deltaY > 0 && sweepBottom < top)
        {
            fy = ((top - sweepBottom - 1) << 12) / deltaY;
        }
		
        if(fy > fx)
        {
            fx = fy;
        }
		
        // An entry at or after 4096 lies beyond this move.
        if(fx >= 4096)
            return -1;
		
        // Exit time per axis; an axis without motion keeps 4096. The earlier exit ends the
        // overlap, so a contact needs entry before exit.
        if(deltaX < 0 && sweepRight > left)
        {
            endX = ((sweepRight - left) << 12) / -deltaX;
        } else
		if(deltaX > 0 && right > sweepLeft)
        {
            endX = ((right - sweepLeft) << 12) / deltaX;
        }
		
        if(deltaY < 0 && sweepBottom > top)
        {
            endY = ((sweepBottom - top) << 12) / -deltaY;
        } else
		if(deltaY > 0 && bottom > sweepTop)
        {
            endY = ((bottom - sweepTop) << 12) / deltaY;
        }
		
        if(endY < endX)
        {
            endX = endY;
        }
		
        if(fx < endX)
            return fx;
		
        return -1;
    }

    // LEVELSCENE(PAINT) ############################################################################################################
    public static final void paint(Graphics graphics, int offsetX, int offsetY, int clipW, int clipH)
    {
        // Nothing is drawn in state 1, before the first tick has placed the camera.
        if(state == 1)
            return;
		
        // After phase 0 each paint draws the frame buffer, then the HUD picture (held back during
        // the transition into phase 1), then the layer-3 tiles straight onto the screen, since
        // paintTiles draws layers 0 to 2 only in phase 0.
        if(phase > 0)
        {
            graphics.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(state != 2 || phase > 1)
            {
                graphics.drawImage(hudBuffer, hudX, hudY, Graphics.TOP | Graphics.LEFT);
            }
			
            if(state == 3)
                return;
			
            paintTiles(graphics, 0, 0, viewWidth, viewHeight);
        } 
		else
        {
            // Phase 0 keeps the view in frameBuffer: redraw rebuilds it fully, otherwise a scroll
            // copies the old view shifted and paints only the exposed strips.
            if(redraw)
            {
                paintTiles(frameGraphics, 0, 0, viewWidth, viewHeight);
                redraw = false;
			} 
			else 
			if(cameraX != prevCameraX || cameraY != prevCameraY)
            {
                // The shift is opposite to the camera move. Moving right from 100 to 105 gives dx
                // -5: the copy is drawn 5 pixels left and a 5-pixel strip at viewWidth - 5 is
                // painted.
                int dx = prevCameraX - cameraX;
                int dy = prevCameraY - cameraY;
				
                backGraphics.drawImage(frameBuffer, dx, dy, Graphics.TOP | Graphics.LEFT);
				
                if(cameraY < prevCameraY)
                {
					paintTiles(backGraphics, 0, 0, viewWidth, dy);
                } else 
				if(cameraY > prevCameraY)
                {
					paintTiles(backGraphics, 0, viewHeight + dy, viewWidth, -dy);
                }
				
                if(cameraX < prevCameraX)
                {
                    paintTiles(backGraphics, 0, 0, dx, viewHeight);
                } else
				if(cameraX > prevCameraX)
                {
                    paintTiles(backGraphics, viewWidth + dx, 0, -dx, viewHeight);
                }
				
				//swap buffers
					Image tmpImage = frameBuffer;
					Graphics tmpGraphics = frameGraphics;
					frameBuffer = backBuffer;
					frameGraphics = backGraphics;
					backBuffer = tmpImage;
					backGraphics = tmpGraphics;
            }
			
            graphics.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
		
        // From here on, updateFrame measures camera motion against this painted position.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
		
        // Sprites draw in world coordinates; ox and oy are the clip origin in the same space.
        graphics.translate(-cameraX, -cameraY);
		
        int ox = offsetX + cameraX;
        int oy = offsetY + cameraY;
		
        // Draw order: items other than kinds 128 and 64, then the exit sprite in state 2, the
        // player, kinds 128 and 64 over the player, and last all actors. Only entries with DRAWN
        // set appear.
        for(int i = itemCount - 1; i >= 0; i--)
        {
            Actor actor;
            int kind = (actor = items[i]).kind;
            if((actor.flags & Actor.DRAWN) != 0 && kind != 128 && kind != 64)
            {
				items[i].draw(graphics, ox, oy, clipW, clipH);
            }
        }
		
        if(state == 2)
		{
			exitSprite.draw(graphics, ox, oy, clipW, clipH);
		}
		
		player.draw(graphics, ox, oy, clipW, clipH);
		
        for(int i = itemCount - 1; i >= 0; i--)
        {
            Actor actor;
            int kind = (actor = items[i]).kind;
			
            if((actor.flags & Actor.DRAWN) != 0 && (kind == 128 || kind == 64))
            {
                items[i].draw(graphics, ox, oy, clipW, clipH);
            }
        }
		
        for(int i = actorCount - 1; i >= 0; i--)
        {
            Actor actor;
            if(((actor = actors[i]).flags & Actor.DRAWN) != 0)
            {
                actor.draw(graphics, ox, oy, clipW, clipH);
            }
        }
		
        graphics.translate(cameraX, cameraY);
		
        int hudDy;
        // hudDy equals offsetY, so the life icons are drawn only when the painted area starts
        // inside the icon strip. Icons sit 2 pixels apart: three icons 10 pixels wide are drawn at
        // x 0, 12 and 24.
        if((hudDy = oy - cameraY) < hudIconHeight)
        {
			Image lifeIcon = lifeIcons[lifeIconStyle];
            int hudDx = 0;
			
            for(int i = attemptsLeft - 1; i >= 0; i--)
            {
				graphics.drawImage(lifeIcon, hudDx, 0, Graphics.TOP | Graphics.LEFT);
                hudDx += hudIconWidth + 2;
            }
        }
    }

    private static void paintTiles(Graphics graphics, int x0, int y0, int areaW, int areaH)
    {
		int pixY;
        // The pixel area becomes a cell range with its end rounded up and clamped to the map:
        // cameraY 30 over 320 rows covers rows 1 to 14, the first drawn at y -6.
        int rowStart = (pixY = cameraY + y0) / 24;
        int rowEnd = (pixY + areaH) / 24;
		
        if((pixY + areaH) % 24 > 0)
        {
            rowEnd++;
		}
		
        if(rowEnd > mapRows)
        {
            rowEnd = mapRows;
		}
		
        int pixX;
        int colStart = (pixX = cameraX + x0) / 24;
        int colEnd = (pixX + areaW) / 24;
        if((pixX + areaW) % 24 > 0)
        {
            colEnd++;
		}
		
        if(colEnd > mapCols)
        {
            colEnd = mapCols;
		}
		
        Image tiles[] = tileImages;
		
        int startX = (colStart * 24) - cameraX;
        int startY = (rowStart * 24) - cameraY;
		
        short layer0[][] = tileLayers[0];
        short layer1[][] = tileLayers[1];
        short layer2[][] = tileLayers[2];
        short layer3[][] = tileLayers[3];
		
        int py = startY;
		
        for(int r = rowStart; r < rowEnd; r++)
        {
            short row0[] = layer0[r];
            short row1[] = layer1[r];
            short row2[] = layer2[r];
            short row3[] = layer3[r];
			
            int px = startX;
            for(int c = colStart; c < colEnd; c++)
            {
                if(phase == 0)
                {   
                    boolean revealed = true;
					short tile;
                    // Layers 0 to 2 appear only where layer 0 carries the reveal bit 0x200;
                    // elsewhere tile 0 is drawn alone. The bit is masked off before indexing.
                    if(((tile = row0[c]) & 512) == 0)
                    {
						tile = 0;
						revealed = false;
					}
					graphics.drawImage(tiles[tile & 0xff], px, py, Graphics.TOP | Graphics.LEFT);
                    tile = row1[c];
                    if(!revealed)
                    {
						tile = 0;
					}
                    if(tile != 0)
                    {
						graphics.drawImage(tiles[tile], px, py, Graphics.TOP | Graphics.LEFT);
					}
                    tile = row2[c];
                    if(!revealed)
                    {
						tile = 0;
					}
                    if(tile != 0)
                    {
						graphics.drawImage(tileImages[tile], px, py, Graphics.TOP | Graphics.LEFT);
					}
                }
				
				short tile;
                // Layer 3 is drawn in every phase for nonzero cells; clearTiles sets cleared cells
                // to 0.
                if((tile = row3[c]) > 0)
				{
                    graphics.drawImage(tileImages[tile], px, py, Graphics.TOP | Graphics.LEFT);
                }
				
                px += 24;
            }
			
            py += 24;
        }
    }

    /**
     * Called when a switch fires and when its particles arrive. In phase 0 the layer-3 cells of
     * the block become empty and the background under them is revealed. Later phases reveal the
     * HUD cells alone.
     */
    public static final void clearTiles(int row, int col, int cols, int rows)
    {
        if(phase == 0)
        {
            for(int r = row + rows - 1; r >= row; r--)
            {
                for(int c = col + cols - 1; c >= col; c--)
                {
                    tileLayers[3][r][c] = 0;
                }
            }
        }
        revealArea(row, col, cols, rows);
    }

    public static final void revealArea(int row, int col, int w, int h)
    {
        // After phase 0, the cells draw frames r * 9 + c from hudFrames into hudBuffer at 16
        // pixels each, clipped to 9 columns and 4 rows. hudFrames must already have been loaded by
        // loadEntities.
        if(phase > 0)
        {
            int rows = h - 1;
			
            for(int r = row; rows >= 0 && r < 4; r++)
            {
                int c = col;
				
                int dx = col * 16;
                int dy = r * 16;
                int cols = w - 1;
                while(cols >= 0 && c < 9)
                {
                    hudGraphics.drawImage(hudFrames[r * 9 + c], dx, dy, Graphics.TOP | Graphics.LEFT);
                    c++;
                    cols--;
                    dx += 16;
                }
				
                rows--;
            }
			
            return;
        } else
        {
            // In phase 0 the cells gain reveal bit 0x200 in layer 0, and redraw makes paint
            // rebuild the whole frame buffer to show them. The block must lie within the map.
            Display.invalidate(col * 16, row * 16, w * 16, h * 16);
            redraw = true;
            short layer[][] = tileLayers[0];
			
            int rows = h - 1;
            while(rows >= 0)
            {
				short rowArr[] = layer[row];
                int c = col;
                int cols = w - 1;
                while(cols >= 0)
                {
                    rowArr[c] |= 0x200;
                    cols--;
					c++;
                }
                rows--;
                row++;
            }
        }
    }

    public static final void release()
    {
        // Drops every reference so that the images and actors can be collected, and clears the
        // load flags so the next startLevel loads everything again. All the arrays must exist, so
        // release runs only after startLevel.
        player.setImages(null);
        player.owner = null;
        player.next = null;
        player.params = null;
        player = null;
        exitSprite = null;
		
        if(actors != null)
        {
            for(int i = actors.length - 1; i >= 0; i--)
            {
                Actor actor;
                if((actor = actors[i]) != null)
                {
                    actor.setImages(null);
                    actor.owner = null;
                    actor.next = null;
                    actor.params = null;
                }
				
                actors[i] = null;
            }
			
            actors = null;
        }
		
        actorCount = 0;
		
        if(objects != null)
        {
            for(int i = objects.length - 1; i >= 0; i--)
            {
                Actor actor;
                if((actor = objects[i]) != null)
                {
                    actor.setImages(null);
                    actor.owner = null;
                    actor.next = null;
                    actor.params = null;
                }
				
                objects[i] = null;
            }
			
            objects = null;
        }
		
        objectCount = 0;
		
        for(int i = items.length - 1; i >= 0; i--)
        {
            items[i] = null;
		}
		
        itemCount = 0;
		
        tileFlags = null;
        tileLayers = null;
        tileDataLoaded = false;
		
        for(int i = tileImages.length - 1; i >= 0; i--)
        {
            tileImages[i] = null;
		}
		
        tileImages = null;
		
        tilesLoaded = false;
		
        if(hudFrames != null)
        {
            for(int i = hudFrames.length - 1; i >= 0; i--)
            {
                hudFrames[i] = null;
            }
			
            hudFrames = null;
        }
		
        Resources.releaseRange(1, hudFrameBase, 36);
		
        for(int i = lifeIcons.length - 1; i >= 0; i--)
        {
            lifeIcons[i] = null;
		}
		
        lifeIcons = null;
		
        for(int i = spriteImages.length - 1; i >= 0; i--)
        {
            if(spriteImages[i] != null)
            {
                for(int j2 = spriteImages[i].length - 1; j2 > 0; j2--)
                {
                    spriteImages[i][j2] = null;
                }
				
                spriteImages[i] = null;
            }
        }
		
        spriteImages = null;
		
        for(int i = droneImages.length - 1; i >= 0; i--)
        {
            for(int j2 = droneImages[i].length - 1; j2 >= 0; j2--)
            {
                droneImages[i][j2] = null;
            }
			
            droneImages[i] = null;
        }
		
        droneImages = null;
		
        for(int i = switchImages.length - 1; i >= 0; i--)
        {
            if(switchImages[i] != null)
            {
                for(int j2 = switchImages[i].length - 1; j2 >= 0; j2--)
                {
                    switchImages[i][j2] = null;
                }
				
                switchImages[i] = null;
            }
        }
		
        switchImages = null;
		
        for(int i = particleImages.length - 1; i >= 0; i--)
        {
            for(int j2 = particleImages[i].length - 1; j2 >= 0; j2--)
            {
                particleImages[i][j2] = null;
            }
			
            particleImages[i] = null;
        }
		
        particleImages = null;
		
        spritesLoaded = false;
        System.gc();
    }
	
    //LEVELSCENE(LOAD) ############################################################################################################
    public static final Image renderHudFrame(int episodeIdx, int subLevelIdx)
    {
        // 36 frames per group, selected by episode and sub-level. For example, episode 1 and
        // sub-level 2 start at 331+108+72 = 511. The frames are drawn in row order into hudBuffer
        // and then released.
        hudFrames = Resources.loadImages(hudFrames, 331 + 3 * episodeIdx * 36 + subLevelIdx * 36, 36, 0, true);
        int x = 0;
        int y = 0;
        int idx = 0;
        hudGraphics.setColor(0);
        hudGraphics.fillRect(0, 0, 144, 64);
        // r and c only count; idx, x and y advance, so the frames go row by row into 9 by 4 cells
        // of 16 pixels, and each frame reference is dropped once drawn. The returned image is the
        // shared hudBuffer itself.
        for(int r = 3; r >= 0; r--)
        {
            for(int c = 8; c >= 0; c--)
            {
                hudGraphics.drawImage(hudFrames[idx], x, y, Graphics.TOP | Graphics.LEFT);
                hudFrames[idx] = null;
                idx++;
                x += 16;
            }
            x = 0;
            y += 16;
        }

        hudFrames = null;
        return hudBuffer;
    }

    public static final void setLevelParams(int levelIdx, int episodeIdx, int worldIdx, int subLevelIdx)
    {
        // Indices for the loaders: levelIndex picks the entity files (0 to 26), episodeIndex the
        // tile set and messages (0 to 2), worldIndex the map file (0 to 8), and 3 * episodeIndex +
        // subLevel the HUD frame tables (0 to 8). Set them before startLevel.
        levelIndex = levelIdx;
        episodeIndex = episodeIdx;
        worldIndex = worldIdx;
        subLevel = subLevelIdx;
    }
	
    public static final void startLevel()
    {
        // Loading runs in four steps; between steps the thread yields and pending repaints are
        // serviced while loadingStep rises.
        GameMIDletECKO.loadingText = AssetLookupTable.entries[108];
        GameMIDletECKO.loadingStep = 0;
        GameMIDletECKO.loadingSteps = 4;
		
        if(hudFrames != null)
        {
            for(int i = 35; i >= 0; i--)
            {
                hudFrames[i] = null;
			}
			
            hudFrames = null;
        }
		
        // Each resource set loads once and is kept until release or, for tiles, until phase 1
        // clears tilesLoaded.
        if(!tilesLoaded)
        {
            loadTileSet();
            tilesLoaded = true;
        }
		
        GameMIDletECKO.loadingStep = 1;
		
        Thread.yield();
		
        Display.serviceRepaints();
		
        if(!spritesLoaded)
        {
            loadSpriteImages();
            spritesLoaded = true;
        }
		
        GameMIDletECKO.loadingStep = 2;
        Thread.yield();
        Display.serviceRepaints();
		
        if(!tileDataLoaded)
        {
            loadMapData();
            tileDataLoaded = true;
        } else
        {
            // For reused map data, the reveal bits are cleared by keeping only the low byte of
            // layer 0.
            short layer[][] = tileLayers[0];
			
            for(int r = mapRows - 1; r >= 0; r--)
            {
                short row[] = layer[r];
                for(int c = mapCols - 1; c >= 0; c--)
                {
					row[c] &= 0xff;
                }
            }
        }
		
        GameMIDletECKO.loadingStep = 3;
		
        Thread.yield();
        Display.serviceRepaints();
		
        phase = 0;
        // Starts at the largest int, so loadEntities sets it from the frame tables and the entity
        // file, each of which can only lower it.
        maxStage = 0x7fffffff;
        state = 1;
        switchTotal = 0;
        collected = 0;
		
        // Invulnerability is switched off at each start when cheats are on.
        if(GameMIDletECKO.cheatsEnabled)
        {
			invulnerable = false;
        }
		
        loadEntities();
        GameMIDletECKO.loadingStep = 4;
    }
	
    private static void loadTileSet()
    {
        int first = 0;
        int count = 0;
		
        // The episode picks the first tile image and the count; any other value leaves the count
        // at 0.
        switch(episodeIndex)
        {
			case 0:
				first = 265;
				count = 66;
				break;
			case 1:
				first = 128;
				count = 60;
				break;
			case 2:
				first = 188;
				count = 77;
				break;
		}
		
        tileImages = Resources.loadImages(tileImages, first, count, 0, true);
    }
	
	private static void loadSpriteImages()
	{
		Resources.loadImages(null, 26, 102, 0, false);
		Resources.preload(null, 6, 1, 16, false);
        // Slot numbers follow kind bit positions, since loadEntities reads spriteImages[i] for
        // kind 1 << i: 0 is the player, 1 kind 2, 2 kind 4, 4 kind 16, 7 kind 128, 9 kind 512 and
        // 11 kind 2048.
        spriteImages = new Image[17][];
		
        spriteImages[0] = Resources.loadImages(null, 26, 46, 0, true);
		spriteImages[11] = Resources.loadImages(null, 74, 2, 0, true);
		spriteImages[3] = Resources.loadImages(null, 82, 1, 0, true);
		spriteImages[15] = Resources.loadImages(null, 80, 2, 0, true);
		spriteImages[16] = Resources.loadImages(null, 77, 3, 0, true);
        spriteImages[5] = Resources.loadImages(null, 84, 2, 0, true);
        spriteImages[6] = Resources.loadImages(null, 86, 3, 0, true);
        spriteImages[8] = Resources.loadImages(null, 89, 4, 0, true);
        spriteImages[10] = Resources.loadImages(null, 119, 5, 0, true);

        Image exitImages[];
        (exitImages = new Image[4])[0] = Resources.loadImage(93);
        // exitImages[1..3] are variants 14 to 16 of image 93. Each variant source is released right
        // after use.
        for(int i = 2; i >= 0; i--)
        {
            exitImages[1 + i] = Resources.loadImageVariant(93, 14 + i);
            Resources.release(6, 14 + i);
        }
        Resources.release(1, 93);
        spriteImages[9] = exitImages;
		
        switchImages = new Image[5][];
        switchImages[0] = Resources.loadImages(null, 94, 1, 0, true);
		switchImages[1] = Resources.loadImages(null, 95, 5, 0, true);
        switchImages[2] = Resources.loadImages(null, 100, 5, 0, true);
        switchImages[3] = Resources.loadImages(null, 105, 4, 0, true);
		switchImages[4] = Resources.loadImages(null, 109, 10, 0, true);
		spriteImages[7] = switchImages[0];
		
        particleImages = new Image[6][];
        // particleImages[1] to [5] are variants 9 to 13 of the same three images and [0] is the
        // plain set, whose first frame sets particleWidth and particleHeight.
        for(int i = 0; i < 5; i++)
        {
            particleImages[i + 1] = Resources.loadImages(null, 124, 3, 9 + i, false);
            Resources.release(1, 9 + i);
        }
		
        particleImages[0] = Resources.loadImages(null, 124, 3, 0, true);
        particleWidth = particleImages[0][0].getWidth();
        particleHeight = particleImages[0][0].getHeight();
		
        Image platformImages[];
        (platformImages = new Image[2])[0] = Resources.loadImageVariant(83, 0);
        platformImages[1] = Resources.loadImageVariant(83, 8);
        Resources.release(1, 83);
        Resources.release(6, 8);
        spriteImages[1] = platformImages;
		
        // Each of the three sets holds frames 0 and 1 in variant 0, 3 or 4, and shares frames 2
        // and 3 from variant 5. Kinds 4 and 8 pick a set by the variant read from their record.
        droneImages = new Image[3][4];
        Image droneBlinkImages[] = Resources.loadImages(null, 72, 2, 5, false);
        Resources.release(6, 5);
        Image palette0Images[] = Resources.loadImages(null, 72, 2, 0, false);
        for(int i = 0; i < 2; i++)
        {
            droneImages[0][i] = palette0Images[i];
            droneImages[0][i + 2] = droneBlinkImages[i];
        }
		
        Image palette3Images[] = Resources.loadImages(palette0Images, 72, 2, 3, false);
        Resources.release(6, 3);
		
        for(int i = 0; i < 2; i++)
        {
            droneImages[1][i] = palette3Images[i];
            droneImages[1][i + 2] = droneBlinkImages[i];
        }
		
        Image palette4Images[] = Resources.loadImages(palette3Images, 72, 2, 4, true);
        Resources.release(6, 4);
		
        for(int i = 0; i < 2; i++)
        {
            droneImages[2][i] = palette4Images[i];
            droneImages[2][i + 2] = droneBlinkImages[i];
        }

        spriteImages[2] = droneImages[0];

        Image cameraImages[];
        (cameraImages = new Image[3])[0] = Resources.loadImageVariant(76, 0);
        cameraImages[1] = Resources.loadImageVariant(76, 7);
        Resources.release(6, 7);
        cameraImages[2] = Resources.loadImageVariant(76, 6);
        Resources.release(6, 6);
        Resources.release(1, 76);
        spriteImages[4] = cameraImages;
		
        // Styles 0 to 2 are variants 1, 2 and 0 of image 127; the HUD icon size comes from style
        // 0.
        lifeIcons = new Image[3];
        lifeIcons[0] = Resources.loadImageVariant(127, 1);
        Resources.release(6, 1);
        lifeIcons[1] = Resources.loadImageVariant(127, 2);
        Resources.release(6, 2);
        lifeIcons[2] = Resources.loadImageVariant(127, 0);
        Resources.release(1, 127);
        hudIconWidth = lifeIcons[0].getWidth();
        hudIconHeight = lifeIcons[0].getHeight();
    }

    private static void loadMapData()
    {
        DataInputStream dataInputStream = null;
        try
        {
            int mapFiles[] = {6, 7, 8, 9, 10, 11, 12, 13, 14};
			
            dataInputStream = Resources.openStream(5, mapFiles[worldIndex]);
            Resources.release(5, mapFiles[worldIndex]);
			
            // Map file layout: ints for the layer count, columns and rows, an int flag count
            // followed by that many shorts, then each layer run-length coded over rows * columns
            // cells in row order.
            layerCount = dataInputStream.readInt();
            mapCols = dataInputStream.readInt();
            mapRows = dataInputStream.readInt();
            mapWidth = mapCols * 24;
            mapHeight = mapRows * 24;
			
            int flagCount;
            tileFlags = new short[flagCount = dataInputStream.readInt()];
            for(int i = 0; i < flagCount; i++)
            {
				tileFlags[i] = dataInputStream.readShort();
			}
			
            int cells = mapRows * mapCols;
			
            tileLayers = new short[layerCount][mapRows][mapCols];
			
            // run-length encoded layers: negative bytes carry the run length
            for(int layer = 0; layer < layerCount; layer++)
            {
                short rows[][] = tileLayers[layer];
                int pos = 0;
                int run = 1;
                int shift = 0;
				
                while(pos < cells)
                {
                    byte b;
                    // A byte of 0 or more is a tile value written run times, after which run
                    // returns to 1. Negative bytes build the run 7 bits at a time, lowest first:
                    // 0x83 then 5 gives three cells of 5, and 0x81, 0x82 give a run of 257.
                    if((b = dataInputStream.readByte()) >= 0)
                    {
                        for(int k = run - 1; k >= 0; k--)
                        {
                            rows[pos / mapCols][pos % mapCols] = b;
                            pos++;
                        }
						
                        run = 1;
                        shift = 0;
					} else
					{
						if(shift > 0)
                        {
                            run |= (b & 0x7f) << 7 * shift++;
						} else
						{
							run = b & 0x7f;
                            shift++;
						}					
					}
                }
            }
			
            dataInputStream.close();
            return;
        }
        catch(Exception exception)
        {
            // Any read error returns quietly, leaving whatever was read so far.
            return;
        }
    }

    public static final void loadEntities()
    {
        DataInputStream stream = null;
        try
        {
            // Every list is emptied first, items included, so nothing from the previous phase
            // stays listed.
            objectCount = 0;
			
            if(objects != null)
            {
                for(int i = objects.length - 1; i >= 0; i--)
                {
                    objects[i] = null;
				}
				
                objects = null;
            }
			
            actorCount = 0;
			
            if(actors != null)
            {
               for(int i = actors.length - 1; i >= 0; i--)
               {
                   actors[i] = null;
			   }
			   
               actors = null;
            }
			
            itemCount = 0;
			
            for(int i = items.length - 1; i >= 0; i--)
            {
               items[i] = null;
            }
			
            // entityFiles gives each level's first file, and its phases follow on consecutive
            // numbers, so level 1 phase 2 reads file 20.
            int entityFiles[] = {15, 18, 22, 26, 29, 33, 37, 42, 46, 49, 53, 58, 62, 66, 71, 76, 80, 85, 90, 96, 102, 108, 114, 120, 126, 132, 138};
            int frameOffsets[] = {22, 25, 28, 32, 33, 36, 40, 43, 46};
            int frameCounts[] = {3, 3, 4, 1, 3, 4, 3, 3, 4};
			
            hudFrameBase = 331 + 3 * episodeIndex * 36 + subLevel * 36;
            hudFrameIndex = 3 * episodeIndex + subLevel;
			
            // maxStage never exceeds the group's frame count plus 2. For group 0 (offset 22, count
            // 3) it is 5, so phases 1, 2 and 3 use variants 22, 23 and 24, and phase 4 uses
            // variant 0.
            if(frameCounts[hudFrameIndex] + 2 < maxStage)
            {
                maxStage = frameCounts[hudFrameIndex] + 2;
            }
			
            // If the file has lowered maxStage below that, the variants shift so they still end on
            // the same last one: with maxStage 4, phases 1 and 2 use 23 and 24.
            if(maxStage < frameCounts[hudFrameIndex] + 2)
            {
                hudFrameIndex = frameOffsets[hudFrameIndex] + frameCounts[hudFrameIndex] - maxStage + phase + 1;
            } else
            {
                hudFrameIndex = frameOffsets[hudFrameIndex] + phase - 1;
            }
			
            if(phase > 0)
            {
                // Entering phase 1 drops the tile images with no solid bits and clears
                // tilesLoaded, so the next startLevel reloads the set.
                if(phase == 1)
                {
                    for(int i = tileImages.length - 1; i >= 0; i--)
                    {
                        if((tileFlags[i] & 0xf) == 0)
                        {
                            tileImages[i] = null;
                        }
                    }
					
                    tilesLoaded = false;
                } else
                if(phase == maxStage - 1)
                {
                     hudFrameIndex = 0;
                }
				
                hudFrames = null;
                hudFrames = Resources.loadImages(hudFrames, hudFrameBase, 36, hudFrameIndex, true);
				
                Resources.release(6, hudFrameIndex);
            }
			
            stream = Resources.openStream(5, entityFiles[levelIndex] + phase);
            Resources.release(5, entityFiles[levelIndex] + phase);
			
            short stageLimit;
            // The file can only lower maxStage.
            if((stageLimit = stream.readShort()) < maxStage)
            {
                maxStage = stageLimit;
            }
			
            short typeCount;
            int counts[] = new int[typeCount = stream.readShort()];
			
            // Type i holds kind 1 << i. Kinds 4 and 16 count twice because each adds a companion
            // actor, and one more slot is added below for the player's marker.
            for(int i = 0; i < typeCount; i++)
            {
                short count = stream.readShort();
                switch(1 << i)
				{
					case 2:
					case 8:
						actorCount += count;
						break;
					case 4:
					case 16:
						actorCount += 2 * count;
						break;
					case 32:
					case 64:
					case 256:
						objectCount += count;
						break;
					case 128:
					case 512:
						// The later nonzero count wins, so kind 512 overrides kind 128; when both
						// are zero, pendingCount keeps its value.
						if(count > 0)
						{
							pendingCount = count;
						}
						objectCount += count;
						break;
				}
				counts[i] = count;
            }
			
            actorCount++;
			
            objects = new Actor[objectCount];
            actors = new Actor[actorCount];
			
            objectCount = 0;
			actorCount = 0;
			
            // groups maps a key to the head of a ring of switches. links maps a key to the last
            // hidden actor stored under it, with each earlier one chained through next. Types load
            // in bit order, so kinds 2, 32 and 64 are linked before kind 128 looks them up.
            Hashtable groups = new Hashtable();
            Hashtable links = new Hashtable();
			
            int offX = 0;
            int offY = 0;
			
            // Half the first frame of each switch variant, used to centre switch images on their
            // stored point.
            int halfW[] = new int[5];
            int halfH[] = new int[5];
			
            for(int i = 0; i < 5; i++)
            {
                halfW[i] = switchImages[i][0].getWidth() >> 1;
                halfH[i] = switchImages[i][0].getHeight() >> 1;
            }
			
            for(int i = 0; i < typeCount; i++)
            {
                Image images[];
                if((images = spriteImages[i]) != null)
                {
					// Half the type's first frame turns a stored centre into a top-left corner. A
					// type without images keeps the previous type's offsets, and kinds 1 and 8
					// override them.
					offX = images[0].getWidth() >> 1;
                    offY = images[0].getHeight() >> 1;
                }
				
                int kind;
                switch(kind = 1 << i)
				{
					case 1:
						offX = 6;
						if(player != null)
						{
							addSprite(player.owner, 0);
						}
						break;
					case 2:
						layerAStart = actorCount;
						break;
					case 4:
						layerBStart = actorCount;
						break;
					case 8:
						offX = 21;
						offY = 21;
						break;
				}
				
                for(int n = counts[i] - 1; n >= 0; n--)
                {
					Actor actor;
                    Thread.yield();
                    Display.serviceRepaints();
					
                    (actor = new Actor(kind)).setImages(images);
					
					int pars[] = null;
                    switch(kind)
					{
						case 1:
						{
							// File coordinates are scaled by 24/16: 160 becomes 240.
							actor.prevPosX = actor.posX = stream.readShort() * 24 / 16 - offX;
							actor.prevPosY = actor.posY = stream.readShort() * 24 / 16 - offY;
							actor.width = 13;
							actor.height = 40;
							if(stream.readShort() != 0)
							{
								actor.flags |= Actor.HFLIP;
							} else
							{
								actor.flags &= ~Actor.HFLIP;
							}
							player = actor;
							Actor marker;
							(marker = new Actor(8192)).height = 4;
							marker.width = 4;
							marker.owner = actor;
							player.owner = marker;
							// The player and its 4 by 4 kind-8192 marker point at each other
							// through owner; attempts reset to 6 with each player loaded.
							attemptsLeft = 6;
							addSprite(marker, 0);
							break;
						}
						case 16:
						{
							pars = new int[14];
                            pars[0] = stream.readShort() * 24 / 16;
                            pars[1] = stream.readShort() * 24 / 16;
                            pars[8] = stream.readShort();
                            actor.frame = pars[8];
                            pars[11] = stream.readShort() << 12;
                            pars[4] = stream.readShort() << 12;
                            pars[5] = stream.readShort() << 12;
                            // Raises pars[4] in steps of 360 * 4 * 1024 until it is not negative,
                            // and moves pars[5] by the same amount so their difference holds.
                            for(; pars[4] < 0; pars[4] += 360 * 4 * 1024)
                            {
                                pars[5] += 360 * 4 * 1024;
                            }
                            pars[6] = stream.readShort() * 24 / 16;
                            pars[7] = stream.readShort();
                            pars[10] = stream.readShort();
                            if(pars[8] == 0)
                            {
                                pars[10] = 5;
                            }
                            pars[2] = pars[0];
                            pars[3] = pars[1];
							
							// The kind-4096 child carries the shared pars and links back through
							// next, while the actor's owner is the child. Both go into actors,
							// which is why kind 16 counts twice.
							Actor child;
                            (child = new Actor(4096)).fracX = pars[4];
                            child.speedX = pars[11];
                            child.params = pars;
                            actor.posX = pars[0] - offX;
                            actor.posY = pars[1] - offY;
                            actor.owner = child;
                            child.next = actor;
							
                            addSprite(actor, 0);
                            addSprite(child, 0);
							break;
						}
						case 8:
						case 4:
						case 2:
						{
							// A nonzero key hides the actor by clearing ALIVE, COLLIDABLE and
							// DRAWN, and chains it under that key for a later switch.
							if(kind == 2)
							{
								pars = new int[2];
								pars[0] = stream.readShort();
								Integer key = new Integer(stream.readShort());
								if(key.intValue() != 0)
								{
									actor.flags &= ~Actor.ALIVE;
									actor.flags &= ~Actor.COLLIDABLE;
									actor.flags &= ~Actor.DRAWN;
									actor.next = (Actor)links.put(key, actor);
								}
								actor.frame = pars[0];
							} else
							if(kind == 4)
							{
								// Each kind-4 actor gets a kind-2048 actor with slot-11 images,
								// linked both ways, which fills its second actor slot.
								Actor spark;
								(spark = new Actor(2048)).setImages(spriteImages[11]);
								spark.owner = actor;
								addSprite(spark, 0);
								actor.next = spark;
								pars = new int[10];
								short variantIdx = stream.readShort();
								pars[8] = variantIdx;
								actor.setImages(null);
								actor.setImages(droneImages[variantIdx]);
								pars[7] = stream.readShort();
								if(variantIdx == 0)
								{
									pars[7] = 1;
								}
								if(stream.readShort() != 0)
								{
									actor.flags |= Actor.HFLIP;
								} else
								{
									actor.flags &= ~Actor.HFLIP;
								}
							} else
							if(kind == 8)
							{
								pars = new int[2];
								short variantIdx;
								actor.setImages(droneImages[variantIdx = stream.readShort()]);
								pars[1] = variantIdx;
								actor.width = 43;
								actor.height = 43;
							}
							
							if(stream.readShort() != 0)
							{
								actor.flags |= Actor.BLINK;
							} else
							{
								actor.flags &= ~Actor.BLINK;
							}
							
							// path waypoints
							short pointCount;
							// A path of points, each with x, y, speed and wait; the actor starts
							// at the first point. A record with no points throws on pointsX[0],
							// which ends loading through the catch below.
							int pointsX[] = new int[pointCount = stream.readShort()];
							int pointsY[] = new int[pointCount];
							int speeds[] = new int[pointCount];
							int waits[] = new int[pointCount];
							for(int p = 0; p < pointCount; p++)
							{
								pointsX[p] = stream.readShort() * 24 / 16 - offX;
								pointsY[p] = stream.readShort() * 24 / 16 - offY;
								speeds[p] = stream.readShort();
								waits[p] = stream.readShort();
							}
							actor.pathX = pointsX;
							actor.pathY = pointsY;
							actor.pathSpeeds = speeds;
							actor.pathDelays = waits;
							actor.prevPosX = actor.posX = pointsX[0];
							actor.prevPosY = actor.posY = pointsY[0];
							actor.pathIndex = 0;
							addSprite(actor, 0);
							break;
						}
						case 256:
						{
							pars = new int[1];
                            actor.prevPosX = actor.posX = stream.readShort() * 24 / 16 - offX;
                            actor.prevPosY = actor.posY = stream.readShort() * 24 / 16 - offY;
                            pars[0] = stream.readShort();
                            addSprite(actor, 1);
							break;
						}
						case 128:
						{
							short variantIdx;
                            int subtype;
                            // Switches are counted in phase 0 only.
                            if(phase == 0)
                            {
                                switchTotal++;
                            }
                            pars = new int[8];
                            actor.prevPosX = actor.posX = stream.readShort() * 24 / 16 - offX;
                            actor.prevPosY = actor.posY = stream.readShort() * 24 / 16 - offY;
                            variantIdx = stream.readShort();
                            Integer key = new Integer(stream.readShort());
							
                            if(entityFiles[levelIndex] == 53 && phase == 0 && key.equals(new Integer(10)) && actor.prevPosY > 1000)
                            {
                                key = new Integer(20);
                            }
                            subtype = stream.readShort();
                            pars[5] = stream.readUnsignedShort();
                            actor.next = (Actor)links.get(new Integer(stream.readShort()));
                            pars[4] = stream.readShort();
                            pars[0] = stream.readShort();
                            pars[1] = stream.readShort();
                            pars[2] = stream.readShort();
                            pars[3] = stream.readShort();
                            pars[6] = variantIdx;
                            pars[7] = subtype;
                            actor.setImages(null);
                            actor.setImages(switchImages[variantIdx]);
                            // Re-centres the switch on its variant's own image: the stored centre
                            // minus half that image.
                            actor.prevPosX = actor.posX = actor.posX + offX - halfW[variantIdx];
                            actor.prevPosY = actor.posY = actor.posY + offY - halfH[variantIdx];
							
                            // insert into a ring of actors sharing the key, ordered by subtype
                            if(variantIdx == 1 || variantIdx == 2 || variantIdx == 4)
                            {
								// Variants 1, 2 and 4 join one ring per key through owner, ordered
								// by subtype (params[7]) from the head. Given subtype 2, a ring 1,
								// 3 becomes 1, 2, 3. A subtype below the head becomes the new
								// head, with the last entry relinked to it; one above all is
								// appended; an equal subtype goes before the existing one.
								Actor head;
                                if((head = (Actor)groups.get(key)) != null)
                                {
									Actor cur = head;
                                    Actor prev = null;
									
                                    for(; subtype > cur.params[7]; cur = cur.owner)
                                    {
										if(cur.owner == head)
										{
											cur.owner = actor;
											actor.owner = head;
											cur = null;
											break;
										}
										prev = cur;
									}
									
                                    if(cur != null)
                                    {
										if(prev == null)
										{
											actor.owner = head;
											Actor last;
											for(last = head; last.owner != head;)
											{
												last = last.owner;
											}
											last.owner = actor;
											groups.put(key, actor);
										} else
										{
											prev.owner = actor;
											actor.owner = cur;
										}
									}
                                } else
                                {
                                    // The first switch under a key forms a ring of one.
                                    groups.put(key, actor);
                                    actor.owner = actor;
                                }
                            }
							addSprite(actor, 1);
							break;
						}
						case 32:
						{
							actor.prevPosX = actor.posX = stream.readShort() * 24 / 16 - offX;
                            actor.prevPosY = actor.posY = stream.readShort() * 24 / 16 - offY;
							Integer key = new Integer(stream.readShort());
                            // As with kind 2, a nonzero key hides the object and chains it under
                            // the key.
                            if(key.intValue() != 0)
                            {
                                actor.flags &= ~Actor.ALIVE;
                                actor.flags &= ~Actor.COLLIDABLE;
                                actor.flags &= ~Actor.DRAWN;
                                actor.next = (Actor)links.put(key, actor);
                            }
                            addSprite(actor, 1);
							break;
						}
						case 64:
						{
							pars = new int[6];
                            pars[0] = stream.readShort() * 24 / 16 - offX;
                            pars[1] = stream.readShort() * 24 / 16 - offY;
                            pars[4] = stream.readShort();
                            pars[2] = stream.readShort() * 24 / 16;
							Integer key = new Integer(stream.readShort());
							
                            pars[5] = key;
                            // pars[3] centres the second image on the stored point.
                            pars[3] = pars[0] + offX - (images[1].getWidth() >> 1);
                            actor.prevPosX = actor.posX = pars[0];
                            actor.prevPosY = actor.posY = pars[1];
                            actor.frame = actor.height = pars[2];
                            if(!key.equals(new Integer(0)))
                            {
                                actor.next = (Actor)links.put(key, actor);
                            } else
                            {
                                // Unkeyed ones are 48 wide; with pars[4] at 0 they move right so
                                // that their right edge meets that of the first image.
                                actor.width = 48;
                                if(pars[4] == 0)
                                {
                                    actor.prevPosX = actor.posX = actor.posX + images[0].getWidth() - 48;
                                }
                            }
                            addSprite(actor, 1);
							break;
						}
						case 512:
						{
							pars = new int[2];
                            actor.prevPosX = actor.posX = stream.readShort() * 24 / 16 - offX;
                            actor.prevPosY = actor.posY = stream.readShort() * 24 / 16 - offY;
                            pars[0] = actor.posX;
                            pars[1] = actor.posY;
                            addSprite(actor, 1);
							break;
						}
						default:
							break;
					}
					// Kinds without parameters, such as 1 and 32, get null.
					actor.params = pars;
				}
            }
			
            stream.close();
            return;
        }
        catch(Exception exception)
        {
            // A read error ends loading quietly; actors and objects keep whatever was added.
            return;
        }
    }
}
