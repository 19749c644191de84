/*
 * A game creature whose stats, sheet size, bounds and image path are copied from VillageGame's
 * per-creature tables by one index. The constructor picks the level pack when it holds the sheet,
 * otherwise the common pack. The first sprite built also loads shared static overlay images. draw
 * chooses a sheet cell from animType, direction, state and tick counters, and then clips to that
 * cell. moveByStep and step advance coordinates and animation counters. setAction and mapDirection
 * translate action codes into the direction codes that draw reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    int hitPoints;
    int maxHitPoints;
    int touchDamage;
    int spriteId;
    int weaponKind;
    int facing;
    String deathScript;
    boolean active;
    int state;
    long animTick;
    int frameCount;
    int frameIndex;
    public int mode = 0;
    long aliveTicks;
    int spawnDelay = 0;
    int cooldown = 0;
    boolean looping = true;
    boolean frozen = false;
    int frozenTicks = 0;
    int frameWidth;
    int frameHeight;

    int layer;

    int framesPerRow;
    int moveSpeed;
    int animType;
    int spriteKind;
    int counter = 0;
    byte[] frameRange;
    int speedLevel;
    int shoots;
    int walks;
    int hittable;
    int pivotX;
    int touchHurt;
    String imagePath;
    int screenX;
    int screenY;
    int posX;
    int posY;
    int frameOffset;
    int direction;
    byte lastDirection;
    /**
     * Cells are read left to right, then top to bottom, in frameWidth by frameHeight blocks.
     */
    Image sheet;
    int boundsX;
    int boundsY;
    int boundsWidth;
    int boundsHeight;
    long totalTicks;
    int drawFrame;
    ResourceArchive imageSource;
    static Image ghostImage;
    static Image possessedImage;
    static Image dustImage;
    static Image shadowImage;
    static Image healthImage;
    static Image specialImage;
    /**
     * Lookup that reverses a value from 0 to 3, used to make the shadow descend during the
     * possession sequence.
     */
    int[] reverseIndex ={3,2,1,0};
    boolean hidden;
    static boolean showEffect;
    static boolean loadPossessed =true;
    static boolean loadGhost =true;


    /**
     * index selects the row in every VillageGame creature table; slot is stored as both facing and
     * spriteId.
     */
    public Sprite(int index, int slot) {
        this.frameRange = new byte[2];
        {
            this.facing = slot;
            this.spriteKind = VillageGame.creatureKinds[index];
            this.animType = VillageGame.creatureAnimTypes[index];
            this.hitPoints = this.maxHitPoints = VillageGame.creatureHitPoints[index];
            this.touchDamage = VillageGame.creatureTouchDamage[index];
            this.frameWidth = VillageGame.creatureFrameWidths[index];
            this.frameHeight = VillageGame.creatureFrameHeights[index];
            this.layer = VillageGame.creatureLayers[index];
            this.framesPerRow = VillageGame.creatureFramesPerRow[index];
            this.moveSpeed = VillageGame.creatureSpeeds[index];
            this.spriteId = slot;
            this.weaponKind = VillageGame.creatureWeapons[index];
            this.shoots = VillageGame.creatureShoots[index];
            this.walks = VillageGame.creatureWalks[index];
            this.hittable = VillageGame.creatureHittable[index];
            this.pivotX = VillageGame.creatureUnused[index];
            this.touchHurt = VillageGame.creatureTouchHurts[index];
            this.boundsX = VillageGame.creatureBoundsX[index];
            this.boundsY = VillageGame.creatureBoundsY[index];
            this.boundsWidth = VillageGame.creatureBoundsWidths[index];
            this.boundsHeight = VillageGame.creatureBoundsHeights[index];
            this.imagePath = "/" + VillageGame.creatureSheets[index];
            this.deathScript = "/" + VillageGame.creatureDeathScripts[index];
            if (VillageGame.levelPack != null) {
                // indexOf at zero or above means the level pack contains this sheet, so it is read
                // from there; otherwise the common pack is used.
                if (VillageGame.levelPack.indexOf(this.imagePath) >= 0) {
                    this.imageSource = VillageGame.levelPack;
                } else {
                    this.imageSource = VillageGame.commonPack;
                }
            } else {
                this.imageSource = VillageGame.commonPack;
            }
            this.sheet = VillageGame.loadCachedImage(this.imageSource, this.imagePath,
                    this.frameWidth, this.frameHeight);
            // The four overlay images are static and loaded only while healthImage is still null,
            // so they come from whichever pack the first constructed sprite used.
            if (healthImage ==null) {
                dustImage = this.imageSource.getImage("/mf3.png");
                shadowImage = this.imageSource.getImage("/m3.png");
                healthImage = this.imageSource.getImage("/lh.png");
                specialImage = this.imageSource.getImage("/bisha.png");
            }
            this.reset();
            return;
        }
    }

    /**
     * Places the sprite at the origin facing direction 1, which step treats as moving up (posY
     * decreases), and marks it active.
     */
    public void reset() {
        {
            this.screenY = 0;
            this.screenX = 0;
            this.posY = 0;
            this.posX = 0;
            this.direction = 1;
            this.active = true;
            return;
        }
    }

    /**
     * offsetX and offsetY translate the world position posX and posY into screen space. totalTicks
     * advances only on frames that are actually drawn, so skipped blink frames do not advance the
     * animations that depend on it.
     */
    public void draw(Graphics graphics, int offsetX, int offsetY) {
        this.aliveTicks++;
        // during the first ticks of state 1 every third frame is skipped (blinking)
        if ((this.aliveTicks <= 20 && this.state == 1) && (this.aliveTicks % 3L == 0)) {
            return;
        }
        ++this.totalTicks;
        int x = this.posX + offsetX;
        int y = this.posY + offsetY;
        switch (this.animType) {
            case 0: {
                int row = 1;
                // Directions 1 to 4 select sheet rows 1 to 4 directly, and each diagonal reuses a
                // straight row: 5 uses 3, 6 uses 4, 7 uses 2 and 8 uses 1.
                row = switch (this.direction) {
                    default -> this.direction;
                    case 5 -> 3;
                    case 6 -> 4;
                    case 7 -> 2;
                    case 8 -> 1;
                };
                // Example: direction 6, framesPerRow 4 and frameOffset 2 give row 4, so cell
                // 3*4+2=14. A 4 by 3 sheet has only 12 cells, so the next check clamps the cell to
                // 11.
                this.drawFrame = (row - 1) * this.framesPerRow + this.frameOffset;
                if (this.drawFrame >= this.sheet.getWidth() / this.frameWidth * (this.sheet.getHeight() / this.frameHeight)) {
                    this.drawFrame = this.sheet.getWidth() / this.frameWidth * (this.sheet.getHeight() / this.frameHeight) - 1;
                }
                if (this.spriteKind == 9) {
                    // Within each 16-tick cycle, the help bubble shows cell 1 for ticks 0 to 3 and
                    // cell 2 for ticks 4 to 7, and nothing for ticks 8 to 15.
                    if ((this.totalTicks & 0xFL) < 4L) {
                        Sprite.drawFrame(graphics, VillageGame.helpImage, x, y - 22, 1, 48, 20);
                    } else if ((this.totalTicks & 0xFL) < 8L) {
                        Sprite.drawFrame(graphics, VillageGame.helpImage, x, y - 22, 2, 48, 20);
                    }
                }
                if (!this.frozen) {
                    Sprite.drawFrame(graphics, this.sheet, x, y, this.drawFrame, this.frameWidth, this.frameHeight);
                } else {
                    // While frozen, the sprite is drawn normally for its first 71 frozen ticks. It
                    // then shakes vertically by -2 to 0 pixels and clears VillageGame.actorFrozen.
                    // At 100 ticks the frozen state ends and the counter resets.
                    if (this.frozenTicks <= 70) {
                        Sprite.drawFrame(graphics, this.sheet, x, y, this.drawFrame, this.frameWidth, this.frameHeight);
                    } else {
                        VillageGame.actorFrozen = false;
                        Sprite.drawFrame(graphics, this.sheet, x, y + (int) (this.totalTicks % 3L) - 2, this.drawFrame, this.frameWidth, this.frameHeight);
                    }
                    ++this.frozenTicks;
                    if (this.frozenTicks >= 100) {
                        this.frozenTicks = 0;
                        this.frozen = false;
                    }
                }
                break;
            }
            case 2: {
                int frame = 0;
                if (this.state == 1) {
                    if (VillageGame.ghostForm) {
                        if (VillageGame.possessing) {
                            // The possessed sheet is loaded once for all sprites through the
                            // static flag. frameCount is set to its column count, so frameIndex
                            // cycles through one row.
                            if (Sprite.loadPossessed) {
                                Sprite.possessedImage =VillageGame.loadCachedImage(this.imageSource, VillageGame.possessedSheet,VillageGame.possessedFrameWidth,VillageGame.possessedFrameHeight);
                                Sprite.loadPossessed =false;
                                this.frameCount =possessedImage.getWidth()/VillageGame.possessedFrameWidth;
                            }
                            int row = 1;
                            row = switch (this.direction) {
                                default -> this.direction;
                                case 5 -> 3;
                                case 6 -> 4;
                                case 7 -> 2;
                                case 8 -> 1;
                            };
                            this.frameIndex++;
                            if (frameIndex >=frameCount){
                                this.frameIndex =0;
                            }
                            this.drawFrame = (row - 1) * this.frameCount + this.frameIndex;
                            if (this.drawFrame >= possessedImage.getWidth() / VillageGame.possessedFrameWidth * (possessedImage.getHeight() / VillageGame.possessedFrameHeight)) {
                                this.drawFrame =possessedImage.getWidth() / VillageGame.possessedFrameWidth * (possessedImage.getHeight() / VillageGame.possessedFrameHeight) - 1;
                            }
                            // State 24 plays a timed sequence driven by flashIndex. At 4 to 7, the
                            // shadow drops 24, 16, 8 and then 0 pixels via reverseIndex, with the
                            // health image above it. At 12 to 15, dust appears and the shadow
                            // moves the other way. The ghost shows below 10 and the possessed
                            // sheet from 10 to 19. Above 20, the game returns to returnState and
                            // hidden is set.
                            if (VillageGame.gameState==24){
                                hidden =false;
                                // drawFrame leaves the clip on the last cell drawn, so the clip is
                                // widened to the full screen before the next images are placed.
                                graphics.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
                                if (VillageGame.flashIndex >3&& VillageGame.flashIndex <8){
                                    Sprite.drawFrame(graphics, shadowImage, x-7,y+(reverseIndex[VillageGame.flashIndex &3]<<3), VillageGame.flashIndex &3,40,15);
                                    graphics.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
                                    // Anchor 20 is Graphics.TOP combined with Graphics.LEFT.
                                    graphics.drawImage(healthImage,x-10,y-30,20);
                                } else if (VillageGame.flashIndex >11&& VillageGame.flashIndex <16){
                                    Sprite.drawFrame(graphics, dustImage, x+(VillageGame.possessedFrameWidth>>1)-5, y-20, GameMidlet.screen.frameCount & 1,10,13);
                                    Sprite.drawFrame(graphics, shadowImage, x-7, y+((VillageGame.flashIndex &3)<<3), VillageGame.flashIndex &3,40,15);
                                }
                                if (Sprite.showEffect && VillageGame.flashIndex < 10) {
                                    Sprite.drawFrame(graphics, Sprite.ghostImage, x, y + 10, GameMidlet.screen.frameCount & 1, Sprite.ghostImage.getWidth() >> 1, Sprite.ghostImage.getHeight());
                                }
                                if (Sprite.showEffect && VillageGame.flashIndex >9&& VillageGame.flashIndex <20){
                                    Sprite.drawFrame(graphics, Sprite.possessedImage, x, y, this.drawFrame, VillageGame.possessedFrameWidth,VillageGame.possessedFrameHeight);
                                }
                                if (VillageGame.flashIndex >20){
                                    VillageGame.gameState =VillageGame.returnState;
                                    hidden =true;
                                }
                            }
                            // Once the sequence has finished, later frames keep drawing the dust
                            // and the possessed cell outside state 24.
                            if (hidden){
                                Sprite.drawFrame(graphics, dustImage, x+(VillageGame.possessedFrameWidth>>1)-5, y-20, GameMidlet.screen.frameCount & 1,10,13);
                                Sprite.drawFrame(graphics, Sprite.possessedImage, x, y, this.drawFrame, VillageGame.possessedFrameWidth,VillageGame.possessedFrameHeight);
                            }
                            break;

                        }

                        // The ghost image is loaded once from this sprite's pack. It is treated as
                        // two equal-width cells that alternate on the screen's frame counter
                        // parity.
                        if (Sprite.loadGhost) {
                            Sprite.ghostImage = this.imageSource.getImage("/role.png");
                            Sprite.loadGhost =false;
                        }
                        Sprite.drawFrame(graphics, Sprite.ghostImage, x, y, GameMidlet.screen.frameCount & 1, Sprite.ghostImage.getWidth() >> 1, Sprite.ghostImage.getHeight());
                        break;
                    }

                    // In state 1, each straight direction picks one of a pair of cells by
                    // frameOffset. frameOffset must therefore be 0 or 1, which holds only when
                    // framesPerRow is at most 2, because step wraps it at framesPerRow. Diagonals
                    // use a fixed cell.
                    switch (this.direction) {
                        case 1: {
                            frame = new int[]{0, 1}[this.frameOffset];
                            break;
                        }
                        case 2: {
                            frame = new int[]{2, 3}[this.frameOffset];
                            break;
                        }
                        case 3: {
                            frame = new int[]{4, 5}[this.frameOffset];
                            break;
                        }
                        case 4: {
                            frame = new int[]{6, 7}[this.frameOffset];
                            break;
                        }
                        case 5: {
                            frame = 3;
                            break;
                        }
                        case 6: {
                            frame = 5;
                            break;
                        }
                        case 7: {
                            frame = 1;
                            break;
                        }
                        case 8: {
                            frame = 7;
                            break;
                        }
                    }

                    Sprite.drawFrame(graphics, this.sheet, x, y, frame, this.frameWidth, this.frameHeight);
                    break;
                }
                // Outside state 1, every direction maps to one fixed cell. For example, direction
                // 3 uses cell 0 and direction 1 uses cell 4.
                switch (this.direction) {
                    case 1: {
                        frame = 4;
                        break;
                    }
                    case 2: {
                        frame = 6;
                        break;
                    }
                    case 3: {
                        frame = 0;
                        break;
                    }
                    case 4: {
                        frame = 2;
                        break;
                    }
                    case 5: {
                        frame = 7;
                        break;
                    }
                    case 6: {
                        frame = 1;
                        break;
                    }
                    case 7: {
                        frame = 5;
                        break;
                    }
                    case 8: {
                        frame = 3;
                        break;
                    }
                }

                // Creature kind 2 shifts each cell by its own entry in the two offset tables,
                // indexed by the chosen cell. The clip is widened first, because the setClip
                // inside drawFrame replaces it.
                if (this.spriteKind == 2) {
                    byte[] offsetsX = new byte[]{8, 20, 25, 19, 10, 0, -4, 2};
                    byte[] offsetsY = new byte[]{-3, -1, 8, 11, 13, 11, 8, -1};
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    Sprite.drawFrame(graphics, this.sheet, x + offsetsX[frame], y + offsetsY[frame], frame, this.frameWidth, this.frameHeight);
                    break;
                }
                // Other kinds bob one pixel on every other step, because animTick advances once
                // per step call.
                Sprite.drawFrame(graphics, this.sheet, x, y + (int) (this.animTick & 1L), frame, this.frameWidth, this.frameHeight);
                break;
            }
            case 4: {
                // Cycles through cells 0, 1 and 2 on drawn frames regardless of direction.
                Sprite.drawFrame(graphics, this.sheet, x, y, (int) (this.totalTicks % 3L), this.frameWidth, this.frameHeight);
                break;
            }
        }
    }

    // clips to one cell of the sheet and draws the sheet shifted so that cell lands at (x, y)
    public static void drawFrame(Graphics graphics, Image image, int x, int y, int frame, int width, int height) {
        // The clip is set before the image is checked, so it stays changed for later drawing.
        graphics.setClip(x, y, width, height);
        int perRow = image.getWidth() / width;
        if (image != null) {
            // Example: a 128-pixel-wide sheet with 32-pixel cells has 4 per row. Cell 5 is column
            // 1, row 1, so the image is drawn at x-32 and y-height and only that cell shows
            // through the clip.
            graphics.drawImage(image, x - frame % perRow * width, y - frame / perRow * height, 20);
        }
    }

    /**
     * Moves the screen coordinates one step in direction dir (1 up, 2 right, 3 down, 4 left), but
     * only while still inside the given limits. Each successful move also calls step, which moves
     * posX and posY and advances the animation. Other dir values do nothing.
     */
    public void moveByStep(int dir, int minX, int minY, int maxX, int maxY) {
        int speed = this.moveSpeed;
        // A speedLevel above 4 halves the vertical step with integer division, so a moveSpeed of 3
        // becomes 1.
        if (this.speedLevel > 4) {
            speed /= 2;
        }
        switch (dir) {
            case 1: {
                if (this.screenY > minY) {
                    this.screenY -= speed;
                    this.step(dir);
                }
                return;
            }
            case 2: {
                if (this.screenX < maxX) {
                    this.screenX += this.moveSpeed;
                    this.step(dir);
                }
                return;
            }
            case 3: {
                if (this.screenY < maxY) {
                    this.screenY += speed;
                    this.step(dir);
                }
                return;
            }
            case 4: {
                if (this.screenX > minX) {
                    this.screenX -= this.moveSpeed;
                    this.step(dir);
                }
                return;
            }
        }
    }

    /**
     * animTick advances on every call. frameOffset and frameIndex advance only when totalTicks is
     * even, and totalTicks changes only in draw, so walking animates at most at the drawing rate.
     * frameOffset wraps at framesPerRow here, while frameIndex is wrapped inside draw.
     */
    public void step(int dir) {
        ++this.animTick;
        if (this.totalTicks % 2L == 0L) {
            ++this.frameOffset;
            ++this.frameIndex;
        }
        if (this.frameOffset >= this.framesPerRow) {
            this.frameOffset = 0;
        }
        int speed = this.moveSpeed;
        if (this.speedLevel > 4) {
            speed /= 2;
        }
        switch (dir) {
            case 1: {
                this.posY -= speed;
                return;
            }
            case 2: {
                this.posX += this.moveSpeed;
                return;
            }
            case 3: {
                this.posY += speed;
                return;
            }
            case 4: {
                this.posX -= this.moveSpeed;
                return;
            }
        }
    }

    /**
     * Tests a point against the collision rectangle offset from posX and posY, with all four edges
     * inclusive. For example, posX 100, boundsX 4 and boundsWidth 20 accept px from 104 through
     * 124.
     */
    public boolean hitTest(int px, int py) {
        if (px >= this.posX + this.boundsX && py >= this.posY + this.boundsY && px <= this.posX + this.boundsX + this.boundsWidth && py <= this.posY + this.boundsY + this.boundsHeight) {
            return true;
        }
        return false;
    }

    public void setDirection(int dir) {
        this.direction = dir;
    }

    /**
     * Action codes map to directions as follows: 1 to 3, 2 to 4, 3 to 1, 4 to 2, and 5 to 8 map in
     * reverse to 8 down to 5. The four diagonal actions also store a pair of values in frameRange.
     * Unknown actions leave the sprite unchanged.
     */
    public void setAction(int action) {
        switch (action) {
            case 1: {
                this.setDirection(3);
                return;
            }
            case 2: {
                this.setDirection(4);
                return;
            }
            case 3: {
                this.setDirection(1);
                return;
            }
            case 4: {
                this.setDirection(2);
                return;
            }
            case 5: {
                this.setDirection(8);
                this.frameRange[0] = 1;
                this.frameRange[1] = 4;
                return;
            }
            case 6: {
                this.setDirection(7);
                this.frameRange[0] = 1;
                this.frameRange[1] = 2;
                return;
            }
            case 7: {
                this.setDirection(6);
                this.frameRange[0] = 3;
                this.frameRange[1] = 4;
                return;
            }
            case 8: {
                this.setDirection(5);
                this.frameRange[0] = 3;
                this.frameRange[1] = 2;
                return;
            }
        }
    }


    /**
     * Returns the same action-to-direction mapping as setAction without changing any sprite, and
     * falls back to 1 for any other code.
     */
    public static byte mapDirection(int dir) {
        switch (dir) {
            case 1: {
                return 3;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 1;
            }
            case 4: {
                return 2;
            }
            case 5: {
                return 8;
            }
            case 6: {
                return 7;
            }
            case 7: {
                return 6;
            }
            case 8: {
                return 5;
            }
        }
        return 1;
    }
}
