/*
 * Defines the int command codes that name each ApplicationPacket exchanged with the pin pad or the
 * secure card reader. A caller such as OfflinePinVerify passes one code to the ApplicationPacket
 * constructor and then fills the numbered parameters that the command expects. The class holds
 * only constants and is never instantiated.
 */
package dk.ixrefen.stsapi;

public class PinPadCommand {
    /**
     * The private constructor keeps the class from being instantiated, so the codes are only read
     * as static fields.
     */
    private PinPadCommand() {
    } ;

    /**
     * OfflinePinVerify uses this to read the value named "KM" from the secure card reader. It
     * sends the name as parameter 1 and an empty byte array as parameter 2, and takes the result
     * from parameter 4 of the reply.
     */
    public static final int MPA_READ_COMMAND = 0x06;
    public static final int MPA_WRITE_COMMAND = 0x07;
    public static final int KEYTEST_COMMAND = 0x0a;
    public static final int GET_SUBVERSION_INFO=0x15;
    public static final int SWVERS_COMMAND = 0x16;
    public static final int READSMID_COMMAND = 0x17;
    public static final int KEYDET_COMMAND = 0x18;
    public static final int BEEP_COMMAND = 0x34;
    public static final int KBMASK_COMMAND = 0x35;
    public static final int KEYCLICK_COMMAND = 0x49;
    public static final int VER_LOCAL_COMMAND = 0x4f;
    public static final int SETDATE_COMMAND = 0x71;
    public static final int BEEPVOLUME_COMMAND = 0x73;
    public static final int SETLANGUAGE_COMMAND = 0x74;
    public static final int TAPA_COMMAND = 0x77;
    public static final int CLEANUP_COMMAND = 0x7a;
    public static final int SETDATETIME_COMMAND = 0x87;
    public static final int GETDATETIME_COMMAND = 0x88;
    public static final int STARTPIN_LOC_COMMAND = 0x8f;
    public static final int STOPPIN_LOC_COMMAND = 0x90;
    public static final int LOCALVER_COMMAND = 0x91;
    public static final int ENACARD_COMMAND = 0x3c;
    public static final int CARDDET_COMMAND = 0x3d;
    public static final int DISCARD_COMMAND = 0x3e;
    public static final int GET_TRACK_DATA_COMMAND = 0x72;
    public static final int SET_TRACK_SELECT_COMMAND = 0x89;
    public static final int GET_LOADER_VERSION = 0xca;
    public static final int START_APPLICATION_COMMAND = 0xcc;
    public static final int GET_LOADER_STAT_COMMAND = 0xcd;
    public static final int CONFIGURE_ICCI = 0xfa;
    public static final int POWER_ICCI = 0xfb;
    public static final int ATR_RECEIVED = 0xfc;
    public static final int CHIPCARD_INSERTED_COMMAND = 0xfd;
    public static final int SEND_APDU = 0xfe;
    public static final int RESPONSE_APDU_RECEIVED = 0xff;

    /**
     * Codes from here on are above 0xff, so they take more than one byte wherever they are
     * encoded.
     */
    public static final int DISPTEXT_COMMAND = 0x370;

    public static final int START_EXCHANGE_COMMAND = 0x404;
    public static final int RX_PP_CERT_COMMAND = 0x405;
    public static final int GENERATE_KEK_COMMAND = 0x406;
    public static final int RX_KEK_COMMAND = 0x407;
    public static final int GENERATE_PTK_COMMAND = 0x408;
    public static final int RX_PTK_COMMAND = 0x409;
    /**
     * Carries an enciphered APDU in parameter 1 to the secure card reader. The reply has a
     * two-byte status in parameter 1 and, on APRC_OK, the card's response APDU in parameter 2.
     */
    public static final int SEND_ENC_APDU = 0x41a;
    public static final int RESTART = 0x41b;

    public static final int START_INSTALLATION_EPP_COMMAND = 0x420;
    public static final int START_INSTALLATION_SCR_COMMAND = 0x421;
    public static final int VERIFY_INSTALLATION_COMMAND = 0x422;
    public static final int TECHNICIAN_CARD_INSERTED = 0x428;

    public static final int EMV_READ_LANGUAGE_SUPPORT = 0x710;
    public static final int EMV_INITIATE_PIN_ENTRY    = 0x720;
    public static final int EMV_RETRY_PIN_ENTRY       = 0x721;
    public static final int EMV_CONFIRM_AMOUNT        = 0x722;
    public static final int EMV_TERMINATE_PIN_ENTRY   = 0x723;
    public static final int EMV_ECHO_TEXT             = 0x724;
    /**
     * Parameters are KM, the APDU head and the APDU tail. The enciphered APDU comes back in
     * parameter 2.
     */
    public static final int EMV_GET_ENC_APDU          = 0x730;
    public static final int EMV_VERIFY_PLAIN_PIN      = 0x731;
    public static final int EMV_GET_ENC_PIN           = 0x732;
    /**
     * Takes six parameters: the card challenge, the public exponent, the modulus, KM, a head whose
     * Lc is the modulus length, and the tail.
     */
    public static final int ENC_GET_ENC_PIN           = 0x733;
}
