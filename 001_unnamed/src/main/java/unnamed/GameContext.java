/*
 * Holds the game's shared static state and the helpers that work on it. The save store is opened
 * through openSave, which calls openStore. openStore reopens an existing store and discards it
 * when int slot 1 is not 100; with create set, it builds a fresh store carrying that version.
 * closeStore clears both the store reference and cachedSelector, and openStore sets cachedSelector
 * again when it succeeds. The text helpers write digits, separators and zero terminators straight
 * into the byte array from Bootstrap.getMainResource, at the offset Assets.textOffset gives for a
 * text id, overwriting what was there.
 */
package unnamed;

public class GameContext {
    public static SpriteWorld world;
    public static GameBoard board;
    public static GameScreen2 screen;
    public static Tenant[] tenants;
    public static Creature creature;
    public static boolean ready;
    /**
     * Starts at 1 from the static initializer and is replaced by int slot 2 whenever openSave
     * opens a store.
     */
    public static int activeSaveSlot;
    /**
     * Selector passed to the last openStore that found or created a store; it is 0 whenever no
     * store is held.
     */
    public static int cachedSelector;
    public static RecordStorage store;
    public static boolean loaded;
    public static boolean soundEnabled;
    /**
     * Cleared at the start of each encodeBase64 call, so only one encoding can be built in it at a
     * time.
     */
    private static StringBuffer buffer;

    static {
        GameContext.activeSaveSlot = 1;
        GameContext.cachedSelector = 0;
        GameContext.loaded = false;
        GameContext.buffer = new StringBuffer();
    }

    /**
     * Keeps an already open store as it is, so a second call does not reload activeSaveSlot.
     * Otherwise it drops any stale closed store, then opens save "tycoon1" under selector 2, or
     * builds it when create is set.
     */
    public static void openSave(final boolean create) {
        if (GameContext.store != null && GameContext.store.isOpen()) {
            return;
        }
        // Clears a reference to a store that is no longer open before reopening.
        closeStore();
        openStore("tycoon1", create, 2);
        // Slot 2 of the opened save is read back as the active save slot, so the store must be
        // open at this point; a missing save opened with create false leaves the store null.
        GameContext.activeSaveSlot = GameContext.store.getInt(2);
    }

    /**
     * Does nothing to the store when none is held, but always zeroes cachedSelector.
     */
    public static void closeStore() {
        if (GameContext.store != null) {
            if (GameContext.store.isOpen()) {
                GameContext.store.closeStore();
            }
            GameContext.store = null;
        }
        GameContext.cachedSelector = 0;
    }

    /**
     * Forces a reload of the existing save: closing first defeats openSave's early return, and
     * create false means no new store is made.
     */
    public static void resetSave() {
        closeStore();
        openSave(false);
    }

    /**
     * Has three outcomes. An existing store at version 100 stays open with cachedSelector equal to
     * selector. An existing store at any other version is closed and deleted. A missing or
     * discarded store is created only when create is set.
     */
    public static void openStore(final String name, final boolean create, final int selector) {
        // Opens without create first, so an existing save can be checked before anything is
        // written.
        GameContext.store = RecordStorage.open(name, false);
        // The result is checked with isOpen rather than against null; a store that failed to open
        // is replaced by null here.
        if (!GameContext.store.isOpen()) {
            GameContext.store = null;
            GameContext.cachedSelector = 0;
        }
        else {
            // Set before the version check; a mismatch undoes it through closeStore.
            GameContext.cachedSelector = selector;
            // A save with a different format version is discarded
            if (GameContext.store.getInt(1) != 100) {
                closeStore();
                RecordStorage.deleteStore(name);
            }
        }
        // Reached both when no save existed and when an outdated one was just deleted.
        if (GameContext.store == null && create) {
            GameContext.cachedSelector = selector;
            GameContext.store = RecordStorage.open(name, true);
            // Every int slot from 0 to 152 is zeroed first, including the two 40-slot blocks
            // written by the loops, so nothing is left over from an earlier store.
            GameContext.store.setInt(0, 0);
            GameContext.store.setInt(1, 0);
            GameContext.store.setInt(2, 0);
            GameContext.store.setInt(3, 0);
            GameContext.store.setInt(4, 0);
            GameContext.store.setInt(5, 0);
            GameContext.store.setInt(6, 0);
            GameContext.store.setInt(7, 0);
            GameContext.store.setInt(8, 0);
            GameContext.store.setInt(9, 0);
            GameContext.store.setInt(10, 0);
            GameContext.store.setInt(11, 0);
            GameContext.store.setInt(12, 0);
            GameContext.store.setInt(13, 0);
            GameContext.store.setInt(14, 0);
            GameContext.store.setInt(15, 0);
            GameContext.store.setInt(16, 0);
            GameContext.store.setInt(17, 0);
            GameContext.store.setInt(18, 0);
            GameContext.store.setInt(19, 0);
            GameContext.store.setInt(20, 0);
            GameContext.store.setInt(21, 0);
            for (int i = 0; i < 40; ++i) {
                GameContext.store.setInt(22 + i, 0);
            }
            GameContext.store.setInt(62, 0);
            GameContext.store.setInt(63, 0);
            GameContext.store.setInt(64, 0);
            GameContext.store.setInt(65, 0);
            GameContext.store.setInt(66, 0);
            GameContext.store.setInt(67, 0);
            GameContext.store.setInt(68, 0);
            GameContext.store.setInt(69, 0);
            GameContext.store.setInt(70, 0);
            GameContext.store.setInt(71, 0);
            GameContext.store.setInt(72, 0);
            GameContext.store.setInt(73, 0);
            GameContext.store.setInt(74, 0);
            GameContext.store.setInt(75, 0);
            GameContext.store.setInt(76, 0);
            GameContext.store.setInt(77, 0);
            GameContext.store.setInt(78, 0);
            GameContext.store.setInt(79, 0);
            GameContext.store.setInt(80, 0);
            GameContext.store.setInt(81, 0);
            GameContext.store.setInt(82, 0);
            GameContext.store.setInt(83, 0);
            GameContext.store.setInt(84, 0);
            GameContext.store.setInt(85, 0);
            GameContext.store.setInt(86, 0);
            GameContext.store.setInt(87, 0);
            GameContext.store.setInt(88, 0);
            GameContext.store.setInt(89, 0);
            GameContext.store.setInt(90, 0);
            GameContext.store.setInt(91, 0);
            GameContext.store.setInt(92, 0);
            GameContext.store.setInt(93, 0);
            GameContext.store.setInt(94, 0);
            GameContext.store.setInt(95, 0);
            GameContext.store.setInt(96, 0);
            GameContext.store.setInt(97, 0);
            GameContext.store.setInt(98, 0);
            for (int i = 0; i < 40; ++i) {
                GameContext.store.setInt(99 + i, 0);
            }
            GameContext.store.setInt(139, 0);
            GameContext.store.setInt(140, 0);
            GameContext.store.setInt(141, 0);
            GameContext.store.setInt(142, 0);
            GameContext.store.setInt(143, 0);
            GameContext.store.setInt(144, 0);
            GameContext.store.setInt(145, 0);
            GameContext.store.setInt(146, 0);
            GameContext.store.setInt(147, 0);
            GameContext.store.setInt(148, 0);
            GameContext.store.setInt(149, 0);
            GameContext.store.setInt(150, 0);
            GameContext.store.setInt(151, 0);
            GameContext.store.setInt(152, 0);
            // Written after the zeroing so that the version mark is the last value set in slot 1;
            // the next openStore accepts the store only because of it.
            GameContext.store.setInt(1, 100);
            GameContext.store.setBoolean(3, false);
            GameContext.store.setBoolean(4, false);
            GameContext.store.setByte(71, (byte) 0);
            GameContext.store.setByte(73, (byte) 0);
            GameContext.store.setByte(74, (byte) 0);
            GameContext.store.setByte(75, (byte) 0);
            GameContext.store.setByte(76, (byte) 0);
            // Slot 77 gets 330 zero bytes, slot 78 thirty zero longs and slot 79 three ints of -1;
            // each count argument matches its array length.
            GameContext.store.writeBytes(77, new byte[330], 330);
            GameContext.store.writeLongs(78, new long[30], 30);
            GameContext.store.writeInts(79, new int[] { -1, -1, -1 }, 3);
            GameContext.store.setBoolean(80, true);
            GameContext.store.writeBytes(81, "-".getBytes(), 1);
            GameContext.store.setByte(149, (byte) 0);
            GameContext.store.setByte(150, (byte) 0);
            GameContext.store.setByte(151, (byte) 0);
            GameContext.store.setByte(152, (byte) 0);
        }
    }

    public static boolean isLoaded() {
        return GameContext.loaded;
    }

    /**
     * Splits off whole billions because formatIntPadded caps at 999,999,999. For 1234567890, part
     * = 1 is written as "1", a comma goes right after it, res becomes 2, and 234567890 is written
     * padded to nine digits as "234,567,890". The return counts the digits, any sign and the comma
     * written here, but not the separators inside formatIntPadded's output, so this example
     * returns 11 while 13 bytes are written.
     */
    public static final int formatLongGrouped(final long value, final int textId, final int offset) {
        int res = 0;
        int part = (int)(value / 1000000000L);
        int minDigits = 0;
        if (part > 0) {
            // Billions are written first, the remainder is then padded to nine digits
            final int remainder = (int)(value - part * 1000000000L);
            res += formatInt(part, textId, offset);
            final byte[] b = Bootstrap.getMainResource();
            // formatInt's returned count equals the bytes it wrote only while part has at most
            // three digits and so gets no separators.
            final int commaPos = Assets.textOffset(b, 0, textId) + offset + res;
            b[commaPos] = 44;
            ++res;
            part = remainder;
            minDigits = 9;
        }
        else {
            // Values up to 999,999,999 and all negatives go straight to formatIntPadded, which
            // caps larger magnitudes.
            part = (int)value;
        }
        return res + formatIntPadded(part, textId, offset + res, minDigits);
    }

    public static final int formatInt(final int num, final int textId, final int offset) {
        return formatIntPadded(num, textId, offset, 0);
    }

    // Writes the number with comma thousands separators as a zero-terminated string
    public static final int formatIntPadded(final int value, final int textId, final int offset, final int minDigits) {
        final byte[] b = Bootstrap.getMainResource();
        final int start = Assets.textOffset(b, 0, textId) + offset;
        int digitCount = 0;
        int divider = 1;
        boolean isNegative = false;
        int at = 0;
        int digits = 0;
        int magnitude = value;
        // Zero still needs one digit, and the loop below would count none for it.
        if (magnitude == 0) {
            digitCount = 1;
        }
        if (magnitude < 0) {
            isNegative = true;
            magnitude = -magnitude;
        }
        if (magnitude > 999999999) {
            // Magnitudes are capped at 999,999,999 so the digit loop stays within int range.
            magnitude = 999999999;
        }
        // The loop stops only when divider is one power of ten above magnitude and at least
        // minDigits digits are counted. For example, 1234 gives digitCount = 4 and divider = 10000.
        while (divider <= magnitude || digitCount < minDigits) {
            ++digitCount;
            divider *= 10;
        }
        // Undoes the loop's last multiply so that divider is the place value of the leading digit.
        // For zero, digitCount started at 1, so the loop ran one multiply fewer and divider
        // already fits.
        if (magnitude != 0) {
            divider /= 10;
        }
        // The return counts the digits and the minus sign but not the commas added below; 1234
        // returns 4 for the five bytes "1,234".
        final int res = digitCount + (isNegative ? 1 : 0);
        // Size of the first group: 1234 has 4 digits, so one digit goes before the first comma,
        // while a count that is a multiple of three gives a full first group.
        digits = digitCount % 3;
        if (digits == 0) {
            digits = 3;
        }
        if (isNegative) {
            b[start + at++] = 45;
        }
        while (digitCount > 0) {
            for (int i = 0; i < digits; ++i) {
                b[start + at++] = (byte)(48 + magnitude / divider);
                magnitude %= divider;
                divider /= 10;
                --digitCount;
            }
            digits = 3;
            if (digitCount > 0) {
                b[start + at++] = 44;
            }
        }
        // The terminator is written but not counted in the return value.
        b[start + at] = 0;
        return res;
    }

    public static final int formatLong(final long num, final int textId, final int offset) {
        // Longs use the same billions-split path as formatLongGrouped.
        return formatLongGrouped(num, textId, offset);
    }

    /**
     * Copies the zero-terminated text of id from over text id to, terminator included; the
     * destination must have room for the source's length plus one.
     */
    public static final void copyString(final int from, final int to) {
        final byte[] b = Bootstrap.getMainResource();
        final short fromOffset = Assets.textOffset(b, 0, from);
        final short toOffset = Assets.textOffset(b, 0, to);
        int c;
        for (c = 0; b[fromOffset + c] != 0; ++c) {
            b[toOffset + c] = b[fromOffset + c];
        }
        b[toOffset + c] = 0;
    }

    /**
     * Overwrites the existing zero-terminated text textId with spaces, then writes the percentage
     * into it. When trim is set, the result is right-aligned within the old length.
     */
    public static final void formatPercent(final int textId, int per, final boolean trim) {
        final byte[] b = Bootstrap.getMainResource();
        final short off = Assets.textOffset(b, 0, textId);
        int len;
        // len keeps the old length, which later bounds the right-alignment.
        for (len = 0; b[off + len] != 0; ++len) {
            b[off + len] = 32;
        }
        // Out-of-range values are shown as 0%.
        if (per < -100 || per > 100) {
            per = 0;
        }
        // formatInt leaves a terminator right after the digits. The '%' written below replaces it,
        // so the text then runs on through the blanked spaces to the old terminator; for 45 this
        // is "45" with '%' at index 2.
        formatInt(per, textId, 0);
        int percentPos;
        if (per < 10 && per > -10) {
            percentPos = 1;
        }
        else if (per < 100 && per > -100) {
            percentPos = 2;
        }
        else {
            percentPos = 3;
        }
        // A minus sign shifts the '%' one place right; -5 puts it at index 2.
        if (per < 0) {
            ++percentPos;
        }
        b[off + percentPos] = 37;
        if (trim) {
            // Right-aligns the text within the original length
            while (b[off + len - 1] == 32) {
                int c;
                // Each pass shifts the whole text one byte right and puts a space at index 0. It
                // repeats until the last byte before the old terminator is no longer a space, so
                // with old length 6, "45%   " becomes "   45%".
                for (c = len - 1; c > 0; --c) {
                    b[off + c] = b[off + c - 1];
                }
                b[off + c] = 32;
            }
        }
    }

    /**
     * Screen x of a cell on a staggered grid: each step of ref moves two tile widths, and odd y
     * shifts by one more. For ref = 2 and y = 3 this is viewWidth + 6 * tileWidth.
     */
    public static int cellX(final int ref, final int y) {
        return GameContext.board.viewWidth + GameContext.board.tileWidth * (2 * ref + 1 + y % 2);
    }

    /**
     * Only the second argument is used: the result is viewHeight plus that many tile heights.
     */
    public static int cellY(final int ref, final int x) {
        return GameContext.board.viewHeight + x * GameContext.board.tileHeight;
    }

    // Sprites sort by row: 100 plus the y of the cell, so GameBoard's effects at 100 + y +/- 4 fall
    // among the cell's own sprites.
    public static int depthAt(final int x, final int y) {
        return 100 + y;
    }

    /**
     * Packs x into the upper bits, offset by 100 so that x down to -100 stays non-negative, and y
     * into the low 16 bits. x = 3, y = 5 gives 103 * 65536 + 5 = 6750213; keys stay distinct only
     * while y is within 0..65535.
     */
    public static int packKey(final int y, final int x) {
        return (x + 100 << 16) + y;
    }

    /**
     * Builds a numeric code from "85", the one-digit checksum and the decimal digits of value;
     * value 12 has checksum 0 and gives "85012".
     */
    public static String buildCode(final int value) {
        final String s = "";
        final String sr1 = Integer.toString(85);
        final String sr2 = String.valueOf(sr1) + Integer.toString(checksum(value));
        return String.valueOf(String.valueOf(sr2)) + Integer.toString(value);
    }

    // Weighted digit sum modulo 7
    private static int checksum(final int x) {
        int accumulator = 0;
        // x must be non-negative: a leading '-' reaches parseInt as a digit and throws
        // NumberFormatException.
        final String sx = Integer.toString(x);
        final int len = sx.length();
        for (int i = 0; i < len; ++i) {
            final String si = sx.substring(i, i + 1);
            final int qi = Integer.parseInt(si);
            // Position weights are k*k+k for the 1-based position k, giving 2, 6, 12 and so on.
            // For 12 the sum is 1*2 + 2*6 = 14, and 14 % 7 = 0.
            final int k = i + 1;
            final int s = k * k + k;
            accumulator += qi * s;
        }
        return accumulator % 7;
    }

    /**
     * Standard Base64 of the low 8 bits of each char: three input bytes give four output
     * characters, with '=' padding for a short last group. "Ma" gives "TWE=", because 77 and 97
     * split into the 6-bit values 19, 22 and 4, followed by one pad.
     */
    public static String encodeBase64(final String s) {
        GameContext.buffer.setLength(0);
        for (int i = 0; i < s.length(); i += 3) {
            final boolean hasSecond = i + 1 < s.length();
            final boolean hasThird = i + 2 < s.length();
            final int first = 0xFF & s.charAt(i);
            final int second = hasSecond ? (0xFF & s.charAt(i + 1)) : 0;
            final int third = hasThird ? (0xFF & s.charAt(i + 2)) : 0;
            final int char0 = first >> 2;
            final int char1 = (first & 0x3) << 4 | second >> 4;
            // Missing bytes count as zero in the bits they feed. Outputs with no input byte behind
            // them become '=' (61) directly, without going through base64Char.
            final int char2 = hasSecond ? base64Char((second & 0xF) << 2 | third >> 6) : 61;
            final int char3 = hasThird ? base64Char(third & 0x3F) : 61;
            GameContext.buffer.append((char)base64Char(char0));
            GameContext.buffer.append((char)base64Char(char1));
            GameContext.buffer.append((char)char2);
            GameContext.buffer.append((char)char3);
        }
        return GameContext.buffer.toString();
    }

    /**
     * Maps 0..63 onto A-Z, a-z, 0-9, '+' and '/', and anything else to 0; every value encodeBase64
     * passes here is 6 bits wide.
     */
    private static int base64Char(final int c) {
        int r = 0;
        if (c >= 0 && c <= 25) {
            r = 65 + c;
        }
        else if (c >= 26 && c <= 51) {
            r = 97 + (c - 26);
        }
        else if (c >= 52 && c <= 61) {
            r = 48 + (c - 52);
        }
        else if (c == 62) {
            r = 43;
        }
        else if (c == 63) {
            r = 47;
        }
        return r;
    }
}
