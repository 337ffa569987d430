/*
 * Keeps the game's save data in RMS record stores, one record per store. Each save slot uses three
 * stores, named saveSlot, saveStatus and saveData followed by the slot number, and separate stores
 * hold the options and the total score. Three shared static byte buffers hold the slot header (7
 * bytes), the player status block (40 bytes) and the flag/data block (270 bytes). saveSlot fills
 * and writes these buffers, and restoreSlot reads them back into BattleScreen.instance and its
 * player and battle objects. A write replaces a store's content by deleting and recreating the
 * store, and a read takes the record with the highest id.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveManager {
    public byte slot;
    public byte difficulty;
    public byte level;
    public byte[] actScores;
    public boolean soundOn;
    public SoundManager sound;
    /**
     * Layout per saveStatusFields: bytes 0–19 hold four 5-byte groups (max stamina, stamina, max
     * food, food) indexed by offset, and bytes 20–39 hold four slot-flag bytes per offset.
     */
    public static byte[] statusBuffer;
    /**
     * Bytes: 0 map (read back as hero id), 1 chapter, 2 stage, 3–6 totalScore little-endian.
     */
    public static byte[] slotBuffer;
    /**
     * Bytes: 0–1 spawn position, 2 difficulty, 3 level, 4–259 one byte per battle flag, 260 effect
     * id, 261 last stage, 262–264 act scores.
     */
    public static byte[] dataBuffer;
    private boolean isNokiaPhone = false;
    public int totalScore;
    public byte rareCount;
    public byte normalCount;
    public SaveManager() {
        this.actScores = new byte[3];
        this.sound = new SoundManager();
        slotBuffer = new byte[7];
        dataBuffer = new byte[270];
        statusBuffer = new byte[40];
        String platform = System.getProperty("microedition.platform");
        // The model number must appear after position 0 of the platform string; a string that
        // starts with it does not match.
        if (platform != null && (platform.indexOf("3650") > 0 || platform.indexOf("3600") > 0)) {
            this.isNokiaPhone = true;
        }
    }

    public final void initSound() {
        this.sound.loadPlayers();
    }

    /**
     * Starts a slot from scratch. Both offsets of each group get starting values, then offset 1 is
     * loaded into the player, giving max stamina statusBuffer[1] = 20, max food statusBuffer[11] =
     * 40 and slot flags 20+4..27 = 0.
     */
    public final void saveGame(int slot) {
        this.resetGame();
        for (int i = 0; i < 2; ++i) {
            statusBuffer[0 + i * 5] = 40;
            statusBuffer[1 + i * 5] = 20;
            statusBuffer[2 + i * 5] = 20;
            statusBuffer[3 + i * 5] = 50;
            statusBuffer[4 + i * 5] = 50;
            statusBuffer[10 + i * 5] = 20;
            statusBuffer[11 + i * 5] = 40;
            statusBuffer[12 + i * 5] = 40;
            statusBuffer[13 + i * 5] = 50;
            statusBuffer[14 + i * 5] = 50;
        }
        this.writeRecord(new StringBuffer().append("saveStatus").append(slot).toString(), statusBuffer, statusBuffer.length);
        this.restoreStatusFields(slot, 1);
    }

    public final void resetGame() {
        // Clearing all 40 bytes makes slot flags that are never written read back as zero.
        for (int i = 0; i < 40; ++i) {
            statusBuffer[i] = 0;
        }
        this.totalScore = 0;
        BattleScreen.instance.stage = 0;
        BattleScreen.instance.chapter = 0;
        BattleScreen.instance.afterBattle = 0;
        BattleScreen.instance.lastStage = 0;
        BattleScreen.instance.savedChapter = 0;
        BattleScreen.instance.savedStage = 0;
        BattleScreen.instance.spawnX = 0;
        BattleScreen.instance.spawnY = 0;
        BattleScreen.instance.heroId = 1;
        BattleScreen.instance.battle.victory = false;
        BattleScreen.instance.battle.paused = false;
        BattleScreen.instance.battle.turnCount = 0;
        BattleScreen.instance.battle.phase = 7;
    }

    public final int readInt(byte[] data, int offset) {
        // Little-endian. Each byte is masked with 255 to stop sign extension; for example, bytes
        // {0x10, 0x27, 0, 0} give 10000.
        return (data[offset] & 255) | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }

    /**
     * Stores the low byte first, matching readInt, and returns the number of bytes written.
     */
    public final int writeInt(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) (value >>> 24);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 1] = (byte) (value >> 8);
        data[offset] = (byte) value;
        return 4;
    }

    private byte[] readRecord(String store) {
        byte[] result = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            // writeRecord recreates the store before each add, so the store holds a single record
            // and the next id minus one points at it. A missing store or any failure returns null.
            int idx = rs.getNextRecordID() - 1;
            result = rs.getRecord(idx);
            rs.closeRecordStore();
        } catch (Exception exception) {
            this.close(rs);
        }
        return result;
    }

    private boolean writeRecord(String store, byte[] data, int length) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // An existing record is dropped by deleting and reopening the store, so the new record
            // replaces the old one. On a RecordStoreException the store is closed and false is
            // returned.
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(store);
                rs = RecordStore.openRecordStore(store, true);
            }
            rs.addRecord(data, 0, length);
            rs.closeRecordStore();
            return true;
        }
        catch (RecordStoreException ex) {
            this.close(rs);
            return false;
        }
    }

    private void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    private void deleteRecord(String store) {
        try {
            // Deleting a store that does not exist throws, and the exception is ignored.
            RecordStore.deleteRecordStore(store);
        } catch (Exception exception) {
        }
    }

    /**
     * Removes all three stores belonging to the slot.
     */
    public final void deleteSlot(int slot) {
        this.deleteRecord(new StringBuffer().append("saveSlot").append(slot).toString());
        this.deleteRecord(new StringBuffer().append("saveStatus").append(slot).toString());
        this.deleteRecord(new StringBuffer().append("saveData").append(slot).toString());
    }

    public final void saveTotalScore(byte[] data) {
        this.writeRecord("totalScore", data, data.length);
    }

    public final void deleteTotalScore() {
        this.deleteRecord("totalScore");
    }

    public final byte[] loadTotalScore() {
        return this.readRecord("totalScore");
    }

    public final void saveOptions() {
        byte[] data = new byte[2];
        if (this.soundOn) {
            data[0] = 1;
        } else {
            data[0] = 0;
        }
        // Byte 1 records the phone check, and on those phones battle flag 5 is also set.
        if (this.isNokiaPhone) {
            data[1] = 1;
            BattleScreen.instance.battle.setFlag((short) 5, true);
        } else {
            data[1] = 0;
        }
        this.writeRecord("option", data, data.length);
    }

    public final void loadOptions() {
        byte[] data = null;
        data = this.readRecord("option");
        // With no record, or one shorter than 2 bytes, sound defaults to on and the defaults are
        // written back. The key layout always follows the phone check, never stored byte 1.
        if (data != null && data.length > 1) {
            if (data[0] == 0) {
                this.soundOn = false;
            } else {
                this.soundOn = true;
            }
            if (this.isNokiaPhone) {
                BattleScreen.instance.player.keyLayout = 1;
            } else {
                BattleScreen.instance.player.keyLayout = 0;
            }
        } else {
            this.soundOn = true;
            if (this.isNokiaPhone) {
                BattleScreen.instance.player.keyLayout = 1;
            } else {
                BattleScreen.instance.player.keyLayout = 0;
            }
            this.saveOptions();
        }
        if (this.isNokiaPhone) {
            BattleScreen.instance.battle.setFlag((short) 5, true);
        }
    }

    public final void saveSlotInfo(int slot, int map, int chapter, int stage) {
        // The map value is stored at byte 0, and restoreSlot reads it back as heroId.
        slotBuffer[0] = (byte) map;
        slotBuffer[1] = (byte) chapter;
        slotBuffer[2] = (byte) stage;
        this.writeInt(slotBuffer, 3, this.totalScore);
        this.writeRecord(new StringBuffer().append("saveSlot").append(slot).toString(), slotBuffer, slotBuffer.length);
    }

    public final byte[] loadSlotInfo(int slot) {
        return this.readRecord(new StringBuffer().append("saveSlot").append(slot).toString());
    }

    public final void saveSlot(int slot, int map, int chapter, int stage, int spawnX, int spawnY) {
        this.saveSlotInfo(slot, map, chapter, stage);
        // The map value is the status offset. The slot-flag bytes reach index 20 + map*4 + 3, so
        // map must lie between 0 and 4 to fit the 40-byte buffer.
        this.saveStatusFields(slot, map);
        this.writeRecord(new StringBuffer().append("saveStatus").append(slot).toString(), statusBuffer, statusBuffer.length);
        dataBuffer[0] = (byte) spawnX;
        dataBuffer[1] = (byte) spawnY;
        dataBuffer[2] = this.difficulty;
        dataBuffer[3] = this.level;
        for (short i = 0; i < 256; ++i) {
            if (BattleScreen.instance.battle.hasFlag(i)) {
                dataBuffer[4 + i] = 1;
                continue;
            }
            dataBuffer[4 + i] = 0;
        }
        // The effect id is saved only while it is active; otherwise -1 is stored.
        dataBuffer[260] = BattleScreen.instance.battle.isActive(BattleScreen.instance.effectId) ? BattleScreen.instance.effectId : -1;
        dataBuffer[261] = BattleScreen.instance.lastStage;
        for (short i = 0; i < 3; ++i) {
            dataBuffer[262 + i] = this.actScores[i];
        }
        this.writeRecord(new StringBuffer().append("saveData").append(slot).toString(), dataBuffer, dataBuffer.length);
    }

    public final void restoreSlot(int slot) {
        // Each loaded array replaces its static buffer. A missing store ends the restore early,
        // leaves the fields set so far in place, and leaves that buffer null until flush()
        // reallocates it.
        slotBuffer = this.loadSlotInfo(slot);
        if (slotBuffer == null) {
            return;
        }
        BattleScreen.instance.heroId = slotBuffer[0];
        BattleScreen.instance.chapter = slotBuffer[1];
        BattleScreen.instance.afterBattle = slotBuffer[1];
        BattleScreen.instance.stage = slotBuffer[2];
        this.totalScore = this.readInt(slotBuffer, 3);
        statusBuffer = this.readRecord(new StringBuffer().append("saveStatus").append(slot).toString());
        if (statusBuffer == null) {
            return;
        }

        this.restoreStatusFields(slot, BattleScreen.instance.heroId);

        dataBuffer = this.readRecord(new StringBuffer().append("saveData").append(slot).toString());
        if (dataBuffer == null) {
            return;
        }

        BattleScreen.instance.spawnX = dataBuffer[0];
        BattleScreen.instance.spawnY = dataBuffer[1];
        this.difficulty = dataBuffer[2];
        this.level = dataBuffer[3];
        for (short i = 0; i < 256; ++i) {
            if (dataBuffer[4 + i] == 1) {
                BattleScreen.instance.battle.setFlag(i, true);
                continue;
            }
            BattleScreen.instance.battle.setFlag(i, false);
        }
        BattleScreen.instance.effectId = dataBuffer[260];
        // A stored -1 masks to 255, so it falls to the else branch and becomes 0. Ids 0–9 restore
        // their skill.
        if ((BattleScreen.instance.effectId & 255) < 10) {
            BattleScreen.instance.battle.restoreSkill(BattleScreen.instance.effectId);
        } else {
            BattleScreen.instance.effectId = 0;
        }
        BattleScreen.instance.lastStage = dataBuffer[261];
        for (short i = 0; i < 3; ++i) {
            this.actScores[i] = dataBuffer[262 + i];
        }
    }

    public final void saveStatusFields(int slot, int offset) {
        statusBuffer[0 + offset] = BattleScreen.instance.player.maxStamina;
        statusBuffer[5 + offset] = BattleScreen.instance.player.stamina;
        statusBuffer[10 + offset] = BattleScreen.instance.player.maxFood;
        statusBuffer[15 + offset] = BattleScreen.instance.player.food;

        for (byte i = 0; i < 4; ++i) {
            statusBuffer[20 + offset * 4 + i] = BattleScreen.instance.player.slotFlags[i];
        }
    }

    public final void restoreStatusFields(int slot, int offset) {
        // Only the maximum values at offsets 0 and 10 are read back, and they are applied through
        // the player's setters. Current stamina and food at 5 and 15 are not read.
        BattleScreen.instance.player.maxStamina = statusBuffer[0 + offset];
        BattleScreen.instance.player.setMaxStamina(BattleScreen.instance.player.maxStamina);

        BattleScreen.instance.player.maxFood = statusBuffer[10 + offset];
        BattleScreen.instance.player.setMaxHealth(BattleScreen.instance.player.maxFood);
        for (byte i = 0; i < 4; ++i) {
            BattleScreen.instance.player.slotFlags[i] = statusBuffer[20 + offset * 4 + i];
        }
    }

    /**
     * Reallocates any buffer that restoreSlot set to null because a store was missing.
     */
    public final void flush() {
        if (slotBuffer == null) {
            slotBuffer = new byte[7];
        }
        if (statusBuffer == null) {
            statusBuffer = new byte[40];
        }
        if (dataBuffer == null) {
            dataBuffer = new byte[270];
        }
    }

    public final void playSound(int id) {
        // Does nothing while sound is off.
        if (this.soundOn) {
            this.sound.play(id);
        }
    }

    public final void pauseSound() {
        this.sound.stop();
    }

    public final void playBeep() {
        this.sound.playBeep();
    }
}
