/*
 * Loads and caches sprite data for 19 units: frame records from a .cif resource, header rows from
 * .dat resources and channel images, plus gauge images and one shared effect image. loadSprite
 * reads the .cif bytes into the data field and fills headers for levels 0 to 2. It then parses
 * frames and builds mirrored frames that read those headers, so headers must come first. Units 17
 * and 18 reuse unit 16's images and header files. Getters return the cached arrays themselves, and
 * unloadSprite drops them so the next loadSprite reads the resources again.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    /**
     * Nineteen names; the index into this array is the unitId used by every per-unit table below.
     */
    public String[] spriteNames = { "wol", "night", "ice", "cyc", "mag", "storm", "rog", "xav", "mys", "ctz", "mar", "ami", "sen", "death", "pyro", "sam", "jason_right", "jason_body", "jason_left" };

    /**
     * Chosen with level minus 1, so level 1 uses "_eff" and level 2 uses "_ch".
     */
    public String[] suffixes = { "_eff", "_ch" };

    /**
     * Holds the current .cif bytes only from the read in loadSprite until loadFrames has parsed
     * them.
     */
    private byte[] data;
    /**
     * Indexed [unit][0][slot]: slot 0 holds the shared effect image set by getImages, and slots 1
     * and 2 hold the unit's _eff and _ch images.
     */
    private Image[][][] frameImages;
    private Image[] effectImages;
    public Image gaugeImage;
    public Image gaugeImage2;
    private SpriteFrame[][][] frameData;
    /**
     * Indexed [unit][level]: level 0 is the shared effect header, and levels 1 and 2 are the
     * unit's _eff and _ch headers.
     */
    private SpriteHeader[][] headers;
    private boolean[] loaded;
    

    public SpriteLoader() {
        // Allocated before loadCommonImages, which stores into element 0.
        this.effectImages = new Image[1];
        loadCommonImages();
        this.loaded = new boolean[19];
        this.frameData = new SpriteFrame[19][][];
        this.frameImages = new Image[19][][];
        this.headers = new SpriteHeader[19][3];
    }
    
    public final void loadSprite(int unitId) {
        // Already cached; unloadSprite clears this flag so the sprite can be loaded again.
        if (this.loaded[unitId]) {
        return;
        }
        this.data = readResource("/sprite/" + this.spriteNames[unitId] + ".cif");
        loadChannelImages(unitId);
        // Headers are read before frames because buildDerivedFrame looks up header rows while
        // frames are parsed.
        loadHeader(unitId, 0);
        loadHeader(unitId, 1);
        loadHeader(unitId, 2);
        loadFrames(unitId);
        this.loaded[unitId] = true;
        this.data = null;
        System.gc();
    }
    
    private void loadChannelImages(int unitId) {
        int userId = 0;
        this.frameImages[unitId] = new Image[1][3];
        // Units 17 and 18 share unit 16's images, so unit 16 must already be loaded, or the array
        // read here is null.
        if(unitId > 16){
            this.frameImages[unitId][0][1] = this.frameImages[16][0][1];
            this.frameImages[unitId][0][2] = this.frameImages[16][0][2];
            return;
        }
        try {
       if (GameCanvas.instance.imageLoader == null)
            GameCanvas.instance.imageLoader = new ImageLoader();
            
            int fi = 1;
            // Units 5 to 9 have no _eff image, so the loop starts at slot 2 and slot 1 stays null;
            // loadHeader skips level 1 for the same units.
            if(unitId > 4 && unitId < 10) fi = 2;
            
            for (int i = fi; i < 3; i++) { 
                GameCanvas.instance.imageLoader.setBasePath("image/ch/" + this.spriteNames[unitId] + this.suffixes[i - 1]); 
                this.frameImages[unitId][0][i] = GameCanvas.instance.imageLoader.loadImage(userId); 
            }
            System.gc();
        } catch (Exception exception) {}
    }
    
    private void loadHeader(int unitId, int level) {
        byte[] data;
        int userId = 0;
        int uid = unitId;
        
        if(level == 0) data = readResource("/imginfo/effect_all.dat");
        else {
            // These are the same units 5 to 9 that have no _eff data; their level 1 header stays
            // null.
            if (unitId > 4 && unitId < 10 && level == 1) return; 
            if(unitId > 16) uid = 16;
            StringBuffer filename = new StringBuffer();
            filename.append("/imginfo/");
            filename.append(this.spriteNames[uid]);
            filename.append(this.suffixes[level - 1]);
            filename.append(".dat");
            
            data = readResource(filename.toString());
        }
    // Layout: a total byte, a row-count byte, then four bytes per row; the fifth column is
    // computed, not read.
    this.headers[unitId][level] = new SpriteHeader();
    this.headers[unitId][level].total = data[userId++];
    this.headers[unitId][level].rowCount = data[userId++];
    byte total = this.headers[unitId][level].total;
    byte rowCount = this.headers[unitId][level].rowCount;
    this.headers[unitId][level].rows = new byte[this.headers[unitId][level].rowCount][5];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 5; j++) {
                if (j < 4) {
                    this.headers[unitId][level].rows[i][j] = data[userId++];
                } else {
                    // For example, a total of 100 with column 0 at 10 and column 2 at 30 gives 60;
                    // the cast to byte wraps results outside -128 to 127.
                    this.headers[unitId][level].rows[i][4] = (byte)(total - this.headers[unitId][level].rows[i][0] - this.headers[unitId][level].rows[i][2]);
                } 
            } 
        } 
        System.gc();
    }
    
    private void loadFrames(int unitId) {
        int userId = 0;
        
        // The .cif layout is a direction count and a level count, then for each direction a frame
        // count followed by that direction's frame records.
        byte direction = this.data[userId++];
        byte levelCount = this.data[userId++];
        byte levels = (byte)(direction << 2);
        // Units 16 to 18 get one block per direction and no mirrored copies; the level-count byte
        // is still consumed but replaced by 1.
        if (unitId >= 16) {
            levels = direction;
            levelCount = 1;
        } 
        this.frameData[unitId] = new SpriteFrame[levels][];
        
        for (int i = 0; i < direction; i++) {
            // For units below 16, all four blocks of a direction (i, i+d, i+2d, i+3d) get the same
            // frame count.
            this.frameData[unitId][i] = new SpriteFrame[this.data[userId]];
            if (unitId < 16) {
                this.frameData[unitId][i + direction] = new SpriteFrame[this.data[userId]];
                this.frameData[unitId][i + direction * 2] = new SpriteFrame[this.data[userId]];
                this.frameData[unitId][i + direction * 3] = new SpriteFrame[this.data[userId]];
            } 
            userId++;
            
            for (int j = 0; j < this.frameData[unitId][i].length; j++) {
                this.frameData[unitId][i][j] = new SpriteFrame();
                if (unitId < 16) {
                    this.frameData[unitId][i + direction][j] = new SpriteFrame();
                    this.frameData[unitId][i + direction * 2][j] = new SpriteFrame();
                    this.frameData[unitId][i + direction * 3][j] = new SpriteFrame();
                } 
                
                // The length-prefixed extra bytes are stored only on the frame in block i, not on
                // its level or mirrored copies.
                this.frameData[unitId][i][j].dataLength = this.data[userId++];
                this.frameData[unitId][i][j].extra = new byte[this.frameData[unitId][i][j].dataLength];
                for (int k = 0; k < this.frameData[unitId][i][j].dataLength; k++) {
                    this.frameData[unitId][i][j].extra[k] = this.data[userId++];
                }
                    for (int m = 0; m < levelCount; m++) {
                    // Level m of direction i goes in block i + m*direction; each piece is four
                    // bytes: x, param, header index and header frame.
                    this.frameData[unitId][i + m * direction][j].mirrored = false;
                    this.frameData[unitId][i + m * direction][j].offsetX = this.data[userId++];
                    this.frameData[unitId][i + m * direction][j].pieceCount = this.data[userId++];
                        
                    byte pieceCount = this.frameData[unitId][i + m * direction][j].pieceCount;
                    
                    this.frameData[unitId][i + m * direction][j].pieceX = new byte[pieceCount];
                    this.frameData[unitId][i + m * direction][j].pieceParam = new byte[pieceCount];
                    this.frameData[unitId][i + m * direction][j].headerIndex = new byte[pieceCount];
                    this.frameData[unitId][i + m * direction][j].headerFrame = new byte[pieceCount];
                    
                    for (int n = 0; n < pieceCount; n++) {;                   
                        this.frameData[unitId][i + m * direction][j].pieceX[n] = this.data[userId++];
                        this.frameData[unitId][i + m * direction][j].pieceParam[n] = this.data[userId++];
                        this.frameData[unitId][i + m * direction][j].headerIndex[n] = this.data[userId++];
                        this.frameData[unitId][i + m * direction][j].headerFrame[n] = this.data[userId++];

                    }
                    
                    if (unitId < 16) {
                        // With direction 2 and level count 2, the file's levels fill blocks 0 to 3
                        // and their mirrors go to blocks 4 to 7, the eight allocated.
                        buildDerivedFrame(i, j, m, direction, unitId);
                    }
                } 
            } 
        } 
    }
    
    // Builds the horizontally mirrored copy of a frame, stored two direction blocks further on.
    public final void buildDerivedFrame(int directionIndex, int frameIndex, int levelIndex, byte direction, int unitId) {
        int levelBase = levelIndex * direction;
        // The target is the same level's block moved on by two direction blocks: with direction 3,
        // direction index 1 and level 1, src is 4 and dst is 10.
        int dst = (direction << 1) + directionIndex + levelBase;
        int src = directionIndex + levelBase;
        
        this.frameData[unitId][dst][frameIndex].mirrored = true;
        this.frameData[unitId][dst][frameIndex].offsetX = this.frameData[unitId][src][frameIndex].offsetX;
        this.frameData[unitId][dst][frameIndex].pieceCount = this.frameData[unitId][src][frameIndex].pieceCount;
        
        this.frameData[unitId][dst][frameIndex].pieceX = new byte[this.frameData[unitId][dst][frameIndex].pieceCount];
        this.frameData[unitId][dst][frameIndex].pieceParam = new byte[this.frameData[unitId][dst][frameIndex].pieceCount];
        this.frameData[unitId][dst][frameIndex].headerIndex = new byte[this.frameData[unitId][dst][frameIndex].pieceCount];
        this.frameData[unitId][dst][frameIndex].headerFrame = new byte[this.frameData[unitId][dst][frameIndex].pieceCount];
        
        for (int pi = 0; pi < this.frameData[unitId][dst][frameIndex].pieceCount; pi++) {
            this.frameData[unitId][dst][frameIndex].pieceParam[pi] = this.frameData[unitId][src][frameIndex].pieceParam[pi];
            this.frameData[unitId][dst][frameIndex].headerIndex[pi] = this.frameData[unitId][src][frameIndex].headerIndex[pi];
            this.frameData[unitId][dst][frameIndex].headerFrame[pi] = this.frameData[unitId][src][frameIndex].headerFrame[pi];
            
            // The piece is flipped about x 0 using column 2 of the header row it references:
            // pieceX 10 with a column-2 value of 30 gives -40, so a span of 10 to 40 becomes -40
            // to -10.
            this.frameData[unitId][dst][frameIndex].pieceX[pi] = (byte)(-this.frameData[unitId][src][frameIndex].pieceX[pi] - this.headers[unitId][this.frameData[unitId][src][frameIndex].headerIndex[pi]].rows[this.frameData[unitId][src][frameIndex].headerFrame[pi]][2]);
        } 
    }
    
    public final void loadCommonImages() {
        try {
        
        // Any failure in this block is swallowed, leaving the images not yet loaded as null.
        this.gaugeImage = Image.createImage("/image/ui/gauge.png");

        this.gaugeImage2 = Image.createImage("/image/ui/gauge_2.png");

       if (GameCanvas.instance.imageLoader == null)
            GameCanvas.instance.imageLoader = new ImageLoader();
        
        GameCanvas.instance.imageLoader.setBasePath("image/effect/effect_all"); 
        this.effectImages[0] = GameCanvas.instance.imageLoader.loadImage(0);
        
        System.gc();
        } catch (Exception exception) {}
    }
    
    public final Image[][] getImages(byte unitId) {
        // Slot 0 is set again on every call; callers share the returned cached array, which is
        // null after unloadImages.
        this.frameImages[unitId][0][0] = this.effectImages[0];
        return this.frameImages[unitId];
    }
    
    public final void unloadImages(int unitId) {
        this.frameImages[unitId] = (Image[][])null;
    }
    
    public final SpriteFrame[][] getFrames(byte unitId) {
        return this.frameData[unitId];
    }
    
    public final void unloadFrames(int unitId) {
        this.frameData[unitId] = (SpriteFrame[][])null;
    }
    
    public final SpriteHeader[] getHeaders(int unitId) {
        return this.headers[unitId];
    }
    
    public final void unloadHeaders(int unitId) {
        // Only the entries are cleared; the unit's array of three stays allocated for the next
        // load.
        this.headers[unitId][0] = null;
        this.headers[unitId][1] = null;
        this.headers[unitId][2] = null;
    }
    
    public final void unloadSprite(int unitId, boolean force) {
        // Without force, the sprite of the battle player's current variant stays loaded.
        if (!force && BattleScreen.instance.player.variant == unitId) return; 
        // Clearing the flag makes the next loadSprite read every resource again.
        this.loaded[unitId] = false;
        unloadImages(unitId);
        unloadFrames(unitId);
        unloadHeaders(unitId);
        System.gc();
    }
    
    public static final byte[] readResource(String resourceName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A missing resource gives a null stream, so the read throws and the method returns
            // null, as for any other failure.
            InputStream is = SpriteLoader.class.getResourceAsStream(resourceName);
            int val;
            // Bytes are copied one at a time until read returns -1 at the end of the stream.
            while ((val = is.read()) >= 0) {
            baos.write(val);
            }
                byte[] array = baos.toByteArray();
            baos.close();
            is.close();
            return array;
        } catch (Exception exception) {
            return null;
        } 
    }
        
    private static final String[] resourceNames = new String[] { 
        "ami_ch0", "ami_eff0", "ctz_ch0", "cyc_ch0", "cyc_eff0", "death_ch0", "death_eff0", "effect_all0", "ice_ch0", "ice_eff0", "jason_right_ch0", "jason_right_eff0", "mag_ch0", "mag_eff0", "mar_ch0", "mar_eff0", "mys_ch0", "m_00", "m_01", "m_10", 
        "m_11", "m_20", "m_21", "m_30", "m_31", "night_ch0", "night_eff0", "obj_share0", "obj_theme00", "obj_theme10", "obj_theme20", "pyro_ch0", "pyro_eff0", "rog_ch0", "sam_ch0", "sam_eff0", "sen_ch0", "sen_eff0", "storm_ch0", "wol_ch0", "wol_eff0", 
        "xav_ch0" };
    /**
     * Computed from the array when the class is initialised, so it always matches the length of
     * the list.
     */
    private static final int resourceCount = resourceNames.length;
}
