/*
 * Stores typed values in an RMS record store, with each value or array in its own record,
 * addressed by a zero-based index that maps to record ID index + 1. Every read and write goes
 * through readRecord or writeRecord, which share one 1024-byte buffer and swallow store
 * exceptions. A read failure is recorded in the failed flag, and getters then return a default.
 * The *Slot variants pick between two record indices by GameContext.activeSaveSlot, so one store
 * can hold two save slots. Integers are big-endian, and longs are split into a quotient and
 * remainder of a fixed base across two ints.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Wrapper around J2ME RecordStore that exposes typed read/write
 * helpers (boolean/byte/int/long/byte arrays) operating directly on record bytes.
 */
public class RecordStorage {

    private javax.microedition.rms.RecordStore store;
    /**
     * Set by each readRecord call. getBoolean and getByte return false or 0 when it is true.
     */
    private boolean failed;
    /**
     * Shared by the typed helpers, so writeInts takes at most 256 values and writeLongs at most
     * 128 in one record.
     */
    private byte[] buffer = new byte[1024];
    /**
     * The offset and count passed with it are 0 and 0, so the record it adds is empty.
     */
    private byte[] separator = { '-' };

    public static RecordStorage open(String name, boolean createIfMissing) {
        return new RecordStorage(name, createIfMissing);
    }

    /**
     * Returns false both when the store does not exist and on any other store error.
     */
    public static boolean deleteStore(String name) {
        boolean deleted = true;
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            deleted = false;
        } catch (RecordStoreException e) {
            deleted = false;
        }
        return deleted;
    }

    private RecordStorage(String name, boolean createIfMissing) {
        openStore(name, createIfMissing);
    }

    /**
     * On any failure, store stays null, which isOpen reports.
     */
    private void openStore(String name, boolean createIfMissing) {
        store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, createIfMissing);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * On failure, the store reference is kept and false is returned.
     */
    public boolean closeStore() {
        boolean success = true;
        try {
            store.closeRecordStore();
            store = null;
        } catch (RecordStoreNotOpenException e) {
            success = false;
        } catch (RecordStoreException e) {
            success = false;
        }
        return success;
    }

    public boolean isOpen() {
        return store != null;
    }

    /**
     * Adds an empty record only when the index is the one whose ID is next to be assigned. With
     * records 1-3 present, the next ID is 4, so index 3 adds record 4.
     */
    public void appendIfLast(int recordIndex, int unused) {
        try {
            int lastRecord = store.getNextRecordID() - 1;
            if (lastRecord == recordIndex) {
                store.addRecord(separator, 0, 0);
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /** Reads a boolean from byte 0. */
    public boolean getBoolean(int recordIndex) {
        readRecord(recordIndex, buffer, 0);
        if (failed) {
            return false;
        }
        // Any stored value other than 1 reads as false.
        return buffer[0] == 1;
    }

    public void setBoolean(int recordIndex, boolean value) {
        buffer[0] = value ? (byte) 1 : (byte) 0;
        writeRecord(recordIndex, buffer, 0, 1);
    }

    /** Reads big-endian int from bytes 0..3. */
    public int getInt(int recordIndex) {
        // Returns 0 on failure or when the record is not exactly 4 bytes long.
        int bytesRead = readRecord(recordIndex, buffer, 0);
        int result = 0;
        if (!failed && bytesRead == 4) {
            result = (buffer[0] & 0xFF) << 24
                   | (buffer[1] & 0xFF) << 16
                   | (buffer[2] & 0xFF) << 8
                   | (buffer[3] & 0xFF);
        }
        return result;
    }

    /** Reads an int, selecting between two indices based on activeSaveSlot. */
    public int getIntSlot(int indexA, int indexB) {
        // Slot 2 selects indexB, and any other activeSaveSlot value uses indexA. The other slot
        // methods follow the same rule.
        if (GameContext.activeSaveSlot == 2) {
            return getInt(indexB);
        }
        return getInt(indexA);
    }

    /** Reads a long stored as (hi * 1000000) + lo across two records. */
    public long getLong(int indexA, int indexB) {
        long hi = 0L;
        int hiPart = 0;
        int loPart = 0;
        // The value is hi * 1000000 + lo, read from two consecutive indices of the chosen slot.
        // For example, 1234 and 567890 give 1234567890.
        return getIntSlot(indexA, indexB) * 1000000L
             + getIntSlot(indexA + 1, indexB + 1);
    }

    public void setInt(int recordIndex, int value) {
        buffer[0] = (byte) ((value >> 24) & 0xFF);
        buffer[1] = (byte) ((value >> 16) & 0xFF);
        buffer[2] = (byte) ((value >> 8) & 0xFF);
        buffer[3] = (byte) (value & 0xFF);
        writeRecord(recordIndex, buffer, 0, 4);
    }

    public void setIntSlot(int indexA, int indexB, int value) {
        if (GameContext.activeSaveSlot == 2) {
            setInt(indexB, value);
        } else {
            setInt(indexA, value);
        }
    }

    public void setLong(int indexA, int indexB, long value) {
        int hi = (int) (value / 1000000L);
        // For 1234567890, hi is 1234 and lo is 567890. They are written to index and index + 1 of
        // the chosen slot.
        int lo = (int) (value - hi * 1000000L);
        setIntSlot(indexA, indexB, hi);
        setIntSlot(indexA + 1, indexB + 1, lo);
    }

    public byte getByte(int recordIndex) {
        readRecord(recordIndex, buffer, 0);
        if (failed) {
            return 0;
        }
        return buffer[0];
    }

    public byte getByteSlot(int indexA, int indexB) {
        if (GameContext.activeSaveSlot == 2) {
            return getByte(indexB);
        }
        return getByte(indexA);
    }

    public void setByte(int recordIndex, byte value) {
        buffer[0] = value;
        writeRecord(recordIndex, buffer, 0, 1);
    }

    public void setByteSlot(int indexA, int indexB, byte value) {
        if (GameContext.activeSaveSlot == 2) {
            setByte(indexB, value);
        } else {
            setByte(indexA, value);
        }
    }

    public int readBytes(int recordIndex, byte[] dest) {
        return readRecord(recordIndex, dest, 0);
    }

    public int readBytesSlot(int indexA, int indexB, byte[] dest) {
        if (GameContext.activeSaveSlot == 2) {
            return readBytes(indexB, dest);
        }
        return readBytes(indexA, dest);
    }

    public int readBytesAt(int recordIndex, byte[] dest, int destOffset) {
        return readRecord(recordIndex, dest, destOffset);
    }

    public int readBytesSlotAt(int indexA, int indexB, byte[] dest, int destOffset) {
        if (GameContext.activeSaveSlot == 2) {
            return readRecord(indexB, dest, destOffset);
        }
        return readRecord(indexA, dest, destOffset);
    }

    public void writeBytes(int recordIndex, byte[] src, int count) {
        writeRecord(recordIndex, src, 0, count);
    }

    public void writeBytesSlot(int indexA, int indexB, byte[] src, int count) {
        if (GameContext.activeSaveSlot == 2) {
            writeBytes(indexB, src, count);
        } else {
            writeBytes(indexA, src, count);
        }
    }

    public void writeBytesRange(int recordIndex, byte[] src, int srcOffset, int count) {
        writeRecord(recordIndex, src, srcOffset, count);
    }

    public void writeBytesRangeSlot(int indexA, int indexB, byte[] src, int srcOffset, int count) {
        if (GameContext.activeSaveSlot == 2) {
            writeBytesRange(indexB, src, srcOffset, count);
        } else {
            writeBytesRange(indexA, src, srcOffset, count);
        }
    }

    /** Reads big-endian ints from a record; returns the number of bytes read. */
    public int readInts(int recordIndex, int[] dest) {
        int bytesRead = readRecord(recordIndex, buffer, 0);
        // Decodes 4 bytes per entry, so dest needs bytesRead / 4 entries. The result is a byte
        // count, not an entry count.
        for (int i = 0; i < bytesRead; i += 4) {
            int val = (buffer[i + 0] & 0xFF) << 24
                    | (buffer[i + 1] & 0xFF) << 16
                    | (buffer[i + 2] & 0xFF) << 8
                    | (buffer[i + 3] & 0xFF);
            dest[i / 4] = val;
        }
        return bytesRead;
    }

    public int readIntsSlot(int indexA, int indexB, int[] dest) {
        if (GameContext.activeSaveSlot == 2) {
            return readInts(indexB, dest);
        }
        return readInts(indexA, dest);
    }

    /**
     * Each value takes 4 big-endian bytes in the shared buffer, so count must stay at or below
     * 256.
     */
    public void writeInts(int recordIndex, int[] src, int count) {
        for (int i = 0; i < count; i++) {
            buffer[i * 4 + 0] = (byte) ((src[i] >> 24) & 0xFF);
            buffer[i * 4 + 1] = (byte) ((src[i] >> 16) & 0xFF);
            buffer[i * 4 + 2] = (byte) ((src[i] >> 8) & 0xFF);
            buffer[i * 4 + 3] = (byte) (src[i] & 0xFF);
        }
        writeRecord(recordIndex, buffer, 0, count * 4);
    }

    public void writeIntsSlot(int indexA, int indexB, int[] src, int count) {
        if (GameContext.activeSaveSlot == 2) {
            writeInts(indexB, src, count);
        } else {
            writeInts(indexA, src, count);
        }
    }

    /** Reads longs stored as a low int followed by a high int, each value being hi * 1000000000 + lo. */
    public int readLongs(int recordIndex, long[] dest) {
        int bytesRead = readRecord(recordIndex, buffer, 0);
        // Each 8-byte entry is the low int then the high int. For example, 00 00 00 05 00 00 00 03
        // decodes to 3 * 1000000000 + 5 = 3000000005.
        for (int i = 0; i < bytesRead; i += 8) {
            long lo = (long) ((buffer[i + 0] & 0xFF) << 24)
                    | (buffer[i + 1] & 0xFF) << 16
                    | (buffer[i + 2] & 0xFF) << 8
                    | (buffer[i + 3] & 0xFF);
            long hi = (long) ((buffer[i + 4] & 0xFF) << 24)
                    | (buffer[i + 5] & 0xFF) << 16
                    | (buffer[i + 6] & 0xFF) << 8
                    | (buffer[i + 7] & 0xFF);
            dest[i / 8] = hi * 1000000000L + lo;
            long hiCheck = hi + 0L;
        }
        return bytesRead;
    }

    public void writeLongs(int recordIndex, long[] src, int count) {
        for (int i = 0; i < count; i++) {
            // For 3000000005, hi is 3 and lo is 5. lo is written in the first 4 bytes and hi in
            // the next 4, matching readLongs.
            int hi = (int) (src[i] / 1000000000L);
            int lo = (int) (src[i] - hi * 1000000000L);
            buffer[i * 8 + 0] = (byte) ((lo >> 24) & 0xFF);
            buffer[i * 8 + 1] = (byte) ((lo >> 16) & 0xFF);
            buffer[i * 8 + 2] = (byte) ((lo >> 8) & 0xFF);
            buffer[i * 8 + 3] = (byte) (lo & 0xFF);
            buffer[i * 8 + 4] = (byte) ((hi >> 24) & 0xFF);
            buffer[i * 8 + 5] = (byte) ((hi >> 16) & 0xFF);
            buffer[i * 8 + 6] = (byte) ((hi >> 8) & 0xFF);
            buffer[i * 8 + 7] = (byte) (hi & 0xFF);
        }
        writeRecord(recordIndex, buffer, 0, count * 8);
    }

    private int readRecord(int recordIndex, byte[] dest, int destOffset) {
        // RMS record IDs start at 1, so index 0 maps to ID 1.
        recordIndex++;
        int bytesRead = 0;
        failed = false;
        try {
            // GameContext.openSave(false) is called before every record access, in both read and
            // write.
            GameContext.openSave(false);
            bytesRead = store.getRecord(recordIndex, dest, destOffset);
        } catch (RecordStoreNotOpenException e) {
            failed = true;
        } catch (InvalidRecordIDException e) {
            failed = true;
        } catch (RecordStoreException e) {
            failed = true;
        }
        return bytesRead;
    }

    private void writeRecord(int recordIndex, byte[] src, int srcOffset, int count) {
        // Every exception is swallowed, so a failed write is silent. setRecord on an ID that does
        // not exist yet throws InvalidRecordIDException, so appendIfLast creates the record
        // first.
        appendIfLast(recordIndex, 0);
        recordIndex++;
        try {
            GameContext.openSave(false);
            store.setRecord(recordIndex, src, srcOffset, count);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreFullException e) {
        } catch (SecurityException e) {
        } catch (RecordStoreException e) {
        }
    }
}
