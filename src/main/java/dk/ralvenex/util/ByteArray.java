package dk.ralvenex.util;

import java.io.Serializable;

/**
 * This is a class for storing an array of bytes. <br>
 * Why is this useful? To answer this question I want to promote some of the
 * differences between Java and C. In Java you do <em>not</em> refer an array
 * of bytes by a pointer or address but you handle the this type of data as an
 * object (as a <code>Reference</code>).
 * This is actually very useful. It enables us to have the data hidden so,
 * that only methods belonging to the object can alter the data. An other advantage of the
 * object approach is that it enables us to implement additional methods,
 * e.g. a <code>compareTo</code> method.
 *
 */
public class ByteArray implements Serializable, Comparable {

    /**
     * The <code>value</code> is used for byte storage. This is an array
     * that can be initiated with some pre-allocated space.
     */
    private byte value [];

    /**
     * This stores the number of valid bytes in the value. This
     * could also be named <code>length</code>.
     */
    private int validLength;

    /**
     * Changing this breaks reading of instances serialized earlier.
     */
    private static final long serialVersionUID = 747572549940L;

    /**
     * Rainy day constructor. This returns an ByteArray of length 0, but
     * having allocated space for 128 bytes.
     */
    public ByteArray() {
        // Empty, with room for 128 bytes before the first regrowth.
        value = new byte[128];
        validLength = 0;
    }

    /**
     * Constructor to create a ByteArray with the specified value.
     */
    public ByteArray(byte[] value) {
        if (value == null) {
            throw new NullPointerException();
        }
        // The caller's array is kept, not copied, so later writes by either side show in both.
        this.value = value;
        this.validLength = value.length;
    }

    /**
     * Constructor that uses a byte array for creation of the object.
     * @param theByteArray
     * @param size
     * @param startPoint
     */
    public ByteArray(byte[] theByteArray, int size, int startPoint) {
        // Copies size bytes from startPoint, so capacity equals length.
        this.value = new byte[size];
        System.arraycopy(theByteArray, startPoint, this.value, 0, size);
        this.validLength = size;
    }

    /**
     * Creates a byte array from the int.
     *
     * @param theInt
     */
    public ByteArray(int theInt) {
        // Byte order follows ByteArrayHelper.useBigEndian at the time of the call.
        this(ByteArrayHelper.intToByteArray(theInt));
        this.validLength = 4;
    }

    /**
     * Creates a byte array from the short.
     * @param theShort
     */
    public ByteArray(short theShort) {
        this(ByteArrayHelper.shortToByteArray(theShort));
        this.validLength = 2;
    }

    /**
     * This constructor accept a string of readable hex values and converts
     * them into the ByteArray's internal byte format. If hexString is odd,
     * "0" will be added to left of it. To reject odd hex strings, use the
     * constructor with explicit boolean strictEvenLength - which will throw
     * an exception if hexString is odd.
     *
     *
     * @param hexString
     */
    public ByteArray(String hexString) {
        // Odd input gets a leading "0": "abc" gives 0x0a 0xbc.
        this(hexString,false);

    }

    /**
     *
     * This constructor accept a string of readable hex values and converts
     * them into the ByteArray's internal byte format.
     *
     * This constructor ignores spaces, tabs, and newlines and accepts both
     * lowercase and uppercase letters.
     *
     * @param hexString string of hexadecimal nibbles
     * @param strictEvenLength true to throw an exception if hexString is odd,
     * or false to place "0" at front of hexString if odd
     */
    public ByteArray(String hexString, boolean strictEvenLength) {
        StringBuffer cleaned = new StringBuffer(hexString.length());

        // Strip separators and reject invalid characters
        for(int i=0; i < hexString.length(); i++) {
            // Lower-casing first means only a-f need checking below.
            char c = Character.toLowerCase(hexString.charAt(i));
            // Whitespace is skipped anywhere, even inside a byte: "1 2" gives 0x12.
            if(Character.isWhitespace(c)) {
                // spaces are legal but ignored
            }
            else if((c>='0') && (c<='9') || (c>='a') && (c<='f')) {
                // c is 0 - 9 or a - f
                // => is a hex char
                cleaned.append(c);
            }

            else {
                throw new IllegalArgumentException(
                    "Not hexadecimal value:"+c
                );
            }
        }

        // If odd number of nibbles, put 0 nibble at front
        if(cleaned.length()%2==1) {
            if(strictEvenLength) {
                throw new IllegalArgumentException(
                    "hex string holds odd number of nibbles");
            }
            cleaned.insert(0,'0');
        }


        // Use lowercase character values 0-9, a-f from here on
        hexString = cleaned.toString();

        // Convert hex string to byte array
        byte[] bytes = new byte[hexString.length()/2];
        for(int i = 0; i!= bytes.length ; i++) {
            // cleaned holds only 0-9 and a-f, so anything below 'a' is a digit.
            if(hexString.charAt(2*i) < 'a'){
                bytes[i]=(byte)((hexString.charAt(2*i)-'0')<<4);
            }
            else {
                bytes[i]=(byte)((hexString.charAt(2*i)-'a'+10)<<4);
            }

            if(hexString.charAt(2*i+1) < 'a') {
                // The high nibble is already shifted and the low nibble is 0-15, so the addition
                // never carries and works like OR.
                bytes[i]+=(byte)(hexString.charAt(2*i+1)-'0');
            }
            else {
                bytes[i]+=(byte)(hexString.charAt(2*i+1)-'a'+10);
            }
        }

        this.value = bytes;
        this.validLength = value.length;
    }



    /**
     * This is a standard <code>equals</code> method.
     * <br>
     * It makes sure we can check if two byte arrays are the same on a
     * bit-by-bit level.
     */
    public boolean equals(Object anObject) {

        // do we have a ByteArray?
        if (anObject instanceof ByteArray) {
            // Only the first validLength bytes are compared, so spare capacity never affects
            // equality.
            ByteArray in = ((ByteArray) anObject);
            if (this == in) {
                return true;
            }
            // do the two arrays have the same length?
            if (in.validLength != this.validLength) {
                return false;
            }
            // make sure we reach the end of both arrays
            int i = 0;
            while (i < this.validLength) {
                // do the two arrays have the same bytes?
                if (this.value[i] != in.value[i]) {
                    return false;
                }
                i++;
            }
            return true;
        }
        else {
            // do we have a byte[]?
            if (anObject instanceof byte[]) {
                // A plain byte[] with the same content also counts as equal.
                byte in[] = ((byte[]) anObject);
                // do the two arrays have the same length?
                if (in.length != this.validLength) {
                    return false;
                }
                // make sure we reach the end of both arrays
                int i = 0;
                while (i < this.validLength) {
                    // do the two arrays have the same bytes?
                    if (this.value[i] != in[i]) {
                        return false;
                    }
                    i++;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the array values for generating a hash code.
     */
    public int hashCode() {
        int code = 17;
        for (int i = 0; i < this.validLength; i++) {
            // The hash is a plain sum, so byte order does not matter: {1,2} and {2,1} hash alike.
            // Equal content still gives equal codes.
            code = code + 37 * value[i];
        }
        return code;
    }


    /**
     * Compares this ByteArray with the specified ByteArray.
     * @param o is the specified ByteArray.
     * @return
     *          <ul>
     *          <li> the difference of the first differing bytes, if any
     *          <li> -1 this byte array is a shorter prefix of the specified one
     *          <li>  0 this byte array is equal to the specified one
     *          <li>  1 the specified byte array is a shorter prefix of this one
     *          </ul>
     */
    public int compareTo(Object o) {
        ByteArray ba = (ByteArray) o;
        int len = length();

        if (ba.length() < len) {
            len = ba.length();
        }

        for (int i = 0; i < len; i++) {
            // Bytes compare as signed values, so 0x80 (-128) sorts before 0x00. The difference can
            // range from -255 to 255.
            int diff = value[i] - ba.value[i];
            if (diff != 0) {
                return diff;
            }
        }

        // All common bytes match here, so the shorter array sorts first.
        if (ba.length() > len) {
            return -1;
        }

        if (length() > len) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns the length of this ByteArray.
     * <br>
     * The length is the number of bytes in the array.
     *
     */
    public int length() {
        return validLength;
    }

    /**
     * Returns the byte array.
     *
     * In the case that the object has unused space (capacity() > length()) we
     * create a copy of the internal array containing only the length()
     * valid bytes. Otherwise, we just return the internal array.
     *
     */
    public byte[] getByteArray() {
        if (value.length == validLength) {
            // When the array is full, the internal array itself is returned and the caller's
            // writes go into this object.
            return value;
        } else {
            // Unused space present
            byte[] rv = new byte[validLength];
            System.arraycopy(value, 0, rv, 0, validLength);
            return rv;
        }
    }

    public String toString() {
        // Only valid bytes are shown, not spare capacity.
        return toString(value, 0, validLength);
    }

    /**
     * This gives access to the bytes in the byte array
     *
     * @param index the index of the byte to return.
     *
     */
    public byte get(int index) {
        if (index < validLength) {
            return value[index];
        }
        throw new ArrayIndexOutOfBoundsException("" + index + " >= length of valid data (" + validLength + ")");
    }

    /**
     * Returns a new array that is a subset of this array starting at
     * index i and with length length.
     *
     */
    public ByteArray subArray(int i, int length) {
        if (i > validLength) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // The length is clamped to the end of valid data. With validLength 10, subArray(8, 5)
        // gives 2 bytes. The result is a copy.
        if ((length + i) < validLength) {
            return new ByteArray(value, length, i);
        } else {
            return new ByteArray(value, validLength - i, i);
        }
    }

    /**
     * Ensures that the ByteArray's capacity is greater than the specified
     * length. If not, then the capacity is increased to length or
     * two times the current capacity (whichever is larger).
     *
     */
    public void ensureCapacity(int length) {
        // The test is strict, so a request equal to the capacity still grows the array. For
        // example, capacity 128 with request 128 gives 256.
        if (value.length > length) {
            return;
        }

        // The array at least doubles, so repeated appends stay amortized. A request of 300 on
        // capacity 128 gives 300.
        int newSize = value.length * 2;
        if (length > newSize) {
            newSize = length;
        }

        byte[] temp = value;
        value = new byte[newSize];

        // Only the valid bytes are carried over.
        System.arraycopy(temp, 0, value, 0, validLength);
    }

    /**
     * Return the capacity (number of available bytes).
     */
    public int capacity() {
        return value.length;
    }

    /**
     * Appends a byte array to another.
     * @param appendValue is the byte array to append at the end of this bytes object.
     */
    public void append(byte[] appendValue) {
        ensureCapacity(validLength + appendValue.length);
        System.arraycopy(appendValue, 0, value, validLength,
                         appendValue.length);
        validLength += appendValue.length;
    }

    /**
     * Appends a byte array to another.
     * @param appendValue is the bytes to append at the end of this bytes object.
     * @param startPoint is the index of the byte from which to start appending
     */
    public void append(byte[] appendValue, int startPoint) {
        // A startPoint past the end is rejected. startPoint equal to the length appends nothing.
        int lengthToAppend = appendValue.length - startPoint;
        if (lengthToAppend<0){
            throw new ArrayIndexOutOfBoundsException();
        }

        ensureCapacity(validLength+lengthToAppend);
        System.arraycopy(appendValue, startPoint, value, validLength,
                         lengthToAppend);
        validLength += lengthToAppend;
    }

    /**
     * Appends a byte array to another.
     * @param appendValue is the bytes to append at the end of this bytes object.
     * @param startPoint is the index of the byte from which to start appending
     * @param lengthToAppend is the length of bytes which we want to append.
     */
    public void append(byte[] appendValue, int startPoint, int lengthToAppend) {
        ensureCapacity(validLength + lengthToAppend);
        System.arraycopy(appendValue, startPoint, value, validLength,
                         lengthToAppend);
        validLength += lengthToAppend;
    }

    /**
     * Appends a byte to a byte array.
     */
    public void append(byte appendValue) {
        ensureCapacity(validLength + 1);
        value[validLength] = appendValue;
        validLength++;
    }

    /**
     * Appends a byte array to another. The capacity of the receiver is
     * increased if needed.
     */
    public void append(ByteArray appendValue) {
        ensureCapacity(validLength + appendValue.length());
        System.arraycopy(appendValue.value, 0, value, validLength,
                         appendValue.length());
        validLength += appendValue.length();
    }

    /**
     * Appends a short to a byte array in big endian.
     */
    public void appendShort(int appendValue) {
        // if the value uses more than 16 bits we throw an exception
        if ((appendValue & 0xffff0000) != 0) {
            // The mask rejects negative values as well, so only 0 to 65535 is accepted. For
            // example, 0x1234 is appended as 0x12 0x34.
            throw new IllegalArgumentException(
                "Overflow. appendData has to fit unsigened short");
        }
        ensureCapacity(validLength + 2);

        value[validLength + 1] = (byte) (appendValue);
        value[validLength + 0] = (byte) (appendValue >> 8);
        validLength = validLength + 2;
    }

    /**
     * Appends a little endian short to a byte array.
     */
    public void appendShortLE(int appendValue) {

        if ((appendValue & 0xffff0000) != 0) {
            throw new IllegalArgumentException(
                "Overflow. appendData has to fit unsigened short");
        }
        ensureCapacity(validLength + 2);

        value[validLength + 0] = (byte) (appendValue);
        value[validLength + 1] = (byte) (appendValue >> 8);

        validLength = validLength + 2;
    }

    /**
     * Appends an int to a byte array in big endian.
     */
    public void appendInt(long appendValue) {

        // Only 0 to 0xFFFFFFFF is accepted; negative longs have high bits set and are rejected.
        if ((appendValue & 0xffffffff00000000L) != 0) {
            throw new IllegalArgumentException(
                "Overflow. appendData has to fit 4 byte");
        }
        ensureCapacity(validLength + 4);

        value[validLength + 3] = (byte) (appendValue);
        value[validLength + 2] = (byte) (appendValue >>> 8);
        value[validLength + 1] = (byte) (appendValue >>> 16);
        value[validLength + 0] = (byte) (appendValue >>> 24);

        validLength = validLength + 4;
    }

    /**
     * Appends an int to a byte array in little endian.
     */
    public void appendIntLE(long appendValue) {
        if ((appendValue & 0xffffffff00000000L) != 0) {
            throw new IllegalArgumentException(
                "Overflow. appendData has to fit 4 byte");
        }
        ensureCapacity(validLength + 4);

        value[validLength + 0] = (byte) (appendValue);
        value[validLength + 1] = (byte) (appendValue >>> 8);
        value[validLength + 2] = (byte) (appendValue >>> 16);
        value[validLength + 3] = (byte) (appendValue >>> 24);

        validLength = validLength + 4;
    }

    /**
     * Returns this byte array as a compact hexadecimal String.
     * <br>
     * The string returned will be twice as long as the internal
     * byte array.
     *
     * The lowest value, -128 (<min byte>), is mapped to 0x80, 0 is
     * mapped to 0x00 and the highest value, 127 (<max byte>), is mapped
     * to 0x7f.
     *
     * @return hexadecimal String representing the internal
     * byte array. Returns the empty string if data length equals zero.
     */
    public String toCompactHexString() {

        StringBuffer sb = new StringBuffer(2 * validLength);
        for (int i = 0; i < validLength; i++) {
            // Masked so a negative byte prints as two digits: -1 gives "ff".
            int b = value[i] & 0xff;
            // Single-digit values get a leading zero so every byte takes two characters: 0x0d
            // gives "0d".
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }

        return sb.toString();
    }

    static final String newline = System.getProperty("line.separator");

    /**
     * This returns a "human-readable" String.
     * <br>
     * Example:
     * <pre>{3 Hex:19 32 0d}</pre>
     * <br>
     */
    static public String toString(byte[] ba) {
        return toString(ba, 0, ba.length);
    }

    static public String toString(byte[] ba, int offset, int length) {

        StringBuffer sb = new StringBuffer(11 + 3 * length);
        sb.append("{");
        sb.append(length);
        sb.append(" Hex:");
        // Dumps of more than 16 bytes start on a new line, and the loop breaks lines every 16
        // bytes.
        if (length > 16) {
            sb.append(newline);
        }
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                if ((i % 16) == 0) {
                    sb.append(newline);
                } else {
                    sb.append(' ');
                }
            }
            int b = ba[offset+i] & 0xff;
            char digit = Character.forDigit(b >>> 4, 16);
            sb.append(digit);
            digit = Character.forDigit(b & 0xf, 16);
            sb.append(digit);
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns the <tt>int</tt> value of the four bytes in this <tt>ByteArray</tt> starting at <tt>startIndex</tt>.
     *
     * @param startIndex specifies the start point of the int value
     * @return the integer value in this byte string.
     */
    public long getInteger(int startIndex) {
        // Bounds are checked against validLength, not capacity. The result is a long, so it is
        // never negative.
        if (startIndex + 4 > validLength) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            return ByteArrayHelper.byteArrayToInt(value, startIndex);
        }
    }

    /**
     * Returns the <tt>short</tt> value of the two bytes in this <tt>ByteArray</tt> starting at <tt>startIndex</tt>.
     *
     * @param startIndex specifies the start point of the short value
     * @return the short value in this byte string.
     */
    public int getShort(int startIndex) {
        // Same check for two bytes. Byte order follows ByteArrayHelper.useBigEndian.
        if (startIndex + 2 > validLength) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            return ByteArrayHelper.byteArrayToShort(value, startIndex);
        }
    }

    /**
     * Returns the <tt>short</tt> value of the byte in this <tt>ByteArray</tt> at index <tt>startIndex</tt>.
     *
     * @param startIndex specifies the position of the byte
     * @return the short value of this byte.
     */
    public short getByte(int startIndex) {
        if (startIndex >= validLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return ByteArrayHelper.byteArrayToByte(value, startIndex);
    }
}
