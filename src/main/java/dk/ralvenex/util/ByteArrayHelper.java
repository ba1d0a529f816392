package dk.ralvenex.util;

/**
 * Helper methods for conversion of bytes, integers and shorts into byte arrays.
 *
 */
public class ByteArrayHelper {


    /**
     * For choosing between big or little endian conversions, the field
     * useBigEndian is used.
     */
    public static boolean useBigEndian = true;


    private ByteArrayHelper() {
    }

    /**
     * Returns the <tt>int</tt> value of the four bytes in a byte array.
     */
    public static long byteArrayToInt(byte[] byteArray) {
        return byteArrayToInt(byteArray, 0);
    }

    /**
     * Returns the <tt>int</tt> value of the four bytes in a byte array starting at <tt>startIndex</tt>.
     */
    public static long byteArrayToInt(byte[] ba, int startIndex) {
        long result = 0;

        // use big endian
        if (useBigEndian) {
            // Masking after the shift drops the sign extension, so 0xFF 0xFF 0xFF 0xFF reads as
            // 4294967295. useBigEndian is read on every call and is shared by all callers in the
            // process.
            result |= ba[startIndex + 3] & 0xFFL;
            result |= ((long)ba[startIndex + 2] << 8) & 0xFF00L;
            result |= ((long)ba[startIndex + 1] << 16) & 0xFF0000L;
            result |= ((long)ba[startIndex + 0] << 24) & 0xFF000000L;
        }

        // little endian
        else {
            result |= ba[startIndex + 0] & 0xFFL;
            result |= ((long)ba[startIndex + 1] << 8) & 0xFF00L;
            result |= ((long)ba[startIndex + 2] << 16) & 0xFF0000L;
            result |= ((long)ba[startIndex + 3] << 24) & 0xFF000000L;
        }
        return result;
    }

    /**
     * Returns the <tt>unsigned short</tt> value of the two first bytes in a byte array.
     */
    public static int byteArrayToShort(byte[] byteArray) {
        return byteArrayToShort(byteArray, 0);
    }

    /**
     * Returns the <tt>unsigned short</tt> value of the two bytes in a byte array starting at startIndex.
     */
    public static int byteArrayToShort(byte[] byteArray, int startIndex) {

        int result = 0;

        if (useBigEndian) {
            // The bytes sign-extend and the masks strip it again, so the result is always 0 to
            // 65535.
            result |= byteArray[startIndex + 1] & 0xFF;
            result |= (byteArray[startIndex + 0] << 8) & 0xFF00;

        } else {
            result |= byteArray[startIndex + 0] & 0xFF;
            result |= (byteArray[startIndex + 1] << 8) & 0xFF00;
        }

        return result;
    }

    /**
     * Returns the <tt>unsigned short</tt> value of the byte  in a byte array starting at startIndex.
     */
    public static short byteArrayToByte(byte[] byteArray, int startIndex) {
        // The mask makes 0xFF read as 255, not -1.
        int result = byteArray[startIndex] & 0xFF;
        return (short) result;
    }

    /**
     * Returns a byte-array representation of the given int.
     */
    public static byte[] intToByteArray(int i) {
        byte[] ba = new byte[4];

        if (useBigEndian) {
            ba[3] = (byte) (i);
            // Each result is cast to byte, so >>> and >> give the same bytes here.
            ba[2] = (byte) (i >>> 8);
            ba[1] = (byte) (i >>> 16);
            ba[0] = (byte) (i >>> 24);
        } else {
            ba[0] = (byte) (i);
            ba[1] = (byte) (i >>> 8);
            ba[2] = (byte) (i >>> 16);
            ba[3] = (byte) (i >>> 24);
        }
        return ba;
    }

    /**
     * Returns a byte-array representation of the given int.
     */
    public static byte[] intToByteArray(long i) {

        // check if the number fits in 4 byte
        if ((i & 0xFFFFFFFF00000000L) != 0) {
            // Negative longs and values of 2^32 or more are rejected. 0xFFFFFFFF becomes the int
            // -1, which gives FF FF FF FF.
            throw new IllegalArgumentException(
                "Overflow. i has to fit unsigened int");
        }

        return intToByteArray((int) i);
    }

    /**
     * Returns a two-byte-array representation of the given short.
     */
    public static byte[] shortToByteArray(short s) {
        byte[] ba = new byte[2];
        if (useBigEndian) {
            ba[1] = (byte) (s);
            ba[0] = (byte) (s >> 8);
        } else {
            ba[0] = (byte) (s);
            ba[1] = (byte) (s >> 8);
        }
        return ba;
    }

    /**
     * Stores a two-byte representation of the given short in <tt>ba</tt> at <tt>offset</tt>.
     */
    public static void shortToByteArray(int s, byte []ba, int offset) {

        if (useBigEndian) {
            // No range check here; only the low 16 bits of s are stored.
            ba[1+offset] = (byte) (s);
            ba[0+offset] = (byte) (s >> 8);
        } else {
            ba[0+offset] = (byte) (s);
            ba[1+offset] = (byte) (s >> 8);
        }
    }
    /**
     * Returns a two-byte-array representation of the given short.
     */
    public static byte[] shortToByteArray(int s) {

        // check if the number fits in 2 byte
        if ((s & 0xFFFF0000) != 0) {
            // Accepts 0 to 65535. For example, 40000 turns negative as a short but still gives
            // 0x9C 0x40.
            throw new IllegalArgumentException(
                "Overflow. s has to fit unsigened short");
        }

        return shortToByteArray((short) s);
    }

    /**
     * Returns a one-byte-array representation of the given byte.
     */
    public static byte[] byteToByteArray(short b) {

        // check if the number fits in 1 byte
        if ((b & 0xFF00) != 0) {
            // Accepts 0 to 255. Negative shorts have high bits set and are rejected.
            throw new IllegalArgumentException(
                "Overflow. b has to fit unsigened byte");
        }

        byte[] ba = new byte[1];
        ba[0] = (byte) b;
        return ba;
    }


    /**
     * Add the bytes in the <tt>source</tt> byte array to the <tt>destination</tt> byte array starting at <tt>destinationIndex</tt> <br>
     * This method uses <tt>System.arraycopy</tt>.
     *
     * @see System
     */
     public static void append(byte[] destination, byte[] source, int destinationIndex) {
        // destination must have room from destinationIndex on, or System.arraycopy throws.
        System.arraycopy(source, 0, destination, destinationIndex, source.length);
    }
}
