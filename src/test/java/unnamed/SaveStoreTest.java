/*
 * Tests the save store the tycoon code keeps in GameContext: a RecordStorage opened on the store
 * named tycoon1, holding typed records by number. freshStore starts the MIDlet without a device
 * file, closes any open store, deletes the store and opens a new save. So each test sees record 1
 * holding version 100 and slot 0 active.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The tycoon's save store: typed records, A/B slots, long split, version check (GameContext over RecordStorage). */
public class SaveStoreTest {
    @Before
    public void freshStore() throws Exception {
        Phone.start("unnamed.GameMIDlet", null, Phone.jad());
        GameContext.closeStore();
        RecordStorage.deleteStore("tycoon1");
        GameContext.openSave(true);
    }

    @Test
    public void newSaveIsCreatedWithVersionAndSurvivesReopen() {
        RecordStorage store = GameContext.store;
        assertEquals(100, store.getInt(1));
        assertEquals(0, GameContext.activeSaveSlot);
        store.setInt(14, 7);
        // resetSave reopens the save, and the value written before it survives.
        GameContext.resetSave();
        assertEquals(7, GameContext.store.getInt(14));
    }

    @Test
    public void otherVersionIsDiscarded() {
        GameContext.store.setInt(14, 7);
        // Record 1 holds the version; with 99 there, the next open leaves GameContext.store null,
        // and the new save made after it is empty.
        GameContext.store.setInt(1, 99);
        GameContext.closeStore();
        GameContext.openStore("tycoon1", false, 2);
        assertNull(GameContext.store);
        GameContext.openSave(true);
        assertEquals(0, GameContext.store.getInt(14));
    }

    @Test
    public void typedRecordsReadBackAsWritten() {
        RecordStorage store = GameContext.store;
        store.setBoolean(3, true);
        assertTrue(store.getBoolean(3));
        store.setByte(71, (byte) -5);
        assertEquals(-5, store.getByte(71));
        store.setInt(13, -300);
        assertEquals(-300, store.getInt(13));
        assertEquals("a one-byte record is no int", 0, store.getInt(71));
        int[] ints = new int[3];
        // Record 79 of a new save reads back as three ints, the call answering 12 and the last int
        // being -1.
        assertEquals(12, store.readInts(79, ints));
        assertEquals(-1, ints[2]);
        long[] longs = {5000000007L, -5000000007L};
        store.writeLongs(78, longs, 2);
        long[] back = new long[30];
        store.readLongs(78, back);
        assertEquals(5000000007L, back[0]);
        assertEquals(-5000000007L, back[1]);
        assertFalse("a missing record reads false", store.getBoolean(400));
        // A read of a missing record does not spoil later reads.
        assertTrue("a failed read does not stick", store.getBoolean(3));
    }

    @Test
    public void slotsAndLongSplitFollowTheSelectedChip() {
        RecordStorage store = GameContext.store;
        GameContext.activeSaveSlot = 1;
        // In slot 1, 2500123 is kept as millions and the rest: 2 in record 15, 500123 in record
        // 16.
        store.setLong(15, 92, 2500123L);
        assertEquals(2, store.getInt(15));
        assertEquals(500123, store.getInt(16));
        GameContext.activeSaveSlot = 2;
        // Slot 2 reads 0 for the same call and keeps its own value; switching back finds slot 1's
        // value intact.
        assertEquals(0L, store.getLong(15, 92));
        store.setLong(15, 92, 7000004L);
        assertEquals(7000004L, store.getLong(15, 92));
        GameContext.activeSaveSlot = 1;
        assertEquals(2500123L, store.getLong(15, 92));
    }
}
