/*
 * Exercises the STSSerialProtocolLayer driver end to end: each test opens a new driver on the "a"
 * ends of two socat pty pairs, one for the pin pad and one for the reader, while one Devices
 * object shared by the whole class answers on the "b" ends. Command APDUs are written as spaced
 * hex strings, sent through protocolLayer, and the answers are compared as compact upper-case hex
 * that includes the two trailing status bytes. A command that blocks on a user action runs on a
 * thread of its own, and the test polls the driver's waitPoint until the driver waits for the
 * matching event before it presses a key, swipes or inserts a card. Because the devices outlive
 * each test, several tests put a changed key or card state back, either at their end or in a
 * finally block.
 */
package dk.ixrefen.stsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.ralvenex.acp.SocatPair;
import dk.ralvenex.util.ByteArray;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Devices;
import sts.common.Versioned;
import sts.drivers.cardholder.STSSerialProtocolLayerIF;

/**
 * The driver as its host opens it, on socat pty pairs with the device stand-in on the far ends.
 */
public class STSSerialProtocolLayerTest {

    /**
     * Static, so the pty pairs and devices are built once per class; only the driver is opened
     * again for each test.
     */
    private static SocatPair pinpadLine;
    private static SocatPair readerLine;
    private static Devices devices;
    private STSSerialProtocolLayer spl;

    /**
     * The pairs must exist first because Devices takes their "b" ends; 9600 is also the rate later
     * passed to open for both lines.
     */
    @BeforeClass
    public static void startDevices() throws Exception {
        pinpadLine = new SocatPair();
        readerLine = new SocatPair();
        devices = new Devices(pinpadLine.b, readerLine.b, 9600);
    }

    /**
     * The devices are disposed before the pairs they are attached to are closed.
     */
    @AfterClass
    public static void stopDevices() {
        devices.dispose();
        pinpadLine.close();
        readerLine.close();
    }

    @Before
    public void open() throws Exception {
        spl = new STSSerialProtocolLayer();
        spl.open(pinpadLine.a, readerLine.a, 9600, 9600);
    }

    @After
    public void close() {
        spl.close();
    }

    /**
     * ByteArray turns the hex text into bytes, and the driver gets 5000 as its timeout argument;
     * the raw answer, status bytes included, comes back.
     */
    private byte[] call(String apdu) {
        return spl.protocolLayer(new ByteArray(apdu).getByteArray(), 5000);
    }

    /**
     * Upper-casing lets the expected strings be written in capitals.
     */
    private static String hex(byte[] b) {
        return new ByteArray(b).toCompactHexString().toUpperCase();
    }

    /**
     * Spaces are stripped only from the expected text, and the APDU is the failure message, so a
     * failing assertAnswer("9000", "FF 00 00 00 00") names the command that failed.
     */
    private void assertAnswer(String expected, String apdu) {
        assertEquals(apdu, expected.replace(" ", ""), hex(call(apdu)));
    }

    /**
     * The call runs on a new thread, which leaves the test thread free to act on the devices while
     * the driver blocks.
     */
    private FutureTask async(final String apdu) {
        FutureTask task = new FutureTask(() -> call(apdu));
        new Thread(task).start();
        return task;
    }

    /**
     * task.get has no timeout of its own, so it blocks until the driver's call returns.
     */
    private String result(FutureTask task) throws Exception {
        return hex((byte[]) task.get());
    }

    /**
     * Waits until the driver waits for the given event, so that a key, card or swipe made now
     * reaches it.
     */
    private void awaitDriverWaitingFor(int event) throws Exception {
        // Up to 1000 polls 10 ms apart, about 10 s, each reading commandNumberWeWaitFor inside
        // waitPoint's monitor.
        for (int i = 0; i < 1000; i++) {
            synchronized (spl.waitPoint) {
                if (spl.commandNumberWeWaitFor == event) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("driver never waited for " + event);
    }

    /**
     * A chip card inserted and powered up (its ATR comes after the insertion on the same event
     * queue), the reader reset and the transaction data set.
     */
    /**
     * Starts a PIN command and types the PIN at the pin pad once the driver waits for Enter.
     */
    private String enterPin(String apdu, String pin) throws Exception {
        // The command is started first, because a key typed before the driver waits for 0x18 would
        // not reach that wait.
        FutureTask verify = async(apdu);
        awaitDriverWaitingFor(0x18);
        devices.pin(pin);
        return result(verify);
    }

    /**
     * The card is inserted before the first command so that power-up has a card to return an ATR
     * from.
     */
    private void startTransaction() {
        devices.insert();
        // Expects the nine-byte ATR the devices report, followed by 9000.
        assertAnswer("3B6500009C11010103" + "9000", "FF 02 01 00 00");
        assertAnswer("9000", "FF 00 00 00 00");
        // The later PIN commands run with an amount of 1234, currency 208, type 0 and a try
        // counter of 3.
        spl.setAmount(1234);
        spl.setCurrencyCode(208);
        spl.setTransactionType(0);
        spl.setPinTryCounter(true, 3);
    }

    private String encipheredPinCommand(int exponentCode) {
        // The exponent code is printed as two hex digits, so code 5 becomes "05", and the card's
        // modulus from the devices follows it before the closing 00.
        return "FF 08 00 02 83 65 6E " + String.format("%02X", exponentCode) + hex(devices.cardModulus) + " 00";
    }

    @Test
    public void testJ1OpenAndClose() throws Exception {
        STSSerialProtocolLayerIF unopened = new STSSerialProtocolLayer();
        // Only the first 8 bytes are read as text, which is exactly the length of "Not open"; the
        // status bytes after them are left out.
        assertEquals("Not open", new String(unopened.protocolLayer(new ByteArray("FF00000000").getByteArray(), 1000), 0, 8));
        assertEquals("Ixrefen STSSerialProtocolLayer $Revision: 1.13 $", unopened.getVersion());
        Versioned version = new STSIxrefenVersion();
        assertEquals("Ixrefen 1.0 09/01/2006", version.getVersion());

        assertAnswer("9000", "FF 00 00 00 00");
        // After close, the same instance answers like an unopened one: the text followed by 8E80.
        spl.close();
        assertAnswer(hex("Not open".getBytes()) + "8E80", "FF 00 00 00 00");
    }

    @Test
    public void testJ2ResetReader() {
        assertAnswer("9000", "FF 00 00 00 00");
        byte[] readerKey = devices.readerKey;
        // With a different reader key the reset answers 8E0E; the original key goes back in
        // finally so that the later tests see the shared reader unchanged.
        devices.readerKey = new ByteArray("0123456789ABCDEF FEDCBA9876543210 0123456789ABCDEF").getByteArray();
        try {
            assertAnswer("8E0E", "FF 00 00 00 00");
        } finally {
            devices.readerKey = readerKey;
        }
    }

    @Test
    public void testJ3ReadVersions() {
        assertAnswer(hex("EPP-standin-1.0 SCR-standin-1.0".getBytes()) + "9000", "FF 00 01 00 00");
        assertAnswer(hex("EMV-standin-4.3".getBytes()) + "9000", "FF 00 01 01 00");
    }

    @Test
    public void testJ4ReadCapabilities() {
        // Only the start and the end of the capabilities are checked.
        String caps = hex(call("FF 00 02 00 00"));
        // keypad characters: 0-9 * # CR ESC and 0xC1 as one byte, then two zero bytes
        assertTrue(caps, caps.startsWith("01670000000109031004000030313233343536373839" + "2A230D1BC10000"));
        assertTrue(caps, caps.endsWith(hex("EPP0001-SCR0001".getBytes()) + "009000"));
    }

    @Test
    public void testJ5CardPresent() {
        // A present card answers FF then 9000 and an absent one 00 then 9000; the test ends with
        // the card inserted for the tests that follow.
        devices.insert();
        assertAnswer("FF9000", "FF 01 00 00 00");
        devices.remove();
        assertAnswer("009000", "FF 01 00 00 00");
        devices.insert();
    }

    @Test
    public void testJ6PowerUpWarmResetPowerDown() throws Exception {
        // Power-up and warm reset both return the ATR; by the time the power commands are done,
        // awaitAtr finds no further ATR and throws with TIMEOUT_HAS_EXPIRED.
        devices.insert();
        String atr = "3B6500009C11010103";
        assertAnswer(atr + "9000", "FF 02 01 00 00");
        assertAnswer(atr + "9000", "FF 02 02 00 00");
        assertAnswer("9000", "FF 02 00 00 00");
        // no ATR event within 5 s after a power up
        try {
            spl.awaitAtr();
            fail();
        } catch (ProtocolLayerException expected) {
            assertEquals(ResponseApdu.TIMEOUT_HAS_EXPIRED, expected.getResponseApdu());
        }
    }

    @Test
    public void testPowerCommandsWithoutCard() {
        devices.remove();
        try {
            // With no card, both ATR-producing commands give 8E83, and the card is inserted again
            // in finally.
            assertAnswer("8E83", "FF 02 01 00 00");
            assertAnswer("8E83", "FF 02 02 00 00");
            // the reader's 0x2B for a card that is not there counts as powered down
            assertAnswer("9000", "FF 02 00 00 00");
        } finally {
            devices.insert();
        }
    }

    @Test
    public void testJ7ApduToChipCard() {
        devices.insert();
        // Before power-up a card APDU gets 8E83; after it the answer is 20 hex characters, which
        // is 10 bytes: 8 bytes of data and then 9000.
        assertAnswer("8E83", "00 84 00 00 00");
        call("FF 02 01 00 00");
        String challenge = hex(call("00 84 00 00 00"));
        assertEquals(challenge, 20, challenge.length());
        assertTrue(challenge, challenge.endsWith("9000"));
    }

    @Test
    public void testJ8SyncMagstripeRead() throws Exception {
        // The read is started on its own thread and the swipe is made only once the driver waits
        // for 0x3D.
        FutureTask read = async("FF 03 02 00 05 13 88 02 01 03 00");
        awaitDriverWaitingFor(0x3D);
        devices.swipe("T1;;!");
        // in the order asked: track 2 absent, track 1 read, track 3 unreadable
        assertEquals("020000" + "0000025431" + "010000" + "9000", result(read));
    }

    @Test
    public void testSyncMagstripeReadErrors() {
        // The first sync read gives 8E0A; once a background read has started, the same APDU gives
        // 8E0C, so the error depends on the driver's state as well as on the APDU.
        assertAnswer("8E0A", "FF 03 02 00 03 00 64 00 00");
        assertAnswer("8E05", "FF 03 02 00 04 00 64 01 01 00");
        assertAnswer("8E02", "FF 03 02 00 02 00 64 00");
        assertAnswer("9000", "FF 03 02 01 00");
        assertAnswer("8E0C", "FF 03 02 00 03 00 64 00 00");
    }

    @Test
    public void testJ9BackgroundMagstripeRead() throws Exception {
        // Fetching before any swipe gives 8E0D; the loop then waits up to 5 s for lastCardDetected
        // so that the second fetch sees the swipe.
        assertAnswer("9000", "FF 03 02 01 00");
        assertAnswer("8E0D", "FF 03 02 02 00");
        devices.swipe("A;;B");
        for (int i = 0; i < 500 && !detected(); i++) {
            Thread.sleep(10);
        }
        assertAnswer("00000141" + "020000" + "00000142" + "9000", "FF 03 02 02 00");
        assertAnswer("9000", "FF 03 02 03 00");
    }

    private boolean detected() {
        // Read inside waitPoint's monitor, as in awaitDriverWaitingFor.
        synchronized (spl.waitPoint) {
            return spl.lastCardDetected != null;
        }
    }

    @Test
    public void testBackgroundReadStateErrors() {
        // Without a background read, both fetch and stop give 8E0C; start then stop succeeds, and
        // a second stop gives 8E0C again.
        assertAnswer("8E0C", "FF 03 02 02 00");
        assertAnswer("8E0C", "FF 03 02 03 00");
        assertAnswer("9000", "FF 03 02 01 00");
        assertAnswer("9000", "FF 03 02 03 00");
        assertAnswer("8E0C", "FF 03 02 03 00");
    }

    @Test
    public void testChipCardInsertedDuringBackgroundReadEnablesMagReader() throws Exception {
        assertAnswer("9000", "FF 03 02 01 00");
        // clearSeen runs before the insertion, so awaitSeen reports only what is sent after it,
        // here 0x3C.
        devices.clearSeen();
        devices.insert();
        assertTrue(devices.awaitSeen(0x3C));
        assertAnswer("9000", "FF 03 02 03 00");
    }

    @Test
    public void testJ10DisplayMode() {
        // Each accepted mode leaves its escape sequence on the device display; mode 05 and a
        // nonzero P1 are both refused with 8E04.
        assertAnswer("9000", "FF 04 00 02 00");
        assertEquals("\033Q", devices.display);
        assertAnswer("9000", "FF 04 00 03 00");
        assertEquals("\033P", devices.display);
        assertAnswer("9000", "FF 04 00 04 00");
        assertEquals("\033B\033P", devices.display);
        assertAnswer("8E04", "FF 04 00 05 00");
        assertAnswer("8E04", "FF 04 01 02 00");
    }

    @Test
    public void testJ11DisplayText() {
        // With 00 00 before the text only the text reaches the display; with 03 01 before it, the
        // display gets an escape prefix in front of the text.
        assertAnswer("9000", "FF 05 00 00 07 00 00 48 65 6C 6C 6F 00");
        assertEquals("Hello", devices.display);
        assertAnswer("9000", "FF 05 00 00 04 03 01 48 69 00");
        assertEquals("\033A20Hi", devices.display);
    }

    @Test
    public void testJ12KeypadBeep() {
        // Four data bytes are accepted, while Lc 03 gives 8E02.
        assertAnswer("9000", "FF 08 00 00 04 0B B8 03 E8 00");
        assertAnswer("8E02", "FF 08 00 00 03 0B B8 03 00");
    }

    @Test
    public void testJ13PlainPinVerification() throws Exception {
        startTransaction();
        assertEquals("9000", enterPin("FF 08 00 01 02 65 6E 00", devices.cardPin));
    }

    @Test
    public void testWrongPinRetriedThenDisplayEndsPinEntry() throws Exception {
        startTransaction();
        // The wrong PIN is picked so that it always differs from cardPin; the wrong try answers
        // 63C2.
        String wrong = devices.cardPin.equals("1111") ? "2222" : "1111";
        assertEquals("63C2", enterPin("FF 08 00 01 02 65 6E 00", wrong));
        devices.clearSeen();
        assertEquals("9000", enterPin("FF 08 00 01 02 65 6E 00", devices.cardPin));
        // 0x721 is expected after the successful entry and 0x723 only after the display command,
        // with clearSeen running before both.
        assertTrue(devices.awaitSeen(0x721));
        assertAnswer("9000", "FF 04 00 02 00");
        assertTrue(devices.awaitSeen(0x723));
    }

    @Test
    public void testPinEntryCancelledAndRejected() throws Exception {
        startTransaction();
        FutureTask verify = async("FF 08 00 01 02 65 6E 00");
        awaitDriverWaitingFor(0x18);
        // Key 'C' ends the wait with FFFF; afterwards a one-byte PIN command gives 8E02, and after
        // a reset the full verify gives 8E09.
        devices.key('C');
        assertEquals("FFFF", result(verify));
        assertAnswer("8E02", "FF 08 00 01 01 65 00");
        assertAnswer("9000", "FF 00 00 00 00");
        assertAnswer("8E09", "FF 08 00 01 02 65 6E 00");
    }

    @Test
    public void testAmountLimits() {
        // Integer.MAX_VALUE is accepted, and cashback 5 leaves getAmount unchanged; MAX_VALUE + 1
        // passed as a long, and -1, both throw IllegalArgumentException.
        spl.setAmount(Integer.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE, spl.getTransactionData().getAmount());
        spl.setCashbackAmount(5);
        assertEquals(Integer.MAX_VALUE, spl.getTransactionData().getAmount());
        try {
            spl.setAmount(Integer.MAX_VALUE + 1L);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            spl.setAmount(-1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testJ14EncipheredPinVerification() throws Exception {
        startTransaction();
        // The exponent code is taken from the devices so that it matches the card's key.
        assertEquals("9000", enterPin(encipheredPinCommand(devices.cardExponentCode), devices.cardPin));
    }

    @Test
    public void testEncipheredPinDataErrors() {
        // An exponent code of 0x05 gives 8E07, and a three-byte body gives 8E02.
        assertAnswer("8E07", encipheredPinCommand(0x05));
        assertAnswer("8E02", "FF 08 00 02 03 65 6E FF 00");
    }

    @Test
    public void testJ15ReadKeypad() throws Exception {
        FutureTask read = async("FF 09 00 00 00");
        awaitDriverWaitingFor(0x18);
        // Key 'D' is read as C1 and key '7' as "?", each followed by 9000; a read with data after
        // it gives 8E0A.
        devices.key('D');
        assertEquals("C19000", result(read));
        read = async("FF 09 00 00 00");
        awaitDriverWaitingFor(0x18);
        devices.key('7');
        assertEquals(hex("?".getBytes()) + "9000", result(read));
        assertAnswer("8E0A", "FF 09 00 00 02 00 64 00");
    }

    @Test
    public void testJ16StatusBeep() {
        // Both the empty form and the four-byte form are accepted; two data bytes give 8E02.
        assertAnswer("9000", "FF 0A 00 00 00");
        assertAnswer("9000", "FF 0A 00 00 04 00 05 00 00 00");
        assertAnswer("8E02", "FF 0A 00 00 02 00 05 00");
    }

    @Test
    public void testJ17Interrupt() throws Exception {
        FutureTask read = async("FF 09 00 00 00");
        awaitDriverWaitingFor(0x18);
        // The interrupt ends a pending keypad read and, later, a pending PIN entry, each with
        // 8E0B.
        spl.interruptTransportLayer();
        assertEquals("8E0B", result(read));

        startTransaction();
        FutureTask verify = async("FF 08 00 01 02 65 6E 00");
        awaitDriverWaitingFor(0x18);
        spl.interruptTransportLayer();
        assertEquals("8E0B", result(verify));
    }

    @Test
    public void testJ18PowerOnDetection() {
        // The open in @Before already counts as the first sync; resetSynced clears it, and the
        // next reset command sets it again.
        assertTrue(spl.hasSyncedForFirstTime());
        spl.resetSynced();
        assertFalse(spl.hasSyncedForFirstTime());
        assertAnswer("9000", "FF 00 00 00 00");
        assertTrue(spl.hasSyncedForFirstTime());
    }

    @Test
    public void testJ19DebugLog() throws Exception {
        File log = Files.createTempFile("driver", ".log").toFile();
        FileOutputStream out = new FileOutputStream(log);
        spl.setDebugOutputStream(out);
        try {
            call("FF 07 00 00 00");
            // With debug off, nothing is written to the file even though the stream is set.
            assertEquals(0, log.length());
            spl.setDebugOn(true);
            call("FF 07 00 00 00");
            spl.setDebugOn(false);
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text, text.contains("protocol Layer called with cmd:APDU_Buffer = {5 Hex:ff 07 00 00 00}"));
        } finally {
            // Debug and the stream are reset before the file is closed, so the driver does not
            // keep writing to a closed stream.
            spl.setDebugOn(false);
            spl.setDebugOutputStream(null);
            out.close();
        }
    }

    @Test
    public void testJ20SecureInstallation() throws Exception {
        // tech starts the installation with a reader key set here, and the driver then waits for
        // 0xFD while the display shows that activation is done.
        devices.readerKey = new ByteArray("0123456789ABCDEF FEDCBA9876543210 0123456789ABCDEF").getByteArray();
        devices.tech();
        awaitDriverWaitingFor(0xFD);
        assertTrue(devices.display, devices.display.contains("Activation\n      done"));
        // a second waiter is turned away and leaves the installation's wait as it was
        assertAnswer(hex("java.lang.IllegalThreadStateException".getBytes()) + "8E80", "FF 09 00 00 02 00 64 00");
        // Removing the card lets the installation finish; the loop waits up to 5 s for the reboot
        // text, after which the pin pad holds the reader's key.
        devices.remove();
        for (int i = 0; i < 500 && !devices.display.contains("Reboot/restart"); i++) {
            Thread.sleep(10);
        }
        assertTrue(devices.display, devices.display.contains("Reboot/restart"));
        assertArrayEquals(devices.pinpadKey, devices.readerKey);
        assertAnswer("9000", "FF 00 00 00 00");
        devices.insert();
    }

    @Test
    public void testJ21BadCommands() {
        // Malformed APDUs come back as a text followed by 8E80, unsupported P1/P2 values as 8E04,
        // and FF 07 as 8E03.
        assertAnswer("8E03", "FF 07 00 00 00");
        assertAnswer(hex("Le has to be 00".getBytes()) + "8E80", "FF 00 00 00 01");
        assertAnswer(hex("Lc do not match APDU length".getBytes()) + "8E80", "FF 05 00 00 05 00 00 41 00");
        assertAnswer(hex("Command apdu too short".getBytes()) + "8E80", "FF 00 00");
        assertAnswer("8E04", "FF 00 03 00 00");
        assertAnswer("8E04", "FF 01 01 00 00");
        assertAnswer("8E04", "FF 03 01 00 00");
    }
}
