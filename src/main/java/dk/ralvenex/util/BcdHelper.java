package dk.ralvenex.util;

import java.util.Arrays;

/**
 * This class is responsible for keeping all the BCD (binary coded decimal)
 * conversion logic.
 * <p>
 * BCD means that 4 bits (a nibble) is used to indicate a digit 0 - 9 but keep
 * 6 values unused (values 0xA, 0xB, 0xC, 0xD, 0xE and 0xF).
 * The value 0xF has special meaning and is used to indicate no more digits.
 * All the digits needed will be represented by an even number of nibbles. Even
 * if the represented number is allowed to hold an odd number of nibbles a
 * trailing 0xF has to be stored.
 */

/* Design goals:
 * 1) Catch wrong values!
 * 2) Be able to convert from array of bytes containing BCD to string.
 * 3) Be able to convert from string to array of bytes containing BCD.
 * 4) Be robust for wrong input. Should lead to exceptions.
 */

public class BcdHelper
{
  /**
   * Only static helpers, so no instances are created.
   */
  private BcdHelper() {
  }

  /**
   * Convert BCD value to string. BCD value should not contain 'F' value, if
   * contained, an Exception is thrown
   */
  public static String bcdToString(byte[] bcdValue, int offset, int length) {
      // Only the low nibble of the last byte is tested, because that is where a padding F would
      // sit. Input with any padding is rejected here.
      if((bcdValue[offset+length-1] & 0x0F) == 0x0F)
          throw new IllegalArgumentException("The BCD array contains trailing F's.");
      // The last byte cannot be 0xFF after the check above, so no bytes are stripped. Any
      // remaining F is then rejected by the single-F converter.
      return bcdToStringStripTrailingF(bcdValue, offset, length);
  }

  public static String bcdToString(byte[] bcdValue) {
      return bcdToString(bcdValue, 0, bcdValue.length);
  }

  /**
   * Convert string to BCD array. <b>Beware:</b> there are no way to esnure
   * anouth space for the represented BCD number in the string. If a length
   * is needed it must correspons to the length of string used to create this
   * BCD value.
   *
   * @param name number to create a BCD representation of
   */

  public static byte[] stringToBCD(String name) {
      if(name == null)
          return null;
      // One byte per two digits, rounded up: "12345" gives 3 bytes.
      byte[] result = new byte[(name.length() + 1) / 2];
      // For an odd digit count, length*2 is one more than the digit count, so the leading-0
      // padding step applies. An even count fills the array exactly.
      stringToBCDPadLeading0(name, result, 0, result.length);
      return result;
  }

  /**
   * Convert BCD value to string.Remove trailing 'F' values
   */
  public static String bcdToStringStripTrailingF(byte[] bcdValue, int offset,
                                                 int length) {

      // strip trailing F's, down to none left for a field of F's only
      while(length > 0 && bcdValue[offset+length-1] == (byte) 0xFF)
          length--;

      // then convert to string
      return bcdToStringStrip1TrailingF(bcdValue, offset, length);
  }

  /**
   * Convert BCD value to string. Accept at most one trailing 'F' value, if
   * more trailing 'F's an Exception is thrown
   */
  private static String bcdToStringStrip1TrailingF(byte[] bcdValue,
                                                   int offset, int length) {
      // Two characters per byte, less one when the last low nibble is F. For example, 0x12 0x3F
      // gives "123".
      int stringLength = length * 2;
      if(length > 0 && (bcdValue[offset+length-1] & 0x0F) == 0x0F)
          stringLength --;
      char[] arr = new char[stringLength];
      int stringIndex = 0;
      for (int o = offset; o < offset+length; o++) {
          // Masking before the shift keeps the signed byte from sign-extending, so the high nibble
          // is always 0 to 15.
          byte nibHigh = (byte) ((bcdValue[o] & 0xF0) >> 4);
          byte nibLow = (byte) (bcdValue[o] & 0x0F);

          // check validity of BCD value
          if (nibHigh > 9)
              throw new IllegalArgumentException(
                  "Illegal BCD value in: " + ByteArray.toString(bcdValue, offset,
                  length));
          // The high nibble is never allowed to be F, not even in the last byte, so padding must
          // sit in a low nibble.
          arr[stringIndex++] = (char) ('0' + nibHigh);

          // valid BCD value
          if (nibLow <= 9)
              arr[stringIndex++] = (char) ('0' + nibLow);

          // check if only the last BCD value is 0xF
          else if (nibLow != 0x0F || o != offset +length-1)
              throw new IllegalArgumentException(
                  "Illegal BCD value in: " + ByteArray.toString(bcdValue, offset,
                  length));
      }
      return new String(arr);
  }

  /**
   * Given a numeric string, convert into BCD into given array
   * The convertion is, that the value represented by the string
   * is padded with leading '0' value and then traling 'F' value's
   * are added, if needed
   *
   * @param input initial string
   * @param result where the BCD value is stored
   * @param offset into <tt>result</tt> where the BCD value is stored
   * @param length number of bytes to hold the BCD value
   */
  public static void stringToBCDPadLeading0(String input, byte[] result, int offset,
                                 int length) {

      // Padding to exactly length*2 digits means the trailing-F step never pads. For example,
      // "123" with length 2 becomes "0123" and then 0x01 0x23. Longer input is passed on unchanged
      // and rejected there.
      if(input.length() < length * 2)
          input = StringHelper.justifyRight(input, length * 2, '0');
      stringToBCDPadTrailingF(input, result, offset, length);
  }

  /**
   * Given a numeric string, convert into BCD into given array
   *
   * @param input initial string
   * @param result where the BCD value is stored
   * @param offset into <tt>result</tt> where the BCD value is stored
   * @param length number of bytes to hold the BCD value
   */
  public static void stringToBCDPadTrailingF(String input, byte[] result, int offset,
                                 int length) {
      // Declared outside the loop because its final value, the input length, decides whether a
      // half byte remains.
      int i;

      // check length of input
      if (input.length() > 2 * length)
          throw new IllegalArgumentException("buffer two small to hold string");

      // process nipple by nipple
      int nibLow, nibHigh = 0;
      // At an even index the digit is only held in nibHigh. At an odd index the pair is written
      // and offset advances.
      for (i = 0; i < input.length(); i++) {
          char c = input.charAt(i);

          // legal char
          if (c >= '0' && c <= '9')
              nibLow = c - '0';

          // illegal char
          else
              throw new IllegalArgumentException(
                      "String contains non digits. String:" + input
              );

          // store a complete byte of two nipples
          if (i % 2 == 1) {
              result[offset++] = (byte) ((nibHigh << 4) | nibLow);
          }

          // shift a nipple
          nibHigh = nibLow;
      }

      // pad result with trailing 'F'
      if (i % 2 == 1) {
          // With an odd digit count the last digit goes in the high nibble and F in the low
          // nibble: "123" gives 0x12 0x3F.
          result[offset++] = (byte) ((nibHigh << 4) | 0xF);
      }

      // pad result with trailing bytes of 'F'
      int padSize = length - (input.length() + 1) / 2;
      // The rest of the field is filled with 0xFF. For example, "123" with length 4 gives 0x12
      // 0x3F 0xFF 0xFF, and an empty string gives all 0xFF.
      for (i = 0; i < padSize; i++)
          result[offset++] = (byte) 0xFF;
  }

    /**
     * Convert string to BCH array. The string should only consist of
     * characters in the range '0' - '?'. An odd length string is padded
     * with '?' (nipple 0xF).
     *
     * @param  name numeric representation of BCH value
     */
    public static byte[] stringToBCH(String name) {
        // return null in case of null pointer
        if(name == null)
            return null;

        // add padding of '?' character (nipple 0xF), if un-even number of nipples
        if(name.length()%2 != 0)
            name = name+'?';

        // allocate space for resulting BCH value
        byte[] result = new byte[name.length()/2];

        // process name character by character
        int idx = 0;
        // The new array starts at zero, so OR-ing each nibble into place is enough. Even indexes
        // fill the high nibble.
        for(int i = 0; i < name.length(); i++) {
            if(i%2 == 0)
                result[idx] |= (byte) (convertCharToNipple(name.charAt(i)) << 4);
            else {
                result[idx] |= (byte) convertCharToNipple(name.charAt(i));
                // Advance only after the low nibble is written.
                idx++;
            }
        }
        return result;
    }

    /**
     * Convert ASCII character in the range '0' - '?' to nipple (0 - 0xF)
     */
    private static int convertCharToNipple(char c) {
        // character in range '0' - '?'
        if((c & 0xF0) == '0')
            return (c & 0x0F);
        // character not in range '0' - '?'
        else {
            // Thrown whenever the mask test fails, which includes letters and other punctuation.
            throw new IllegalArgumentException("What to do with: '"+c+"'");
        }
    }


  /**
   * Store <tt>value</tt> at <tt>offset</tt> into <tt>result</tt> as a result
   * of a conversion where <tt>length</tt> bytes were allocated for the
   * <tt>value</tt>.
   */
  public static void intToBCD(int value, byte[] result, int offset,
                   int length) {

      // for each byte
      for (int i = length - 1; i >= 0; i--) {

          // pick least significant nipple and shift value
          int nib1 = value % 10;
          // Digits are taken least significant first and written from the last byte backwards. For
          // example, 1234 with length 3 gives 0x00 0x12 0x34.
          value /= 10;

          // pick next least significant nipple and shift value
          int nib2 = value % 10;
          value /= 10;

          // remaining value will be zero if there are enough bytes allocated
          // to hold the value converted to BCD format
          result[i+offset] = (byte) ((nib2 << 4) | nib1);
      }

      // Checked only after the loop, so on overflow the field already holds the low digits when
      // the exception is thrown.
      if (value != 0) {
          throw new IllegalArgumentException("value do not fit BCD byte array");
      }
  }

  /**
   * This method takes as input an unsigned int and converts it into a BCD
   * value. the BCD value is stored in <tt>result</tt> and remaining space in
   * <tt>result</tt> is initialized with <tt>padValue</tt>
   *
   * @param value unsigned integer to convert
   * @param result array where the BCD value is stored. the value is stored at
   * higher memory address
   * @param padValue value used to occupy remaining locations within
   * <tt>result</tt>
   */
  public static void intToBCD(int value, byte [] result, byte padValue) {

      /* Initialize <tt>result</tt> total padValue */
      Arrays.fill(result,padValue);

      /* Determine number of bytes necessary */
      int whereToStart = value;
      int numDigits = 0;
      // Counts decimal digits. Zero still counts as one digit because of the increment below.
      while (whereToStart >= 10) {
          whereToStart /= 10;
          numDigits++;
      }
      numDigits++;
      // Half the digit count, rounded up: 5 digits need 3 bytes.
      int bytesToUseForNumDigits = (numDigits % 2 == 1
              ? numDigits / 2 + 1
              : numDigits / 2);

      // The value is right-aligned and the leading bytes keep padValue. For example, 12345 in 4
      // bytes with pad 0xFF gives 0xFF 0x01 0x23 0x45; the odd digit gets a 0 nibble, not F.
      intToBCD(value, result, result.length - bytesToUseForNumDigits, bytesToUseForNumDigits);

  }

  /**
   * Convert from a BCD encoded value to int
   */
  public static int bcdToInt(byte[] input, int offset, int length) {
      int result = 0;
      // Each byte adds two decimal digits, high nibble first: 0x12 0x34 gives 1234. Nibbles are
      // used as they are, so an F nibble adds 15 at its position.
      for(int i = 0; i < length; i++) {
          byte b = input[offset+i];
          result *= 10;
          result += (b & 0xF0) >> 4;
          result *= 10;
          result += (b & 0x0F);
      }
      return result;
  }

}
