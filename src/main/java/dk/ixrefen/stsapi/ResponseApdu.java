/*
 * Wraps a response APDU byte array whose last two bytes are the status word, with an optional
 * short explanation that toString prints. An instance is built from raw card bytes, from a prefix
 * joined to another response, or from an ASCII error message. The fixed two-byte constants at the
 * end serve as shared error and OK results. getData returns every byte before the status word, and
 * getSw reads the final two bytes.
 */
package dk.ixrefen.stsapi;

import dk.ralvenex.util.ByteArray;
import dk.ralvenex.util.ByteArrayHelper;

public class ResponseApdu {
    private byte[] apdu;
    private String expl;

    public ResponseApdu(byte[] apdu) {
        // At least two bytes are required, so that getSw and getData, which both index at
        // length-2, never go below zero.
        if (apdu.length < 2) {
            throw new IllegalArgumentException("Response APDU have to be at least 2 bytes long");
        }
        this.apdu = apdu;
    }
 
    /**
     * Puts head in front of the tail's bytes, so the tail's status word stays last, and keeps the
     * tail's explanation. For example, an 8-byte head joined to a tail of 90 00 gives 10 bytes
     * with status 0x9000.
     */
    public ResponseApdu(byte[] head, ResponseApdu tail) {
        apdu = new byte[head.length + tail.apdu.length];
        System.arraycopy(head, 0, apdu, 0, head.length);
        System.arraycopy(tail.apdu, 0, apdu, head.length, tail.apdu.length);
        this.expl = tail.expl;
    }

    private ResponseApdu(int sw1, int sw2, String expl) {
        // A value above 0xff cannot fit in one status byte, so it is refused.
        if (sw1 > 0xff || sw2 > 0xff) {
            throw new IllegalArgumentException();
        } else {
            this.apdu = new byte[2];
            this.apdu[0] = (byte) sw1;
            this.apdu[1] = (byte) sw2;
            this.expl = expl;
        }
    }

    /**
     * The message bytes become the data, and the private 8E 80 constant supplies the trailing
     * status and the explanation. For example, a three-character message gives five bytes ending
     * in 8E 80, which toString later recognises.
     */
    public ResponseApdu(String nativeAsciiErrorMessage) {
        this(nativeAsciiErrorMessage.getBytes(), NATIVE_ASCII_ERROR_MESSAGE_GIVEN);
    }

    public byte[] getApdu() {
        return apdu;
    }

    public byte[] getData() {
      // The data length is the total length minus the two status bytes, so a bare status word
      // yields an empty array.
      byte[] data=new byte[apdu.length-2];
	  System.arraycopy(apdu,0,data,0,data.length);
	  return data;
    }
    
    public int getSw() {
        return ByteArrayHelper.byteArrayToShort(apdu, apdu.length - 2);
    }

    public String toString() {
        // A native error message is recognised by its status alone, and its data bytes are printed
        // as text in quotes. Any other response prints its explanation, if one was set, before the
        // hex bytes.
        if (this.getSw() == NATIVE_ASCII_ERROR_MESSAGE_GIVEN.getSw()) {
            String errMsg = new String(apdu, 0, apdu.length-2);
            return NATIVE_ASCII_ERROR_MESSAGE_GIVEN.expl + ": '"+errMsg+"'";
        } else {
            if (expl == null) {
                return ByteArray.toString(apdu);
            } else {
                return expl + " " + ByteArray.toString(apdu);
            }
        }

    }

    //Response Apdus for Pin Pad errors
    public static final ResponseApdu OK = new ResponseApdu(0x90, 0x00, "OK");
    /**
     * Reader and pin pad failures share SW1 0x8E and differ in SW2. These shared instances are
     * returned directly, for example by OfflinePinVerify.
     */
    public static final ResponseApdu SERIAL_PORT_NOT_RESPONDING = new ResponseApdu(0x8e, 0x00, "Serial port not resp");
    public static final ResponseApdu INVALID_OVERALL_COMMAND_LENGTH = new ResponseApdu(0x8e, 0x01, "Inv cmd lng");
    public static final ResponseApdu INVALID_TRANSMITTED_DATA_LENGTH = new ResponseApdu(0x8e, 0x02, "Inv trs data lng");
    public static final ResponseApdu INVALID_INSTRUCTION = new ResponseApdu(0x8e, 0x03, "Inv inst");
    public static final ResponseApdu INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER = new ResponseApdu(0x8e, 0x04, "Inst not supp");
    public static final ResponseApdu INVALID_PARAMETERS = new ResponseApdu(0x8e, 0x05, "Inv param");
    public static final ResponseApdu TRANSMITTED_DATA_LENGTH_DOES_NOT_MATCH_LC = new ResponseApdu(0x8e, 0x06, "data lng mismatch");
    public static final ResponseApdu INVALID_TRANSMITTED_DATA = new ResponseApdu(0x8e, 0x07, "inv trs data");
    public static final ResponseApdu LAST_TRANSMITTED_BYTE_IS_NOT_0 = new ResponseApdu(0x8e, 0x08, "last not 0");
    public static final ResponseApdu COMMAND_NOT_VALID_AT_THIS_POINT = new ResponseApdu(0x8e, 0x09, "cmd not valid now");
    public static final ResponseApdu TIMEOUT_HAS_EXPIRED = new ResponseApdu(0x8e, 0x0A, "timeout");
    public static final ResponseApdu COMMAND_WAS_CANCELLED = new ResponseApdu(0x8e, 0x0B, "cmd cancelled");
    public static final ResponseApdu BACKGROUND_READ_STATE_ERROR = new ResponseApdu(0x8e, 0x0C, "Wrong state of background read");
    public static final ResponseApdu NO_MAG_DATA_AVAILABLE = new ResponseApdu(0x8e, 0x0D, "No mag data");
    /**
     * Kept private because it only marks responses built from an error string, and its explanation
     * prefixes their text.
     */
    private static final ResponseApdu NATIVE_ASCII_ERROR_MESSAGE_GIVEN = new ResponseApdu(0x8e, 0x80, "nativ err msg");
    public static final ResponseApdu SERIAL_PORT_GENERAL_ERROR = new ResponseApdu(0x8e, 0x81, "serial port err");
    public static final ResponseApdu CARD_READER_COMMUNICATIONS_ERROR = new ResponseApdu(0x8e, 0x82, "cr comms err");
    public static final ResponseApdu CARD_READER_REJECTED_COMMAND = new ResponseApdu(0x8e, 0x83, "cr reject cmd");
    public static final ResponseApdu CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED = new ResponseApdu(0x8e, 0x84, "card not present");
    public static final ResponseApdu CARD_NOT_POWERED_UP = new ResponseApdu(0x8e, 0x85, "card not powered");
    public static final ResponseApdu CARD_INTERFACE_GENERAL_ERROR = new ResponseApdu(0x8e, 0x86, "card interf gen err");
    public static final ResponseApdu PIN_PAD_FAILURE_3DES_MISMATCH = new ResponseApdu(0x8e, 0x0e, "pp 3des mismatch");
    /**
     * Pin entry cancellation uses FF FF, outside the 8E group.
     */
    public static final ResponseApdu CANCELLED = new ResponseApdu(0xff, 0xff,"Pinentry Cancelled");

}
