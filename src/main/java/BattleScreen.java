/*
 * Runs the map and battle mode of the game around one byte state. State 3 loads a stage in steps 0
 * to 10, one step per runFrame call, and switches to 1 at the end. State 1 is play: updateState
 * advances units, script and camera, and runFrame draws the map, effect markers, scripted actions
 * and the bottom panel. State 2 shows the act result that finishStage scores, and setState(4)
 * hands control back to MainMenu. setState calls leaveMode before a real mode change, which
 * unloads units and may release stage data, so loading rebuilds them. setAction, addEffect,
 * startSkill, showDialog and startGameOver only set fields such as action, actionDelay, effectId
 * and fadeTimer, which runFrame then plays out frame by frame.
 */
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
    /**
     * Assigned in the constructor, so it refers to the most recently constructed screen.
     */
    public static BattleScreen instance;
    public Hero player;
    public Npc[] npcs;
    public Row[] rows;
    public ResourceLoader loader;
    public InputState input;
    public Battle battle;
    public Camera camera;
    public Clock timer;
    public Board board;
    /**
     * Each colour pair paints one 2-pixel-tall gauge segment: index 0 is the top pixel row and
     * index 1 the row below. drawBattleUi uses borderColors for the full-capacity background,
     * gaugeColors for the food fill and fillColors for the stamina fill.
     */
    public static final int[] borderColors = { 3750201, 3750201 };
    public static final int[] gaugeColors = { 16742400, 12451840 };
    public static final int[] fillColors = { 48895, 224178 };
    /**
     * Both values are copied from GameCanvas once, when this class is initialized. barTop is the y
     * where the 32-pixel bottom panel starts, and it bounds the side masks and the lower letterbox
     * bar.
     */
    public static final short screenWidth = (short)GameCanvas.viewWidth;
    public static final short barTop = (short)(GameCanvas.viewHeight - 32);
    /**
     * When positive, runFrame paints black masks this wide down both screen edges during play,
     * with the right one 7 pixels shorter.
     */
    public byte leftBarWidth = 0;
    /**
     * When positive, runFrame blacks out this many pixels at the top of the screen during play.
     */
    public byte topBarHeight = 0;
    public short scrollX = (short)GameCanvas.viewWidth;
    public short scrollY = (short)(GameCanvas.viewHeight - 32);
    /**
     * Number of 8-pixel tile rows grouped into one draw-order bucket in rows, so one bucket spans
     * 48 pixels. buildRows, placeUnit and drawSprites all divide by this value and must agree.
     */
    public static byte tileSize = 6;
    /**
     * 0 means no game-over sequence. startGameOver sets it to 1, drawGameOver then raises it by
     * one per frame up to 40, and it stays there until leaveMode resets it.
     */
    public byte fadeTimer;
    /**
     * True until loading step 10 completes. While it is set, loading builds the hero through
     * enterMap, records savedChapter and savedStage, and skips writing the save slot.
     */
    public boolean firstVisit = true;
    public byte savedChapter;
    public byte savedStage;
    public boolean gameOver;
    /**
     * Index of the next loading step that runFrame runs in state 3; setState(3) resets it to 0.
     */
    public byte loadStep;
    /**
     * Mode selector: 1 play, 2 result screen, 3 loading (the start value). 4 is stored while
     * returning to the main menu, and runFrame draws nothing for it.
     */
    public byte state = 3;
    public byte chapter;
    public byte stage;
    /**
     * Stage count of each of the four chapters; selectStage walks this table to split a global
     * stage index.
     */
    public byte[] chapterLengths = { 6, 6, 5, 3 };
    public byte spawnX = 0;
    public byte spawnY = 0;
    public byte heroId = 1;
    /**
     * Sprite resource ids used by the stage. refreshUnits and unloadAll read entries until the
     * first -1, or all ten.
     */
    public byte[] resIds;
    /**
     * Capacity of the food and stamina gauges in 10-point segments; drawGauge draws this many
     * background segments and puts the end mark on the last one.
     */
    public byte foodSegments;
    public byte staminaSegments;
    public byte[] mapData;
    public byte rowCount;
    /**
     * Act index 0 to 3 that picks totals, score slot and title piece in finishStage and
     * drawResult; key handling in state 2 advances it.
     */
    public byte afterBattle;
    public Image clearImage;
    public BitmapFont smallFont;
    public boolean browsingDialogs = false;
    /**
     * Holds the chapter whose stage data is loaded. Loading steps 0 and 2, loadStage and leaveMode
     * compare it with chapter to decide what to release or rebuild.
     */
    public byte lastStage;
    /**
     * Set by finishStage. The next loadStage for a new chapter turns it into pending 2 and clears
     * it.
     */
    public boolean stageLocked;
    /**
     * Presentation action that runFrame plays: 1 blacks the screen, 2 restores it, 3 flashes
     * white, 4 shows the skill icon over a unit. Each one resets this to 0 and refreshes the
     * battle when it finishes.
     */
    public byte action;
    /**
     * Shared counter: action 3 uses it as flash length, action 4 counts it down from 21, and
     * drawDialog cycles it from 0 to 100 for the blinking marker, so all three uses read and write
     * the same value.
     */
    public byte actionDelay;
    /**
     * -1 means no dialog; any other value indexes battle.texts.
     */
    public short dialogId = -1;
    /**
     * Pages still to show after the current one; each page is two lines, and dialogLine advances
     * by 2 per page.
     */
    public byte pagesLeft;
    public byte dialogLine;
    /**
     * Frame tables for the uiImage atlas, one entry per frame read from imginfo/ui.dat: the
     * frame's offset inside the image, then its width and height.
     */
    public byte[] imgOffsetX;
    public byte[] imgOffsetY;
    public byte[] imgWidths;
    public byte[] imgHeights;
    public Image uiImage;
    public long stateStartTime;
    public long now;
    public int rareItemScore;
    public int itemScore;
    /**
     * Letter grade from A to D, set by finishStage and drawn on the result screen.
     */
    public String rank;
    public int subtotal;
    /**
     * Count of effect markers added since the last clear. runFrame draws at most four, and
     * addEffect writes slot visibleCount mod 4, so later markers overwrite earlier ones.
     */
    public byte visibleCount = 0;
    public byte[] effectX = new byte[4];
    public byte[] effectY = new byte[4];
    public byte[] effectFrame = new byte[4];
    /**
     * Index into board.actors of the unit the skill icon is drawn over during action 4.
     */
    public byte targetUnit;
    /**
     * Id of the skill effect being shown; its status-bar icon is atlas frame 2 + id.
     */
    public byte effectId;
    /**
     * Effect id saved when a skill with id 0 to 3 starts; it is restored into effectId when that
     * skill's animation ends.
     */
    public byte queuedEffect;
    /**
     * Full-screen cover drawn over the map during play: 0 none, 1 white, 2 black.
     */
    public byte uiState = 0;
    public boolean cheatsOn = false;
    /**
     * Chooses the battle steps queued during loading: 1 queues step 2, and 2 queues steps 2 and 4.
     * Loading step 7 resets it to 1.
     */
    public byte pending;
    public boolean newStage;
    
    /**
     * Creates every subsystem and loads the shared UI atlas. In imginfo/ui.dat, byte 1 holds the
     * frame count and 4-byte records start at byte 2, in the order x offset, y offset, width,
     * height.
     */
    public BattleScreen() {
        BattleScreen.instance = this;
        this.player = new Hero();
        this.loader = new ResourceLoader();
        this.input = new InputState();
        this.battle = new Battle();
        this.camera = new Camera();
        this.timer = new Clock();
        this.board = new Board();
        this.resIds = new byte[10];
        if (this.uiImage == null) {
            try {
                this.uiImage = Image.createImage("/image/ui/ui.png");
                final byte[] src = GameCanvas.instance.spriteLoader.readResource("imginfo/ui.dat");
                final byte colCount = src[1];
                // Example: with 3 frames, x offsets are read from bytes 2, 6 and 10, and widths
                // from bytes 4, 8 and 12.
                this.imgOffsetX = this.extractFrameBytes(src, 2, colCount);
                this.imgOffsetY = this.extractFrameBytes(src, 3, colCount);
                this.imgWidths = this.extractFrameBytes(src, 4, colCount);
                this.imgHeights = this.extractFrameBytes(src, 5, colCount);
            }
            catch (Exception e) {}
        }
    }
    
    /**
     * Draws units bucket by bucket from the top of the map down, so units in lower buckets are
     * painted over higher ones. Inside a bucket, the order of the Row's linked list decides.
     */
    public final void drawSprites() {
        // only the row buckets that overlap the visible area are processed
        final byte tileCapacity = (byte)(8 * BattleScreen.tileSize);
        // Total bucket count: the map height divided by tileSize, rounded up. It caps endRow so
        // the loop never passes the last Row.
        final byte viewColumns = (byte)(this.board.mapHeight / BattleScreen.tileSize + ((this.board.mapHeight % BattleScreen.tileSize > 0) ? 1 : 0));
        final byte startRow = (byte)(this.camera.tileY / BattleScreen.tileSize);
        // Pixels of the topmost visible bucket still on screen; for camY 100, 100 % 48 is 4,
        // giving 44.
        final byte offsetY = (byte)(tileCapacity - this.camera.camY % tileCapacity);
        final byte innerRows = (byte)((GameCanvas.imageHeight - offsetY) / tileCapacity);
        // Adds the partial top bucket, a partial bottom bucket and one bucket of margin. With
        // imageHeight 176 and offsetY 44, innerRows is (176 - 44) / 48 = 2, and endRow becomes
        // startRow + 5.
        byte endRow = (byte)(startRow + innerRows + ((offsetY > 0) ? 1 : 0) + ((innerRows * tileCapacity + offsetY < GameCanvas.imageHeight) ? 1 : 0) + 1);
        // Starts one bucket above the camera's bucket when there is one, so that bucket's units
        // are drawn too.
        final int sr = (startRow > 0) ? (startRow - 1) : startRow;
        if (endRow >= viewColumns) {
            endRow = viewColumns;
        }
        for (int r = sr; r < endRow; ++r) {
            if (this.rows[r].count > 0) {
                Sprite node = this.rows[r].head;
                for (int i = 0; i < this.rows[r].count; ++i) {
                    // Kind 10 marks the hero, as set in buildRows. Any other node is a board actor
                    // whose offsetY holds its 1-based roster slot, hence the - 1.
                    switch (node.kind) {
                        case 10: {
                            this.player.paint();
                            break;
                        }
                        default: {
                            this.board.actors[(node.offsetY & 0xFF) - 1].update();
                            break;
                        }
                    }
                    node = node.next;
                }
            }
        }
    }
    
    /**
     * Allocates one Row per bucket and files the hero (slot 0) and every board actor (slots 1 and
     * up) under their positions. It must run after the units exist, which is why loading step 5
     * calls it after step 4.
     */
    public final void buildRows() {
        final int rosterSize = 1 + this.board.actors.length;
        // Ceiling of mapHeight / tileSize: a map height of 40 gives 6 full buckets plus 1, so 7.
        this.rowCount = (byte)(this.board.mapHeight / BattleScreen.tileSize + ((this.board.mapHeight % BattleScreen.tileSize > 0) ? 1 : 0));
        this.rows = new Row[this.rowCount];
        for (int n = 0; n < this.rowCount; ++n) {
            this.rows[n] = new Row();
        }
        for (int slot = 0; slot < rosterSize; ++slot) {
            if (slot == 0) {
                this.player.kind = 10;
                // offsetY doubles as the roster slot that drawSprites uses to find the sprite: 0
                // for the hero, slot for board actor slot - 1.
                this.player.offsetY = 0;
                this.player.computeRow();
                this.rows[this.player.tileRow].add(this.player);
                // placeUnit then checks the sprite's bucket again against its current y.
                this.placeUnit(this.player);
            }
            else {
                final Sprite actor;
                (actor = this.board.actors[slot - 1]).offsetY = (byte)slot;
                actor.computeRow();
                this.rows[actor.tileRow].add(actor);
                this.placeUnit(actor);
            }
        }
    }
    
    /**
     * Per-frame game logic, active only in play state 1. When a script mode is set, the script
     * runs first; if it leaves play, the rest of this frame's update is skipped.
     */
    public final void updateState() {
        switch (this.state) {
            case 1: {
                if (this.battle.mode != 0) {
                    this.battle.runScript();
                    if (this.state != 1) {
                        break;
                    }
                }
                else {
                    // Without a running script, flushInput is called on every board actor and then
                    // on the hero.
                    for (int r = 0; r < this.board.actors.length; ++r) {
                        this.board.actors[r].flushInput();
                    }
                    this.player.flushInput();
                }
                // Tiles, actor move flags, hero timers and camera are updated in this order on
                // each play frame that stays in state 1.
                this.board.updateTiles();
                for (int r = 0; r < this.board.actors.length; ++r) {
                    this.board.actors[r].clearMoveFlag();
                }
                this.player.updateTimers();
                this.camera.update();
                break;
            }
        }
    }
    
    /**
     * Reads the map file for the current chapter and stage, loads its script and passes the board
     * the offset of its data block. It also chooses the pending value that loading step 7 uses.
     */
    public final void loadStage() {
        // Chapter 1 stage 2 gives x3_m1_2; that name plus .x3 is read as the map, and the bare
        // name goes to loadScript.
        final String mapName = "x3_m" + this.chapter + "_" + this.stage;
        this.mapData = GameCanvas.instance.spriteLoader.readResource(mapName + ".x3");
        this.battle.loadScript(mapName);
        final int index = this.battle.readCount(4, this.mapData);
        final int offset = this.battle.readOffset(index, this.mapData);
        // Reloading the chapter that is already loaded gives pending 1. Entering a new chapter
        // records it in lastStage and, once after finishStage set stageLocked, gives pending 2.
        if (!this.firstVisit && this.lastStage == this.chapter) {
            this.pending = 1;
        }
        else {
            this.lastStage = this.chapter;
            if (this.stageLocked) {
                this.pending = 2;
                this.stageLocked = false;
            }
        }
        this.board.load(offset, this.mapData);
    }
    
    /**
     * First-visit hero setup for loading step 4. It loads the hero sprite, spawns the hero at
     * spawnX, spawnY with its current facing, sets both maxima from the hero's own maxFood and
     * maxStamina, then spawns the NPCs through refreshUnits.
     */
    public final void enterMap() {
        GameCanvas.instance.spriteLoader.loadSprite((int)this.heroId);
        this.player.spawnAt(this.heroId, GameCanvas.instance.spriteLoader.getFrames(this.heroId), GameCanvas.instance.spriteLoader.getHeaders(this.heroId), GameCanvas.instance.spriteLoader.getImages(this.heroId), 0, this.player.facing, this.spawnX, this.spawnY, 0, 0);
        this.player.setMaxHealth((int)this.player.maxFood);
        this.player.setMaxStamina((int)this.player.maxStamina);
        this.refreshUnits();
    }
    
    /**
     * Clears the 31-pixel bottom panel to black and draws one of two frames. Style 0 is the status
     * frame behind drawBattleUi; style 1 is the dialog frame, whose top edge steps up near x 120
     * and which carries the # key label at bottom right.
     */
    public final void drawHeader(final byte style) {
        GameCanvas.instance.bufferGraphics.setColor(0);
        GameCanvas.instance.bufferGraphics.fillRect(0, GameCanvas.imageHeight - 31, GameCanvas.imageWidth, 31);
        switch (style) {
            case 0: {
                GameCanvas.instance.bufferGraphics.setColor(7566707);
                GameCanvas.instance.bufferGraphics.fillRect(0, GameCanvas.imageHeight - 32, GameCanvas.imageWidth, 1);
                GameCanvas.instance.bufferGraphics.setColor(0);
                GameCanvas.instance.bufferGraphics.fillRect(0, GameCanvas.imageHeight - 31, GameCanvas.imageWidth, 27);
                GameCanvas.instance.bufferGraphics.setColor(11907765);
                GameCanvas.instance.bufferGraphics.fillRect(0, GameCanvas.imageHeight - 30, 135, 1);
                GameCanvas.instance.bufferGraphics.drawLine(135, GameCanvas.imageHeight - 29, 136, GameCanvas.imageHeight - 28);
                GameCanvas.instance.bufferGraphics.fillRect(137, GameCanvas.imageHeight - 27, 39, 1);
                GameCanvas.instance.gameScreen.fillGradient(7566707, 135, (byte)18, 0, GameCanvas.imageHeight - 29, (byte)0, (byte)0);
                GameCanvas.instance.gameScreen.fillGradient(5393746, 35, (byte)15, 141, GameCanvas.imageHeight - 26, (byte)1, (byte)1);
                GameCanvas.instance.bufferGraphics.setColor(0);
                GameCanvas.instance.bufferGraphics.drawLine(138, GameCanvas.imageHeight - 26, 152, GameCanvas.imageHeight - 12);
                GameCanvas.instance.bufferGraphics.setColor(3750969);
                GameCanvas.instance.bufferGraphics.drawLine(139, GameCanvas.imageHeight - 26, 153, GameCanvas.imageHeight - 12);
                GameCanvas.instance.bufferGraphics.drawLine(140, GameCanvas.imageHeight - 26, 154, GameCanvas.imageHeight - 12);
                GameCanvas.instance.bufferGraphics.setColor(11383469);
                GameCanvas.instance.bufferGraphics.fillRect(0, GameCanvas.imageHeight - 11, GameCanvas.imageWidth, 1);
                break;
            }
            case 1: {
                GameCanvas.instance.gameScreen.fillGradient(0, 51, (byte)6, 125, GameCanvas.imageHeight - 36, (byte)1, (byte)0);
                GameCanvas.instance.bufferGraphics.setColor(11383469);
                GameCanvas.instance.bufferGraphics.fillRect(0, GameCanvas.imageHeight - 31, 120, 1);
                GameCanvas.instance.bufferGraphics.drawLine(120, GameCanvas.imageHeight - 32, 124, GameCanvas.imageHeight - 36);
                GameCanvas.instance.bufferGraphics.fillRect(125, GameCanvas.imageHeight - 37, 51, 1);
                GameCanvas.instance.gameScreen.fillGradient(4079166, 121, (byte)23, 0, GameCanvas.imageHeight - 29, (byte)0, (byte)0);
                GameCanvas.instance.gameScreen.fillGradient(6710886, 50, (byte)23, 126, GameCanvas.imageHeight - 35, (byte)1, (byte)1);
                GameCanvas.instance.bufferGraphics.setColor(11383469);
                GameCanvas.instance.bufferGraphics.fillRect(0, GameCanvas.imageHeight - 5, 144, 1);
                GameCanvas.instance.bufferGraphics.drawLine(144, GameCanvas.imageHeight - 6, 148, GameCanvas.imageHeight - 10);
                GameCanvas.instance.bufferGraphics.fillRect(149, GameCanvas.imageHeight - 11, 27, 1);
                GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "#" + Strings.get(65), 149, GameCanvas.imageHeight - 9, 20);
                break;
            }
        }
    }
    
    /**
     * Fills the status frame. Four gauge passes draw the food and stamina backgrounds at full
     * capacity and then their current values. It also draws the hero variant's label, atlas frame
     * 1, the key labels and the icon of an active skill effect.
     */
    public final void drawBattleUi() {
        // Flags 1 and 4 draw the backgrounds at full capacity, and 2 and 8 draw the current
        // values; the segment argument matters only for 2 and 8.
        this.drawGauge(BattleScreen.borderColors, this.foodSegments, (byte)4, (byte)1);
        this.drawGauge(BattleScreen.borderColors, this.staminaSegments, (byte)4, (byte)4);
        // Current values become segment counts rounded up, so food 23 shows 3 segments with a
        // partial last one.
        this.drawGauge(BattleScreen.gaugeColors, this.divRoundUp10(this.player.food), (byte)4, (byte)2);
        this.drawGauge(BattleScreen.fillColors, this.divRoundUp10(this.player.stamina), (byte)4, (byte)8);
        GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.labels[this.player.variant + 1], 26, GameCanvas.imageHeight - 28, 20);
        this.drawSprite(1, -5, GameCanvas.imageHeight - 29);
        // During play only the # label is shown. After game over both choices are labelled,
        // matching the keys that handleKey accepts in that case.
        if (!this.gameOver) {
            GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "# " + Strings.get(65), GameCanvas.imageWidth - 2, GameCanvas.imageHeight - 9, 24);
        }
        else {
            GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "* " + Strings.get(13), 2, GameCanvas.imageHeight - 9, 20);
            GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "# " + Strings.get(16), GameCanvas.imageWidth - 2, GameCanvas.imageHeight - 9, 24);
        }
        // Effect ids above 3 take priority; otherwise a queued id is shown if its effect is still
        // active. The icon is centred on a 6 by 8 slot, so a 10-pixel-wide icon moves (10 - 6) >>
        // 1 = 2 pixels left.
        if (this.battle.isActive(this.effectId) && this.effectId > 3) {
            final byte iconIndex = (byte)(2 + this.effectId);
            this.drawSprite((int)iconIndex, GameCanvas.imageWidth - 20 - (this.imgWidths[(int)iconIndex] - 6 >> 1), GameCanvas.imageHeight - 23 - (this.imgHeights[(int)iconIndex] - 8 >> 1));
        }
        else if (this.queuedEffect != 0 && this.battle.isActive(this.queuedEffect)) {
            final byte iconIndex = (byte)(2 + this.queuedEffect);
            this.drawSprite((int)iconIndex, GameCanvas.imageWidth - 20 - (this.imgWidths[(int)iconIndex] - 6 >> 1), GameCanvas.imageHeight - 23 - (this.imgHeights[(int)iconIndex] - 8 >> 1));
        }
    }
    
    /**
     * Draws one atlas frame by clipping to the frame's size at (x, y) and drawing the whole
     * uiImage shifted back by the frame's offsets. The clip is then reset to the full image, and
     * callers rely on that.
     */
    public final void drawSprite(final int spriteId, final int x, final int y) {
        GameCanvas.instance.bufferGraphics.setClip(x, y, (int)this.imgWidths[spriteId], (int)this.imgHeights[spriteId]);
        GameCanvas.instance.bufferGraphics.drawImage(this.uiImage, x - this.imgOffsetX[spriteId], y - this.imgOffsetY[spriteId], 20);
        GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
    }
    
    /**
     * Draws a row of 14-pixel segments spaced 15 pixels apart. Flag bits 0x3 pick the food gauge
     * (otherwise stamina), and bits 0xA pick fill mode. xOffset is added to startY, so it shifts
     * the row vertically.
     */
    public final void drawGauge(final int[] colors, final byte totalSegments, final byte xOffset, final byte flags) {
        byte max;
        int startX;
        int startY;
        byte filledSegments;
        if ((flags & 0x3) > 0) {
            max = this.foodSegments;
            startX = 16;
            startY = 17;
            filledSegments = this.player.food;
        }
        else {
            max = this.staminaSegments;
            startX = 19;
            startY = 12;
            filledSegments = this.player.stamina;
        }
        byte lastFill;
        byte visibleSegments;
        // Fill mode draws totalSegments segments, with only the last one partial. For food 23 with
        // 3 segments, the last is (23 - 20) * 14 / 10 = 4 pixels wide; a multiple of 10 gets the
        // full 14. Food 0 gives 0 segments, and nothing is drawn.
        if ((flags & 0xA) > 0) {
            if (filledSegments % 10 == 0) {
                lastFill = 14;
            }
            else {
                lastFill = (byte)((filledSegments - (totalSegments - 1) * 10) * 14 / 10);
            }
            visibleSegments = totalSegments;
        }
        else {
            // Background mode draws the full capacity, with every segment at full width.
            lastFill = 14;
            visibleSegments = max;
        }
        for (int i = 0; i < visibleSegments; ++i) {
            final int segmentX = startX + 15 * i;
            final int segmentY = GameCanvas.imageHeight - (startY + xOffset);
            if (i < visibleSegments - 1) {
                GameCanvas.instance.bufferGraphics.setColor(colors[0]);
                GameCanvas.instance.bufferGraphics.fillRect(segmentX, segmentY, 14, 1);
                GameCanvas.instance.bufferGraphics.setColor(colors[1]);
                GameCanvas.instance.bufferGraphics.fillRect(segmentX, segmentY + 1, 14, 1);
            }
            else {
                GameCanvas.instance.bufferGraphics.setColor(colors[0]);
                GameCanvas.instance.bufferGraphics.fillRect(segmentX, segmentY, (int)lastFill, 1);
                GameCanvas.instance.bufferGraphics.setColor(colors[1]);
                GameCanvas.instance.bufferGraphics.fillRect(segmentX, segmentY + 1, (int)lastFill, 1);
            }
            // The segment at capacity gets a 1-pixel end mark at its right edge. In fill mode the
            // mark appears only when the value reaches the last segment.
            if (i == max - 1) {
                GameCanvas.instance.bufferGraphics.setColor(7566707);
                GameCanvas.instance.bufferGraphics.fillRect(segmentX + 13, segmentY, 1, 1);
            }
        }
    }
    
    /**
     * Selects a dialog and counts its extra two-line pages: 5 lines give (5 - 1) / 2 = 2 more
     * pages, and 1 or 2 lines give 0.
     */
    public final void showDialog(final short id) {
        this.dialogId = id;
        this.pagesLeft = (byte)((this.battle.getText(this.dialogId).lineCount - 1) / 2);
        this.dialogLine = 0;
    }
    
    /**
     * Draws the two-line page that starts at dialogLine. In normal play it also draws the speaker
     * label and a blinking continue marker.
     */
    public final void drawDialog() {
        if (this.browsingDialogs) {
            final RichText text = this.battle.getText(this.dialogId);
            text.draw(GameCanvas.instance.bufferGraphics, 3, GameCanvas.imageHeight - 19, this.dialogLine, 2);
            GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "`", GameCanvas.imageWidth - 45, GameCanvas.imageHeight - 11, 20);
        }
        else if (this.dialogId != -1 && this.dialogId < this.battle.texts.length) {
            final RichText text = this.battle.getText(this.dialogId);
            GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.labels[this.battle.textIds[this.dialogId]], 3, GameCanvas.imageHeight - 27, 20);
            // actionDelay counts 0 to 100 and wraps. The marker shows when its value mod 4 is 0 or
            // 1, so it blinks in two-frame steps.
            if (this.actionDelay < 100) {
                ++this.actionDelay;
            }
            else {
                this.actionDelay = 0;
            }
            text.draw(GameCanvas.instance.bufferGraphics, 3, GameCanvas.imageHeight - 19, this.dialogLine, 2);
            if (this.actionDelay % 4 < 2) {
                GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "`", GameCanvas.imageWidth - 45, GameCanvas.imageHeight - 11, 20);
            }
        }
    }
    
    /**
     * Draws the two choice labels for battle mode 3, with the one chosen by battle.selection (0 or
     * 1) in the large font.
     */
    public final void drawTurnInfo() {
        if (this.battle.selection == 0) {
            GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(15), (GameCanvas.imageWidth >> 2) - 20, GameCanvas.imageHeight - 13, 20);
            GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(16), (GameCanvas.imageWidth >> 2) + 30, GameCanvas.imageHeight - 13, 20);
        }
        else {
            GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(15), (GameCanvas.imageWidth >> 2) - 20, GameCanvas.imageHeight - 13, 20);
            GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(16), (GameCanvas.imageWidth >> 2) + 30, GameCanvas.imageHeight - 13, 20);
        }
    }
    
    /**
     * Ceiling of value / 10 for non-negative values: 23 gives 3, 30 gives 3 and 0 gives 0.
     */
    public final byte divRoundUp10(final byte value) {
        byte result;
        if (value % 10 == 0) {
            result = (byte)(value / 10);
        }
        else {
            result = (byte)(value / 10 + 1);
        }
        return result;
    }
    
    /**
     * Draws the act result from counts and scores that finishStage prepared. The key prompt
     * appears only 3 seconds after state 2 began, the same delay handleKey waits for.
     */
    public final void drawResult() {
        // splits holds x boundaries of title pieces inside clearImage. Piece 0 is fixed, the
        // middle piece depends on afterBattle, and the last starts at 76. For afterBattle 1 the
        // middle piece spans 38 to 51, 13 pixels, drawn at x 109; afterBattle must be 0 to 3.
        final byte[] splits = { 0, 29, 38, 51, 64, 76 };
        final byte[] offsets = { 2, -1, -1, 0 };
        final byte rareTotal = this.board.rareTotals[this.afterBattle];
        final byte normalTotal = this.board.normalTotals[this.afterBattle];
        final byte rareCount = GameCanvas.instance.saveManager.rareCount;
        final byte normalCount = GameCanvas.instance.saveManager.normalCount;
        GameCanvas.instance.fillBackground(0);
        GameCanvas.instance.gameScreen.fillGradient(3776165, 99, (byte)8, 77, 35, (byte)1, (byte)0);
        GameCanvas.instance.bufferGraphics.fillRect(0, 43, GameCanvas.imageWidth, 1);
        GameCanvas.instance.bufferGraphics.setClip(81, 30, 27, 11);
        GameCanvas.instance.bufferGraphics.drawImage(this.clearImage, 81 - splits[0], 30, 20);
        GameCanvas.instance.bufferGraphics.setClip(110 + offsets[this.afterBattle], 30, splits[2 + this.afterBattle] - splits[1 + this.afterBattle], 11);
        GameCanvas.instance.bufferGraphics.drawImage(this.clearImage, 110 + offsets[this.afterBattle] - splits[1 + this.afterBattle], 30, 20);
        GameCanvas.instance.bufferGraphics.setClip(123, 30, 50, 11);
        GameCanvas.instance.bufferGraphics.drawImage(this.clearImage, 123 - splits[5], 30, 20);
        GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
        GameCanvas.instance.bufferGraphics.setColor(13386);
        GameCanvas.instance.bufferGraphics.fillRect(0, 45, GameCanvas.imageWidth, 103);
        GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(66), 30, 53, 20);
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the count line starts at x 30 and the
        // score ends at x 145.
        this.smallFont.drawString(GameCanvas.instance.bufferGraphics, rareCount + "    /    " + rareTotal + "    (" + GameCanvas.instance.gameScreen.percent(rareCount, rareTotal) + "%)", 30, 60, 20);
        this.smallFont.drawString(GameCanvas.instance.bufferGraphics, Integer.toString(this.rareItemScore), 145, 66, 24);
        GameCanvas.instance.bufferGraphics.setColor(543339);
        GameCanvas.instance.bufferGraphics.fillRect(26, 74, 123, 1);
        GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(67), 30, 78, 20);
        this.smallFont.drawString(GameCanvas.instance.bufferGraphics, normalCount + "    /    " + normalTotal + "    (" + GameCanvas.instance.gameScreen.percent(normalCount, normalTotal) + "%)", 30, 85, 20);
        this.smallFont.drawString(GameCanvas.instance.bufferGraphics, Integer.toString(this.itemScore), 145, 91, 24);
        GameCanvas.instance.bufferGraphics.setColor(543339);
        GameCanvas.instance.bufferGraphics.fillRect(26, 100, 123, 1);
        GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(68), 30, 105, 20);
        GameCanvas.instance.bufferGraphics.setColor(65510);
        GameCanvas.instance.gameScreen.drawMark(132, 109, 12, 11);
        GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, this.rank, 136, 112, 20);
        GameCanvas.instance.bufferGraphics.setColor(3251365);
        GameCanvas.instance.bufferGraphics.fillRect(26, 124, 123, 1);
        GameCanvas.instance.bufferGraphics.setColor(3251365);
        GameCanvas.instance.gameScreen.drawBar(25, 130, 123, 11);
        GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(69), 30, 133, 20);
        GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Integer.toString(GameCanvas.instance.saveManager.totalScore), 145, 133, 24);
        GameCanvas.instance.bufferGraphics.setColor(3776165);
        GameCanvas.instance.bufferGraphics.fillRect(0, 149, GameCanvas.imageWidth, 1);
        this.now = System.currentTimeMillis();
        if (this.now - this.stateStartTime > 3000L) {
            // afterBattle 0 to 2 leads on to another act and 3 ends the run, so the prompt text
            // differs.
            if (this.afterBattle < 3) {
                MainMenu.instance.drawBottomBar(Strings.get(19), null, null);
            }
            else {
                MainMenu.instance.drawBottomBar(Strings.get(24), null, null);
            }
        }
    }
    
    /**
     * Game-over sequence, run from runFrame while fadeTimer is positive. A black band grows one
     * pixel per side per frame up to 14 pixels, the text appears once the band is full, and at
     * frame 40 the follow-up menu text is prepared and gameOver is set.
     */
    public final void drawGameOver() {
        if (this.fadeTimer > 0) {
            GameCanvas.instance.bufferGraphics.setColor(0);
            final byte height = (byte)((this.fadeTimer < 7) ? this.fadeTimer : 7);
            // The band is centred on imageHeight / 2 + 3; at fadeTimer 3 it is 6 pixels tall and
            // starts at imageHeight / 2.
            GameCanvas.instance.bufferGraphics.fillRect(0, (GameCanvas.imageHeight >> 1) + 3 - height, GameCanvas.imageWidth, height + height);
            if (height == 7) {
                GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(70), GameCanvas.imageWidth >> 1, GameCanvas.imageHeight >> 1, 17);
            }
            this.drawHeader((byte)0);
            this.drawBattleUi();
            if (this.fadeTimer >= 40) {
                // The MainMenu text is created only on the first frame that reaches 40. Later
                // calls return before the increment, so fadeTimer stays at 40.
                if (!this.gameOver) {
                    MainMenu.instance.currentText = new RichText(Strings.get(35));
                    MainMenu.instance.currentText.setWrapWidth(GameCanvas.imageWidth - 40);
                    MainMenu.instance.scrollLength = MainMenu.instance.currentText.lineCount;
                }
                this.gameOver = true;
                return;
            }
            ++this.fadeTimer;
        }
    }
    
    /**
     * Reads count bytes from source, one every 4 bytes from start, which pulls one field out of
     * 4-byte records. source must hold (count - 1) * 4 more bytes past start.
     */
    public final byte[] extractFrameBytes(final byte[] source, int start, final byte count) {
        final byte[] result = new byte[count];
        for (int i = 0; i < count; ++i) {
            result[i] = source[start];
            start += 4;
        }
        return result;
    }
    
    /**
     * Per-frame drawing, plus the loading work in state 3. Dialog browsing replaces everything
     * else.
     */
    public final void runFrame() {
        if (this.browsingDialogs) {
            this.drawHeader((byte)1);
            this.drawDialog();
            return;
        }
        switch (this.state) {
            case 1: {
                GameCanvas.instance.fillBackground(0);
                this.board.drawTiles();
                this.drawSprites();
                // Unit 1 with variant 17 gets an extra animation step each frame; refreshUnits
                // started that animation.
                if (this.board.count > 1 && this.npcs[1].variant == 17) {
                    this.npcs[1].animate();
                }
                // uiState covers the map and units, but effects, actions and the bottom panel are
                // still drawn over it.
                switch (this.uiState) {
                    case 1: {
                        GameCanvas.instance.fillBackground(16777215);
                        break;
                    }
                    case 2: {
                        GameCanvas.instance.fillBackground(0);
                        break;
                    }
                }
                byte drawCount = this.visibleCount;
                if (drawCount > 4) {
                    drawCount = 4;
                }
                for (int i = 0; i < drawCount; ++i) {
                    // Effect positions are in tiles of 16 by 8 pixels, shifted by the camera.
                    // Atlas frame 0 is drawn as a backdrop, and the 7 by 7 symbol comes from the
                    // top of uiImage at column effectFrame; frame 3 starts at x 21.
                    final int sx = this.effectX[i] * 16 - this.camera.camX;
                    final int sy = this.effectY[i] * 8 - this.camera.camY;
                    this.drawSprite(0, sx - 5, sy - 6);
                    GameCanvas.instance.bufferGraphics.setClip(sx, sy, 7, 7);
                    GameCanvas.instance.bufferGraphics.drawImage(this.uiImage, sx - 7 * this.effectFrame[i], sy, 20);
                    GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
                }
                switch (this.action) {
                    case 1: {
                        this.uiState = 2;
                        this.action = 0;
                        this.battle.refresh();
                        break;
                    }
                    case 2: {
                        this.uiState = 0;
                        this.action = 0;
                        this.battle.refresh();
                        break;
                    }
                    case 3: {
                        // The screen flashes white on frames where actionDelay is even before its
                        // decrement. With delay 4 the frames go white, plain, white, and on the
                        // fourth the count hits 0, so the action ends in that same frame; delay 0
                        // ends at once.
                        if (this.actionDelay != 0 && this.actionDelay-- % 2 == 0) {
                            GameCanvas.instance.fillBackground(16777215);
                            break;
                        }
                        if (this.actionDelay == 0) {
                            this.action = 0;
                            this.battle.refresh();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // The icon rises over three frames: actionDelay 21, 20 and 19 index pxs 0,
                        // 1 and 2, lifting it 8, 13 then 16 pixels. From 18 down to 0 it blinks at
                        // 16 pixels, hidden when the count is a multiple of 3, and the action ends
                        // when the count reaches -1.
                        final byte[] pxs = { 8, 13, 16 };
                        final byte iconIndex = (byte)(2 + this.effectId);
                        final Sprite target = this.board.actors[this.targetUnit & 0xFF];
                        final int tx = target.x * 16 + target.width + 4 - this.camera.camX;
                        final int ty = target.y * 8 + target.height + 2 - this.camera.camY;
                        if (this.actionDelay >= 0) {
                            if (this.actionDelay > 18) {
                                this.drawSprite((int)iconIndex, tx - (this.imgWidths[(int)iconIndex] >> 1), ty - (int)this.imgHeights[(int)iconIndex] - pxs[21 - this.actionDelay]);
                            }
                            else if (this.actionDelay % 3 != 0) {
                                this.drawSprite((int)iconIndex, tx - (this.imgWidths[(int)iconIndex] >> 1), ty - (int)this.imgHeights[(int)iconIndex] - pxs[2]);
                            }
                            --this.actionDelay;
                            break;
                        }
                        // Ids 0 to 3 hand the status-bar icon back to the effect that startSkill
                        // saved; any other id is cleared in the battle.
                        if (this.effectId <= 3 && this.effectId >= 0) {
                            this.effectId = this.queuedEffect;
                            this.queuedEffect = 0;
                        }
                        else {
                            this.battle.clearEffect(this.effectId);
                        }
                        this.actionDelay = 0;
                        this.action = 0;
                        this.battle.refresh();
                        break;
                    }
                }
                // During game over drawGameOver replaces the normal panel. Once gameOver is set,
                // the menu box is drawn and nothing else follows this frame.
                if (this.fadeTimer > 0) {
                    this.drawGameOver();
                    if (this.gameOver) {
                        MainMenu.instance.drawMenuBox(GameCanvas.instance.largeFont, GameCanvas.instance.smallFont, (short)(GameCanvas.imageWidth - 38 >> 1), (byte)42, (byte)2);
                        return;
                    }
                    break;
                }
                else {
                    // Letterbox bars: 24 pixels at the top, and 25 pixels ending at barTop just
                    // above the bottom panel.
                    if (this.battle.showBars) {
                        GameCanvas.instance.bufferGraphics.setColor(0);
                        GameCanvas.instance.bufferGraphics.fillRect(0, 0, BattleScreen.screenWidth, 24);
                        GameCanvas.instance.bufferGraphics.fillRect(0, BattleScreen.barTop - 24, BattleScreen.screenWidth, 25);
                    }
                    // The status bar shows only when there are no bars, the battle mode is not 3
                    // and no dialog is open; otherwise the dialog frame is drawn, plus the choice
                    // labels in mode 3.
                    if (!this.battle.showBars && this.battle.mode != 3 && this.dialogId == -1) {
                        this.drawHeader((byte)0);
                        this.drawBattleUi();
                    }
                    else {
                        this.drawHeader((byte)1);
                        this.drawDialog();
                        if (this.battle.mode == 3) {
                            this.drawTurnInfo();
                        }
                    }
                    if (this.topBarHeight > 0) {
                        GameCanvas.instance.bufferGraphics.setColor(0);
                        GameCanvas.instance.bufferGraphics.fillRect(0, 0, BattleScreen.screenWidth, (int)this.topBarHeight);
                    }
                    if (this.leftBarWidth > 0) {
                        GameCanvas.instance.bufferGraphics.setColor(0);
                        GameCanvas.instance.bufferGraphics.fillRect(0, 0, (int)this.leftBarWidth, (int)BattleScreen.barTop);
                        GameCanvas.instance.bufferGraphics.fillRect(GameCanvas.imageWidth - this.leftBarWidth, 0, (int)this.leftBarWidth, (int)BattleScreen.barTop - 7);
                        return;
                    }
                    break;
                }
            }
            case 2: {
                this.drawResult();
                return;
            }
            case 3: {
                // loading runs one step per frame, indexed by loadStep
                GameCanvas.instance.fillBackground(0);
                GameCanvas.instance.bufferGraphics.setColor(16777215);
                // drawProgress gets loadStep, so the bar shows the step about to run.
                GameCanvas.instance.gameScreen.drawProgress(this.loadStep, GameCanvas.imageHeight - 110, (byte)10);
                switch (this.loadStep) {
                    case 0: {
                        // The previous chapter's stage data is released only when the chapter
                        // changes; reloading the same chapter keeps it.
                        if (this.chapter != this.lastStage) {
                            this.releaseStage();
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.unloadAll();
                        break;
                    }
                    case 2: {
                        // Chapter-wide board setup runs for a new chapter or on the first visit.
                        if (this.chapter != this.lastStage || this.firstVisit) {
                            this.board.selectChapter(this.chapter);
                            this.board.spawnUnits(this.chapter);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // First visit and game over force pending 1 for the steps queued here, and
                        // chapter 0 stage 0 always queues step 1 instead. loadStage, called last,
                        // sets pending again for step 7.
                        if (this.firstVisit) {
                            this.pending = 1;
                        }
                        if (this.gameOver) {
                            this.pending = 1;
                        }
                        if (this.chapter == 0 && this.stage == 0) {
                            this.battle.addStep((byte)1);
                        }
                        else {
                            switch (this.pending) {
                                case 1: {
                                    this.battle.addStep((byte)2);
                                    break;
                                }
                                case 2: {
                                    this.battle.addStep((byte)2);
                                    this.battle.addStep((byte)4);
                                    break;
                                }
                            }
                        }
                        this.loadStage();
                        break;
                    }
                    case 4: {
                        // A first visit builds the hero from scratch; later loads only move it to
                        // the spawn point and spawn the NPCs again.
                        if (this.firstVisit) {
                            this.enterMap();
                            break;
                        }
                        this.player.setPosition(this.heroId, this.spawnX, this.spawnY);
                        this.refreshUnits();
                        break;
                    }
                    case 5: {
                        // Buckets are built only now, because buildRows needs the hero and every
                        // board actor in place.
                        this.buildRows();
                        break;
                    }
                    case 6: {
                        if (this.firstVisit) {
                            this.savedChapter = this.chapter;
                            this.savedStage = this.stage;
                        }
                        // Clearing gameOver here lets play resume with the normal status bar and
                        // key handling.
                        if (this.gameOver) {
                            this.gameOver = false;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        // Second round of queued steps, now using the pending value that loadStage
                        // chose; pending is then reset to 1 for the next load.
                        if (this.chapter == 0 && this.stage == 0) {
                            this.battle.addStep((byte)1);
                        }
                        else {
                            switch (this.pending) {
                                case 1: {
                                    this.battle.addStep((byte)2);
                                    break;
                                }
                                case 2: {
                                    this.battle.addStep((byte)2);
                                    this.battle.addStep((byte)4);
                                    break;
                                }
                            }
                        }
                        this.pending = 1;
                        break;
                    }
                    case 8: {
                        this.battle.flush();
                        break;
                    }
                    case 9: {
                        this.camera.shake((byte)1, (byte)0);
                        break;
                    }
                    case 10: {
                        // The save slot is written on every load except the first visit, or when
                        // battle flag 30 is set. Play starts under a black cover (uiState 2) until
                        // an action 2 removes it.
                        GameCanvas.instance.saveManager.flush();
                        if (!this.firstVisit) {
                            if (!this.battle.hasFlag((short)30)) {
                                GameCanvas.instance.saveManager.saveSlot(GameCanvas.instance.saveManager.slot, this.heroId, this.chapter, this.stage, this.spawnX, this.spawnY);
                            }
                        }
                        else {
                            this.firstVisit = false;
                        }
                        this.uiState = 2;
                        this.state = 1;
                        GameCanvas.instance.saveManager.pauseSound();
                        GameCanvas.instance.saveManager.playSound(1);
                        break;
                    }
                }
                // The counter also advances after step 10, but state is 1 by then, so no further
                // step runs.
                ++this.loadStep;
                break;
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Routes a key press by mode: dialog browsing first, then play (state 1) with its dialog,
     * choice, hero and game-over handling, then the result screen (state 2). Loading ignores keys.
     */
    public final void handleKey(final int keyCode) {
        // gameAction values are the MIDP Canvas codes 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. Key
        // codes 53, 55, 57, 42 and 35 are the MIDP 5, 7, 9, star and pound keys.
        final int gameAction = GameCanvas.instance.getGameAction(keyCode);
        if (this.browsingDialogs) {
            // Any key turns a page. After the last page the next dialog id follows, and after id
            // 174 browsing ends with dialogId back at 0.
            if (this.pagesLeft > 0) {
                --this.pagesLeft;
                this.dialogLine += 2;
            }
            else if (this.dialogId + 1 == 175) {
                this.showDialog((short)0);
                this.browsingDialogs = false;
            }
            else {
                this.showDialog(++this.dialogId);
            }
            return;
        }
        switch (this.state) {
            case 1: {
                if (!this.gameOver) {
                    // Mode 2 is a dialog: 7, 9, 5, FIRE or DOWN turn the page, and after the last
                    // page the dialog closes and the battle is refreshed.
                    if (this.battle.mode == 2) {
                        if (keyCode == 55 || keyCode == 57 || keyCode == 53 || gameAction == 8 || gameAction == 6) {
                            if (this.pagesLeft > 0) {
                                --this.pagesLeft;
                                this.dialogLine += 2;
                            }
                            else {
                                this.actionDelay = 0;
                                this.dialogId = -1;
                                this.battle.refresh();
                            }
                        }
                    }
                    else if (this.battle.mode == 3) {
                        if (gameAction == 8 || keyCode == 53) {
                            this.battle.refresh();
                        }
                        else if (gameAction == 2 || gameAction == 5) {
                            // Toggles between choice 0 and choice 1.
                            this.battle.selection = (byte)((this.battle.selection + 1) % 2);
                        }
                    }
                    else {
                        this.player.handleKey(keyCode);
                    }
                    // This check runs after the mode handling, so pound also reaches the dialog or
                    // hero first. It then hands control to MainMenu with state 13.
                    if (keyCode == 35 || keyCode == -7) {
                        GameCanvas.instance.setState((byte)0);
                        MainMenu.instance.requestState((byte)13);
                        break;
                    }
                    // with cheatsOn set, key 42 defeats every enemy on the board
                    if (keyCode == 42 && this.cheatsOn) {
                        for (int i = 0; i < this.board.count; ++i) {
                            if (((Enemy)this.npcs[i]).alive) {
                                this.npcs[i].takeHit(100, (byte)0);
                            }
                        }
                        break;
                    }
                    break;
                }
                else if (keyCode == -7 || keyCode == 35) {
                    this.setState((byte)4);
                    break;
                }
                else if (keyCode == -6 || keyCode == 42) {
                    System.out.println("1");
                    GameCanvas.instance.saveManager.resetGame();
                    System.out.println("2");
                    GameCanvas.instance.saveManager.restoreSlot(0);
                    System.out.println("3");
                    this.firstVisit = true;
                    this.setState((byte)3);
                    System.out.println("4");
                    break;
                }
                break;
            }
            case 2: {
                // The result screen accepts star or -6 only 3 seconds after it opened, and
                // afterBattle stops at 3.
                if (keyCode == 42 || keyCode == -6) {
                    this.now = System.currentTimeMillis();
                    if (this.now - this.stateStartTime > 3000L) {
                        if (this.afterBattle < 3) {
                            ++this.afterBattle;
                        }
                        // For the next act, loading restarts at the chapter and stage that
                        // finishStage stored, from spawn point 0, 0.
                        if (this.afterBattle < 3) {
                            this.chapter = this.savedChapter;
                            this.stage = this.savedStage;
                            this.spawnX = 0;
                            this.spawnY = 0;
                            this.battle.reset();
                            this.setState((byte)3);
                        }
                        else {
                            MainMenu.instance.hasResult = true;
                            MainMenu.instance.recordScore(GameCanvas.instance.saveManager.totalScore);
                            this.setState((byte)4);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                break;
            }
        }
    }

    /**
     * Clears the hero's move flag only during play; keyCode is not used.
     */
    public final void cancelAction(final int keyCode) {
        if (this.state == 1) {
            this.player.clearMoveFlag();
        }
    }
    
    /**
     * Files a sprite under the bucket for its y. If the bucket changed and tryMoveTo reports
     * success, only tileRow is updated; if the bucket is unchanged or the move is refused, the
     * sprite is inserted into the bucket for its current y.
     */
    public final void placeUnit(final Sprite sprite) {
        final byte oldRow = sprite.tileRow;
        // Example: y 13 with tileSize 6 gives bucket 2.
        final byte newRow = (byte)(sprite.y / BattleScreen.tileSize);
        if (newRow != oldRow && this.rows[oldRow].tryMoveTo(this.rows[newRow], sprite)) {
            sprite.tileRow = newRow;
        } else {
            this.rows[newRow].insert(sprite);
        }
    }
    
    /**
     * Changes mode. leaveMode runs only when the mode really changes, but the entry work below
     * runs either way, so setState(3) during loading restarts it at step 0.
     */
    public final void setState(final byte newState) {
        if (newState != this.state) {
            this.leaveMode(newState);
        }
        switch (newState) {
            case 2: {
                // Result assets are loaded once and kept until leaveMode drops them on leaving
                // state 2.
                if (this.clearImage == null) {
                    try {
                        this.clearImage = Image.createImage("/image/ui/act-clear.png");
                    }
                    catch (Exception e) {}
                    this.smallFont = FontManager.instance.loadFont("font_small", 65511);
                }
                // Start time for the 3-second gate in drawResult and handleKey.
                this.stateStartTime = System.currentTimeMillis();
                break;
            }
            case 3: {
                this.loadStep = 0;
                break;
            }
            case 4: {
                // Exiting to the menu makes the next stage entry a first visit.
                this.firstVisit = true;
                this.battle.reset();
                GameCanvas.instance.setState((byte)0);
                MainMenu.instance.pauseMenuOpen = false;
                MainMenu.instance.requestState((byte)4);
                break;
            }
        }
        this.state = newState;
    }
    
    /**
     * Tears down the current mode before setState switches to newState. Leaving play always
     * unloads units and clears effects and dialog. Stage data is also released when going to the
     * menu (4), or after a finished stage when the chapter no longer matches.
     */
    public final void leaveMode(final byte newState) {
        switch (this.state) {
            case 1: {
                if (newState != 4) {
                    // After finishStage, chapter still equals lastStage but differs from
                    // savedChapter (chapter + 1), so stage data is released before the result
                    // screen.
                    if (this.stageLocked) {
                        if (this.chapter != this.lastStage) {
                            this.releaseStage();
                        }
                        else if (this.chapter != this.savedChapter) {
                            this.releaseStage();
                        }
                    }
                }
                else {
                    this.battle.clearBattle();
                    this.releaseStage();
                }
                this.unloadAll();
                this.visibleCount = 0;
                this.dialogId = -1;
                // Leaving play after game over resets the fade and the battle, so the next play
                // starts without the overlay.
                if (this.gameOver) {
                    this.fadeTimer = 0;
                    this.battle.reset();
                    break;
                }
                break;
            }
            case 2: {
                this.clearImage = null;
                this.smallFont = null;
                break;
            }
        }
        System.gc();
    }
    
    /**
     * Starts an action with delay 0; for action 3 that ends the flash in its first frame.
     */
    public final void setTurnState(final byte turnState) {
        this.setAction(turnState, (byte)0);
    }
    
    /**
     * Only action 3 takes delay; for the other actions actionDelay keeps its current value.
     */
    public final void setAction(final byte newAction, final byte delay) {
        if (newAction == 3) {
            this.actionDelay = delay;
        }
        this.action = newAction;
    }
    
    /**
     * Adds an effect marker at tile (x, y), or clears all markers, then refreshes the battle. With
     * player.keyLayout 1 the id is remapped first, so frame 3 becomes 9, and frame must then be 0
     * to 14. After mapping, ids other than 0 to 14 add nothing.
     */
    public final void addEffect(final byte x, final byte y, final byte frame) {
        final byte[] map = { 0, 2, 1, 9, 4, 7, 6, 3, 8, 8, 10, 11, 12, 13, 14 };
        byte id = frame;
        if (this.player.keyLayout == 1) {
            id = map[frame];
        }
        if (id == 0) {
            this.visibleCount = 0;
        }
        else if (id > 0 && id < 15) {
            // Id 1 uses symbol column 0. The slot is visibleCount mod 4, so the fifth marker
            // replaces the first.
            final byte kind = (byte)(id - 1);
            byte idx = this.visibleCount;
            if (idx >= 4) {
                idx %= 4;
            }
            this.effectX[idx] = x;
            this.effectY[idx] = y;
            this.effectFrame[idx] = kind;
            ++this.visibleCount;
        }
        this.battle.refresh();
    }
    
    /**
     * Starts the skill icon animation (action 4) over board actor attacker. A skillId of -1 (0xFF)
     * instead clears battle effects 0 to 9 and refreshes.
     */
    public final void startSkill(final byte attacker, final byte skillId) {
        if ((skillId & 0xFF) == 0xFF) {
            for (int i = 0; i < 10; ++i) {
                this.battle.clearEffect((byte)i);
            }
            this.battle.refresh();
        }
        else {
            GameCanvas.instance.saveManager.playSound(5);
            // 21 gives three rising frames, then 19 blinking frames, then one frame at -1 that
            // ends the action.
            this.actionDelay = 21;
            this.targetUnit = attacker;
            // Ids 0 to 3 keep the current effect in queuedEffect, so runFrame can restore it when
            // this animation ends.
            if (skillId >= 0 && skillId <= 3) {
                this.queuedEffect = this.effectId;
            }
            this.effectId = skillId;
            this.action = 4;
        }
    }
    
    /**
     * Turns a global stage index into chapter and stage using chapterLengths, then starts loading.
     * For 8 the first chapter's 6 is passed and total becomes 12, so chapter 1 and stage 8 - 6 =
     * 2. Indexes of 20 or more run past the table.
     */
    public final void selectStage(final byte d2) {
        byte ch = 1;
        byte total = this.chapterLengths[0];
        while (total <= d2) {
            total += this.chapterLengths[ch];
            ++ch;
        }
        this.chapter = (byte)(ch - 1);
        if (this.chapter == 0) {
            this.stage = d2;
        }
        else {
            this.stage = (byte)(d2 - (total - this.chapterLengths[ch - 1]));
        }
        this.setState((byte)3);
    }
    
    /**
     * Frees stage-wide board and battle data; loading step 0 and leaveMode call it when the
     * chapter changes or play ends.
     */
    public final void releaseStage() {
        this.board.release();
        this.battle.release();
        System.gc();
    }
    
    /**
     * Drops per-load data: battle units, npcs, the sprites listed in resIds up to the first -1 (at
     * most ten), the board's units and the row buckets. buildRows must run again before
     * drawSprites.
     */
    public final void unloadAll() {
        int n = 0;
        this.battle.unload();
        this.npcs = null;
        while (n < 10 && this.resIds[n] != -1) {
            GameCanvas.instance.spriteLoader.unloadSprite(this.resIds[n], false);
            ++n;
        }
        this.board.unload();
        this.rows = null;
        System.gc();
    }
    
    /**
     * Begins the game-over fade, which runFrame and drawGameOver then advance one frame at a time.
     */
    public final void startGameOver() {
        this.fadeTimer = 1;
    }
    
    /**
     * Ends the stage. Items are counted from battle flags 131 to 150 (normal) and 181 to 200
     * (rare) and scored against the act's totals; then the act is graded, the total score raised
     * and the result screen opened. savedChapter becomes the next chapter at stage 0, where the
     * result screen reloads.
     */
    public final void finishStage() {
        byte normalCount = 0;
        this.savedChapter = (byte)(this.chapter + 1);
        this.savedStage = 0;
        this.stageLocked = true;
        for (int k = 131; k <= 150; ++k) {
            if (this.battle.hasFlag((short)k)) {
                ++normalCount;
            }
        }
        GameCanvas.instance.saveManager.normalCount = normalCount;
        byte rareCount = 0;
        for (int k = 181; k <= 200; ++k) {
            if (this.battle.hasFlag((short)k)) {
                ++rareCount;
            }
        }
        GameCanvas.instance.saveManager.rareCount = rareCount;
        final byte totalRare = this.board.rareTotals[this.afterBattle];
        final byte totalNormal = this.board.normalTotals[this.afterBattle];
        final byte rareCount2 = GameCanvas.instance.saveManager.rareCount;
        final byte normalCount2 = GameCanvas.instance.saveManager.normalCount;
        // Scores are percentages times 100, so 15 of 20 rare items gives 7500. A total of zero
        // throws ArithmeticException.
        this.rareItemScore = rareCount2 * 10000 / totalRare;
        this.itemScore = normalCount2 * 10000 / totalNormal;
        // The act score is the mean percentage: 7500 and 10000 give (75 + 100) / 2 = 87, which is
        // rank B; it is stored as a byte.
        final int score = this.rareItemScore / 100 + this.itemScore / 100;
        GameCanvas.instance.saveManager.actScores[this.afterBattle] = (byte)(score >> 1);
        if (GameCanvas.instance.saveManager.actScores[this.afterBattle] >= 95) {
            this.rank = "A";
        }
        else if (GameCanvas.instance.saveManager.actScores[this.afterBattle] >= 80) {
            this.rank = "B";
        }
        else if (GameCanvas.instance.saveManager.actScores[this.afterBattle] >= 60) {
            this.rank = "C";
        }
        else {
            this.rank = "D";
        }
        // A complete set adds 5000 only after the rank was chosen, so the bonus raises the score
        // but not the grade. With the example, 7500 + 15000 = 22500 is added to totalScore.
        if (totalRare == rareCount2) {
            this.rareItemScore += 5000;
        }
        if (totalNormal == normalCount2) {
            this.itemScore += 5000;
        }
        this.subtotal = this.rareItemScore + this.itemScore;
        GameCanvas.instance.saveManager.totalScore += this.subtotal;
        this.setState((byte)2);
    }
    
    /**
     * Loads the stage's sprite resources, then spawns each NPC on its board actor. Position and
     * size come from the actor; facing and owner come from the NPC at that actor's index, which
     * may be the same NPC.
     */
    public final void refreshUnits() {
        for (int i = 0; i < 10 && this.resIds[i] != -1; ++i) {
            GameCanvas.instance.spriteLoader.loadSprite((int)this.resIds[i]);
        }
        for (int i = 0; i < this.board.count; ++i) {
            final byte resourceId = this.npcs[i].variant;
            final Sprite sprite = this.board.actors[this.npcs[i].boardIndex & 0xFF];
            final Npc parent = this.npcs[this.board.actors[this.npcs[i].boardIndex & 0xFF].index];
            this.npcs[i].spawnAt(resourceId, GameCanvas.instance.spriteLoader.getFrames(resourceId), GameCanvas.instance.spriteLoader.getHeaders(resourceId), GameCanvas.instance.spriteLoader.getImages(resourceId), 0, parent.facing, sprite.x, sprite.y, sprite.width, sprite.height);
            this.npcs[i].setFrame(resourceId, parent.owner);
        }
        // Unit 1 with variant 17 starts animation 2 only when there are more than two units.
        if (this.board.count > 2 && this.npcs[1].variant == 17) {
            this.npcs[1].startAnim((byte)2, (byte)0);
        }
    }
}
