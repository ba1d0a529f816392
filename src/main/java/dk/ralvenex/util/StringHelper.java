package dk.ralvenex.util;

import dk.ralvenex.util.configuration.Configuration;
import dk.ralvenex.util.configuration.ConfigurationManager;

import java.io.UnsupportedEncodingException;

/**
 * This class contains helper methods for String handling.
 * Among other things, this class handles the system default
 * character encoding used to handle various aspects of characterset
 * conversions.
 *
 * @see #getBytes(String)
 * @see #getString(byte[])
 * @see #strip(byte[],int,int)
 * @see #pad(String,byte[],int,int)
 *
 */
public class StringHelper {
    /**
     * Loaded from the default configuration on first conversion and kept from then on, so later
     * changes to the setting are not seen.
     */
    private static String encoding;

    private StringHelper() {
    }

    //Uses the Configurationmanager to get a configuration parameter
    private static void getConfiguredEncoding() {
        //Pluggable implementation of encoding
        ConfigurationManager cm = ConfigurationManager.singleton();
        Configuration conf = cm.getDefault();
        // Falls back to "ISO8859_1" when "system.string_encoding" is absent.
        encoding = conf.getString("system.string_encoding", "ISO8859_1");
    }

    /** Justifies an input string into a new String object that is left justified.
     * The replacement character is a blank space (<code>' '</code>).
     * The input string is truncated if needed.
     *
     * @param s The input string to be left justified.
     * @param len The number of characters desired in the resultant String object.
     *
     * @return A left justified string.
     */
    public static String justifyLeft(String s, int len) {
        return justifyLeft(s, len, ' ');
    }

    /** Justifies an input string into a new String object that is left justified.
     *
     * @param s The input string to be left justified.
     * @param len The number of characters desired in the resultant String object.
     * @param fill The replacement character used to expand a string.
     * @return A left justified string.
     */
    public static String justifyLeft(String s, int len, char fill) {
        StringBuffer sb = new StringBuffer(s);
        sb.setLength(len);
        for (int i = s.length(); i < len; i++) {
            sb.setCharAt(i, fill);
        }

        return sb.toString();
    }

    /** Justifies an input string into a new String object that is right justified.
     * This method will pad the input string on the left with spaces.
     *
     * @param s The input string to be right justified.
     * @param n The number of characters desired in the resultant String object.
     *
     * @return A right justified string.
     */
    public static String justifyRight(String s, int n) {
        return justifyRight(s, n, ' ');
    }

    /** Justifies an input string into a new String object that is right justified.
     * This method will pad the input string on the left with characters.
     *
     * @param s The input string to be right justified.
     * @param n The number of characters desired in the resultant String object.
     * @param pad The replacement character used to expand a string.
     * @return A right justified string.
     */
    public static String justifyRight(String s, int n, char pad) {
        // Case 1
        // If the input string length is equal to N, just return the input string.
        if (s.length() == n) {
            return s;
        }

        // Case 2
        // If the input string length is less than N, buffer the delta in spaces then
        // append the input string.
        if (s.length() < n) {
            // Pads on the left up to n characters: "42", 5, '0' gives "00042".
            StringBuffer sb = new StringBuffer(n);

            for (int i = 0; i < (n - s.length()); i++) {
                sb.append(pad);
            }

            sb.append(s);

            return sb.toString();
        } else // Case 3
        {
            // The string length of the input string is not adequate. Therefore, returning
            // the right most N characters of the input string.
            return s.substring(s.length() - n, s.length());
        }
    }

    /**
     * Strips the leading and trailing white space on a specified byte array and returns it
     * in a String representation.  This method uses the configured encoding.
     *
     * @param b The byte array that will be stripped of white space.
     * @return A stripped String.
     *
     * @see java.lang.String#trim
     * @see #getString(byte[])
     */
    public static String strip(byte[] b) {
        return strip(b, 0, b.length);
    }

    /**
     * Strips the leading and trailing white space on a specified byte array and returns it
     * in a String representation.  This method uses the configured encoding.
     *
     * @param b The byte array that will be stripped of white space.
     * @param offset The index in the byte array at which to start.
     * @param length The number of bytes to use.
     * @return A stripped String.
     *
     * @see java.lang.String#trim
     * @see #getString(byte[])
     */
    public static String strip(byte[] b, int offset, int length) {
        try {
            if (encoding == null) {
                getConfiguredEncoding();
            }
            String s = new String(b, offset, length, encoding);
            // trim removes every character up to ' ' from both ends, so NUL and other control
            // characters go too, not only blanks.
            return s.trim();
        } catch (UnsupportedEncodingException uee) {
            // An unknown encoding name surfaces as an unchecked exception carrying that name.
            throw new RuntimeException("UEE: " + encoding);
        }
    }

    /**
     * Pads the specified String object with trailing blanks and returns a byte
     * representation.  This method uses getBytes() to do the encoding.
     *
     * @param s The String to pad.
     * @param len The number of bytes desired.
     * @return A padded and encoded byte array.
     *
     * @see #getBytes(String)
     * @see #getString(byte[])
     */
    public static byte[] pad(String s, int len) {
        byte[] ba = new byte[len];
        pad(s, ba, 0, len);
        return ba;
    }

    /**
     * Pads the specified String into a byte array.  This method handles the
     * padding of a String with trailing blanks, then appends it to the specified byte array
     * at the byte offset.  The number of bytes to be used is specified by len.
     *
     * @param s The String to pad.
     * @param dest The destination byte array that will contain the padded String
     * @param destOffset The index where padded String should be placed.
     * @param len The number of bytes desired.
     *
     * @see #getBytes(String)
     * @see #getString(byte[])
     */
    public static void pad(String s, byte[] dest, int destOffset, int len) {
        // len counts encoded bytes, not characters; with a multi-byte encoding, truncation can cut
        // a character in half. dest must hold destOffset + len bytes.
        byte[] ba = getBytes(s);
        if (len <= ba.length) {
            System.arraycopy(ba, 0, dest, destOffset, len);
        } else {
            System.arraycopy(ba, 0, dest, destOffset, ba.length);
            for (int i = ba.length; i < len; i++) {
                // The 0x20 byte is written directly, whatever the configured encoding. "AB", 5
                // gives 'A', 'B' and three 0x20 bytes.
                dest[destOffset + i] = ' ';
            }
        }
    }

    /**
     * Constructs and returns a byte array of the specified String.  The String is encoded using the system's default encoding.
     *
     * @param s The String to encode.
     * @return An encoded byte array View.
     *
     * @see java.lang.String#getBytes
     */
    public static byte[] getBytes(String s) {
        try {
            if (encoding == null) {
                getConfiguredEncoding();
            }
            return (s.getBytes(encoding));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("UEE: " + encoding);
        }
    }

    /**
     * Constructs and returns a String of the specified byte array.
     * The byte array is decoded using the system's default encoding.
     * @param s The byte array to decode.
     * @return A decoded String.
     *
     * @see java.lang.String#String(byte[])
     */
    public static String getString(byte[] s) {
        try {
            if (encoding == null) {
                getConfiguredEncoding();
            }
            return (new String(s, encoding));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("UEE: " + encoding);
        }
    }

    /**
     * Constructs and returns a String of the specified byte array.
     * The byte array is decoded using the system's default encoding.
     * @param s The byte array to decode.
     * @return A decoded String.
     * @param off The index of the first byte to decode.
     * @param len The number of bytes to decode.
     * @see java.lang.String#String(byte[])
     */
    public static String getString(byte[] s, int off, int len) {
        try {
            if (encoding == null) {
                getConfiguredEncoding();
            }
            return (new String(s, off, len, encoding));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("UEE: " + encoding);
        }
    }

}
