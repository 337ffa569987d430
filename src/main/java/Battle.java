// Script .scr: a command per line, words split by spaces; "on step N|obj OBJ CURSOR|end" starts an event, "end" ends it.
public final class Battle {
    /**
     * Dialog text is shared by every Battle and filled by select: 175 entries indexed by dialog
     * id.
     */
    private static final String[] dialog = new String[175];
    private static final byte[] speakers = new byte[175];
    public byte mode;
    public byte selection;
    public boolean showBars;
    public RichText[] texts = new RichText[175];
    /**
     * Aliases the static speaker array, so textIds reflects the latest select call.
     */
    public byte[] textIds = speakers;
    public byte cursor;
    public boolean confirmed;
    public byte busy;
    public byte selectedIndex;
    public boolean victory;
    public boolean paused;
    public int turnCount;
    public int phase;
    /**
     * Indexed by numbers in the script; a number of 256 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private final boolean[] flags = new boolean[256];
    private final boolean[] items = new boolean[10];
    private String[] script = new String[0];
    /**
     * -1 means no event is running, so runScript falls back to the pending step bits.
     */
    private int pc = -1;
    private int steps;
    /**
     * Set by any command that needs the screen to finish something; it stops runScript until
     * refresh clears it.
     */
    private boolean waiting;

    /**
     * Returns the n-th space-separated word, counting from 0; for example, word("ifflag 12 door",
     * 2) is "door", and a double space yields an empty word.
     */
    private static String word(String line, int n) {
        int i = 0;
        for (; n > 0; --n) {
            i = line.indexOf(' ', i) + 1;
        }
        int j = line.indexOf(' ', i);
        return j < 0 ? line.substring(i) : line.substring(i, j);
    }

    private static int arg(String line, int n) {
        // Throws NumberFormatException when the word is not a decimal integer.
        return Integer.parseInt(word(line, n));
    }

    public static final void select(int language) {
        String[] rows = Strings.lines(language == 0 ? "/lang/dlg_en.txt" : "/lang/dlg_fr.txt");
        for (int i = 0; i < 175; ++i) {
            String r = i < rows.length ? rows[i] : "";
            int sp = r.indexOf(' ');
            // A line "3 Hello" gives speaker 3 and text "Hello"; a line with no space gives
            // speaker 0 and keeps the whole line, and lines beyond the file become empty.
            speakers[i] = (byte) (sp > 0 ? Integer.parseInt(r.substring(0, sp)) : 0);
            dialog[i] = r.substring(sp + 1);
        }
    }

    public final void loadScript(String name) {
        this.script = Strings.lines("/" + name + ".scr");
    }

    public final int readCount(int offset, byte[] data) {
        int n = 0;
        // Reads digits from offset with no leading skip; for example, "12x" gives 12, and a
        // non-digit at offset gives 0.
        while (data[offset] >= '0' && data[offset] <= '9') {
            n = n * 10 + data[offset++] - '0';
        }
        return n;
    }

    public final int readOffset(int index, byte[] data) {
        int i = 0;
        // Returns the position just after the index-th newline, or 0 for index 0; too few newlines
        // throws ArrayIndexOutOfBoundsException.
        while (index > 0) {
            if (data[i++] == '\n') {
                --index;
            }
        }
        return i;
    }

    private int find(String line) {
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i].equals(line)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns false and changes nothing when no "on key" line exists; otherwise execution resumes
     * on the line after it.
     */
    private boolean start(String key) {
        int i = this.find("on " + key);
        if (i < 0) {
            return false;
        }
        this.pc = i + 1;
        this.mode = 1;
        this.busy = 1;
        this.waiting = false;
        return true;
    }

    public final void runScript() {
        while (this.mode == 1 && !this.waiting) {
            if (this.pc < 0) {
                // Runs bit 1 first, then bit 4, then everything left as one value; for example,
                // steps 7 runs "step 1", then "step 4", then "step 2".
                int s = (this.steps & 1) != 0 ? 1 : (this.steps & 4) != 0 ? 4 : this.steps;
                if (s == 0) {
                    this.mode = 0;
                    this.busy = 0;
                    return;
                }
                this.steps -= s;
                // If no matching event exists, pc stays -1 and the loop moves on to the next bits.
                this.start("step " + s);
            } else {
                // Running past the script's end acts as "end".
                this.exec(this.pc < this.script.length ? this.script[this.pc++] : "end");
            }
        }
    }

    private void exec(String line) {
        BattleScreen bs = BattleScreen.instance;
        String op = word(line, 0);
        if (op.equals("end")) {
            this.pc = -1;
        } else if (op.equals("say") || op.equals("ask")) {
            this.waiting = true;
            // Mode 2 is a plain message and mode 3 a question; selection is cleared so that a
            // later ifno sees only this answer.
            this.mode = (byte) (op.equals("say") ? 2 : 3);
            this.selection = 0;
            bs.showDialog((short) arg(line, 1));
        } else if (op.equals("ifno")) {
            if (this.selection == 1) {
                // A missing label makes find return -1, which ends the event. Label, on and link
                // lines match no command and are skipped when reached.
                this.pc = this.find("label " + word(line, 1));
            }
        } else if (op.equals("ifflag")) {
            if (this.flags[arg(line, 1)]) {
                this.pc = this.find("label " + word(line, 2));
            }
        } else if (op.equals("flag")) {
            this.flags[arg(line, 1)] = true;
        } else if (op.equals("hide")) {
            // Script actor numbers are 1-based indices into board.actors.
            bs.board.actors[arg(line, 1) - 1].active = false;
        } else if (op.equals("bars")) {
            this.showBars = arg(line, 1) == 1;
        } else if (op.equals("fade")) {
            this.waiting = true;
            bs.setTurnState((byte) arg(line, 1));
        } else if (op.equals("flash")) {
            this.waiting = true;
            bs.setAction((byte) 3, (byte) arg(line, 1));
        } else if (op.equals("hint")) {
            Actor s = bs.board.actors[arg(line, 1) - 1];
            this.waiting = true;
            bs.addEffect(s.x, s.y, (byte) arg(line, 2));
        } else if (op.equals("give")) {
            // Word 1 is a 1-based actor number and word 2 an item index from 0 to 9.
            byte item = (byte) arg(line, 2);
            this.items[item] = true;
            bs.player.applyItem(item);
            this.waiting = true;
            bs.startSkill((byte) (arg(line, 1) - 1), item);
        } else if (op.equals("hero")) {
            bs.heroId = (byte) arg(line, 1);
            this.waiting = true;
            bs.player.switchHero(bs.heroId);
            GameCanvas.instance.saveManager.saveSlot(GameCanvas.instance.saveManager.slot, bs.heroId, bs.chapter, bs.stage, bs.spawnX, bs.spawnY);
        } else if (op.equals("walk")) {
            this.waiting = true;
            bs.player.changeState((byte) 36, arg(line, 2), (byte) arg(line, 1));
        } else if (op.equals("door")) {
            // Zeroing the spawn makes Board.load take the start cell from the new map.
            bs.spawnX = bs.spawnY = 0;
            bs.selectStage((byte) arg(line, 1));
        } else if (op.equals("finish")) {
            bs.finishStage();
            // Clears flags 131 to 150 and their pairs 181 to 200.
            for (int i = 131; i <= 150; ++i) {
                this.flags[i] = this.flags[i + 50] = false;
            }
        }
    }

    public final void refresh() {
        // Resumes a script paused by a waiting command and clears the shown dialog.
        if (this.waiting) {
            this.waiting = false;
            this.mode = 1;
            BattleScreen.instance.dialogId = -1;
        }
    }

    public final void addStep(byte step) {
        // Step events are bit flags; runScript later starts "on step N" for each one.
        this.steps |= step;
        this.mode = 1;
        this.busy = 1;
    }

    public final void flush() {
        for (int i = 0; i < this.script.length; ++i) {
            // A line "link A F" hides actor A once flag F is set.
            if (this.script[i].startsWith("link ") && this.flags[arg(this.script[i], 2)]) {
                BattleScreen.instance.board.actors[arg(this.script[i], 1) - 1].active = false;
            }
        }
        // Flags 49 and 50 trigger the "on end" event once and are then cleared.
        if (this.flags[49] || this.flags[50]) {
            this.flags[49] = this.flags[50] = false;
            BattleScreen.instance.dialogId = -1;
            this.start("end");
        }
    }

    public final void commit() {
    }

    public final boolean hasFlag(short id) {
        return this.flags[id];
    }

    public final void setFlag(short id, boolean on) {
        this.flags[id] = on;
    }

    public final boolean isActive(byte item) {
        return this.items[item];
    }

    public final void restoreSkill(byte item) {
        this.items[item] = true;
    }

    public final void clearEffect(byte item) {
        this.items[item] = false;
    }

    public final RichText getText(short id) {
        // Built lazily and cached per id with a wrap width of 120.
        if (this.texts[id] == null) {
            this.texts[id] = new RichText(dialog[id]);
            this.texts[id].setWrapWidth(120);
        }
        return this.texts[id];
    }

    public final void setCursorY(byte objId) {
        this.selectedIndex = objId;
        // Object events start only when no script is running; confirmed is true only if an "on obj
        // ID CURSOR" line exists.
        this.confirmed = this.mode == 0 && this.start("obj " + objId + " " + this.cursor);
    }

    public final short linkedFlag(byte objId) {
        for (int i = 0; i < this.script.length; ++i) {
            // The trailing space keeps object 1 from matching "link 12 ...".
            if (this.script[i].startsWith("link " + objId + " ")) {
                return (short) arg(this.script[i], 2);
            }
        }
        // 0 means the object has no link line.
        return 0;
    }

    public final void prepare(byte b) {
        for (int i = 0; i < 256; ++i) {
            this.flags[i] = false;
        }
        for (int i = 0; i < 10; ++i) {
            this.items[i] = false;
        }
        this.unload();
    }

    public final void reset() {
        this.unload();
    }

    public final void clearBattle() {
        this.unload();
    }

    public final void release() {
    }

    public final void unload() {
        // Resets the runtime state only; the script text, flags and items stay as they are.
        this.mode = 0;
        this.busy = 0;
        this.steps = 0;
        this.pc = -1;
        this.waiting = false;
        this.showBars = false;
    }
}
