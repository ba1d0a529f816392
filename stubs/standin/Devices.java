// Stand-in for the two devices the driver talks to: the pin pad (EPP) and the secure card reader
// (SCR) with the chip card in its slot. No such device is here, so this plain program answers
// the ACP commands the driver sends, over the project's own AcpChannel, sends the events a person
// causes at the devices (keys, PIN, cards, swipes, the technician card) and prints what that
// person would see or hear. Key material is kept plain; the card's RSA step is real.
package standin;

import dk.ralvenex.acp.AcpChannel;
import dk.ralvenex.acp.ApplicationPacket;
import dk.ralvenex.acp.IAcpChannelListener;
import dk.ralvenex.util.BcdHelper;
import dk.ralvenex.util.ByteArray;
import dk.ralvenex.util.LimitedQueue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Devices {

    private static final int NO_CARD = 0x22;
    private static final int REJECTED = 0x2B;
    private static final byte[] ATR = new ByteArray("3B 65 00 00 9C 11 01 01 03").getByteArray();

    private final SecureRandom random = new SecureRandom();

    // The chip card
    public final String cardPin;
    public final byte[] cardModulus;
    public final int cardExponentCode = 0xFF;
    private final BigInteger modulus;
    private final BigInteger privateExponent;
    private int triesLeft = 3;
    private byte[] challenge;

    // The pin pad
    public byte[] pinpadKey;
    public volatile String display = "";
    private final HashMap registers = new HashMap();
    private boolean pinMode;
    private int keyMask;
    private final StringBuffer digits = new StringBuffer();

    // The card reader
    public byte[] readerKey;
    private final byte[] km = random(16);
    private boolean readerOn;
    private String[] tracks = new String[3];
    private boolean chipCardIn = true;
    private boolean powered;

    private final Device pinpad;
    private final Device reader;
    private final Vector seen = new Vector();

    public Devices(String pinpadPort, String readerPort, int baud) throws Exception {
        cardPin = String.valueOf(1000 + random.nextInt(9000));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4), random);
        java.security.KeyPair kp = kpg.generateKeyPair();
        modulus = ((RSAPublicKey) kp.getPublic()).getModulus();
        privateExponent = ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent();
        cardModulus = toLength(modulus.toByteArray(), 128);
        pinpadKey = random(24);
        readerKey = (byte[]) pinpadKey.clone();
        pinpad = new Device("pin pad", new AcpChannel(pinpadPort, baud, "standin")) {
            void answer(ApplicationPacket cmd, ApplicationPacket rsp, Vector events) throws Exception {
                answerPinpad(cmd, rsp);
            }
        };
        reader = new Device("card reader", new AcpChannel(readerPort, baud, "standin")) {
            void answer(ApplicationPacket cmd, ApplicationPacket rsp, Vector events) throws Exception {
                answerReader(cmd, rsp, events);
            }
        };
    }

    public void dispose() {
        pinpad.dispose();
        reader.dispose();
    }

    // =======================================================================
    // What a person does at the devices
    // =======================================================================

    /**
     * A key press: '0'..'9', or 'A'..'E' (E is Enter). In PIN mode the digits stay here.
     */
    public synchronized void key(char k) {
        if (pinMode && k >= '0' && k <= '9') {
            digits.append(k);
            pinpad.show("PIN: " + "********************".substring(0, digits.length()));
        } else if (pinMode || keyMask != 0) {
            if (pinMode && k != 'E') {
                pinMode = false;
            }
            ApplicationPacket keyDet = new ApplicationPacket(0x18);
            keyDet.setParameter(1, new byte[] {(byte) k});
            pinpad.send(keyDet);
        } else {
            pinpad.show("(keypad is off, key " + k + " ignored)");
        }
    }

    public void pin(String pin) {
        for (int i = 0; i < pin.length(); i++) {
            key(pin.charAt(i));
        }
        key('E');
    }

    public synchronized void insert() {
        chipCardIn = true;
        powered = false;
        reader.show("chip card inserted");
        reader.send(cardInserted(1));
    }

    public synchronized void remove() {
        chipCardIn = false;
        powered = false;
        reader.show("card removed");
        reader.send(cardInserted(0));
    }

    /**
     * A swipe of "T1;T2;T3": an empty field is an absent track, "!" an unreadable one.
     */
    public synchronized void swipe(String spec) {
        if (!readerOn) {
            reader.show("(magstripe reader is off, swipe ignored)");
            return;
        }
        String[] fields = (spec + ";;").split(";", -1);
        int mask = 0;
        for (int t = 1; t <= 3; t++) {
            tracks[t - 1] = fields[t - 1];
            if (fields[t - 1].equals("!")) {
                mask |= 1 << (t + 3);
            } else if (fields[t - 1].length() > 0) {
                mask |= 1 << (t - 1);
            }
        }
        readerOn = false;
        reader.show("card swiped");
        ApplicationPacket cardDet = new ApplicationPacket(0x3D);
        cardDet.setParameter1B(1, mask);
        reader.send(cardDet);
    }

    public synchronized void tech() {
        chipCardIn = false;
        reader.show("technician card inserted");
        ApplicationPacket tci = new ApplicationPacket(0x428);
        tci.setParameter(1, random(8));
        tci.setParameter(2, random(8));
        reader.send(tci);
    }

    // =======================================================================
    // What tests wait for
    // =======================================================================

    public void clearSeen() {
        synchronized (seen) {
            seen.clear();
        }
    }

    /**
     * Waits up to ten seconds until a command has been answered since clearSeen.
     */
    public boolean awaitSeen(int commandNumber) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (seen) {
            while (!seen.contains(new Integer(commandNumber))) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                seen.wait(left);
            }
            return true;
        }
    }

    // =======================================================================
    // The answers
    // =======================================================================

    private synchronized void answerPinpad(ApplicationPacket cmd, ApplicationPacket rsp) throws Exception {
        switch (cmd.getCommandNumber()) {
            case 0x06: // MPA_READ
                Integer value = (Integer) registers.get(cmd.getParameterS(1));
                rsp.setParameter(2, new byte[0]);
                rsp.setParameter(3, new byte[0]);
                rsp.setParameter1B(4, value == null ? 0 : value.intValue());
                break;
            case 0x07: // MPA_WRITE
                registers.put(cmd.getParameterS(1), new Integer(cmd.getParameter1B(5)));
                break;
            case 0x41B: // RESTART
                registers.clear();
                pinMode = false;
                keyMask = 0;
                pinpad.show("restarting");
                break;
            case 0x0A: // KEYTEST
                rsp.setParameter(2, checkValue(pinpadKey));
                break;
            case 0x16: // SWVERS
                rsp.setParameterS(2, "EPP-standin-1.0");
                break;
            case 0x15: // GET_SUBVERSION_INFO
                rsp.setParameterS(2, "EMV-standin-4.3");
                break;
            case 0x17: // READSMID
                rsp.setParameterS(2, "EPP0001");
                break;
            case 0x370: // DISPTEXT
                display = cmd.getParameterS(1);
                pinpad.show("display: " + display.replaceAll("\033(A..|.)", "").replace("\n", " / "));
                break;
            case 0x49: // KEYCLICK
                pinpad.show("beep " + cmd.getParameter1B(1) * 10 + " ms");
                break;
            case 0x34: // BEEP
                pinpad.show("beep " + cmd.getParameter1B(1) * 10 + " ms at " + cmd.getParameter2B(4) + " Hz");
                break;
            case 0x35: // KBMASK
                keyMask = cmd.getParameter2B(1);
                break;
            case 0x720: // EMV_INITIATE_PIN_ENTRY
                if (pinMode) {
                    rsp.setParameter2B(1, REJECTED);
                    break;
                }
                pinMode = true;
                digits.setLength(0);
                break;
            case 0x722: // EMV_CONFIRM_AMOUNT
                long amount = cmd.getParameter4B(1);
                pinpad.show("Amount " + amount / 100 + "." + (amount % 100 < 10 ? "0" : "") + amount % 100
                        + " (currency " + cmd.getParameter2B(2) + "), enter PIN");
                break;
            case 0x721: // EMV_RETRY_PIN_ENTRY
                pinMode = true;
                digits.setLength(0);
                pinpad.show("enter PIN again");
                break;
            case 0x723: // EMV_TERMINATE_PIN_ENTRY
                pinMode = false;
                digits.setLength(0);
                break;
            case 0x730: // EMV_GET_ENC_APDU
                rsp.setParameter(2, concat(cmd.getParameter(2), pinBlock(digits.toString()), cmd.getParameter(3)));
                break;
            case 0x733: // ENC_GET_ENC_PIN
                BigInteger n = new BigInteger(1, cmd.getParameter(3));
                int length = cmd.getParameter(3).length;
                byte[] block = concat(new byte[] {0x7F}, pinBlock(digits.toString()), cmd.getParameter(1));
                block = concat(block, random(length - block.length), new byte[0]);
                byte[] enc = new BigInteger(1, block).modPow(new BigInteger(1, cmd.getParameter(2)), n).toByteArray();
                rsp.setParameter(2, concat(cmd.getParameter(5), toLength(enc, length), cmd.getParameter(6)));
                break;
            case 0x420: // START_INSTALLATION_EPP
                rsp.setParameter(2, random(8));
                break;
            case 0x404: // START_EXCHANGE
                rsp.setParameterS(2, "EPP certificate");
                rsp.setParameter(3, random(16));
                break;
            case 0x406: // GENERATE_KEK
                rsp.setParameter(2, random(24));
                rsp.setParameter(3, random(16));
                break;
            case 0x408: // GENERATE_PTK
                pinpadKey = random(24);
                rsp.setParameter(2, pinpadKey);
                break;
            default:
                break;
        }
    }

    private synchronized void answerReader(ApplicationPacket cmd, ApplicationPacket rsp, Vector events) {
        switch (cmd.getCommandNumber()) {
            case 0x3C: // ENACARD
                readerOn = true;
                break;
            case 0x3E: // DISCARD
                readerOn = false;
                break;
            case 0x72: // GET_TRACK_DATA
                rsp.setParameterS(2, tracks[cmd.getParameter1B(1) - 1]);
                break;
            case 0x0A: // KEYTEST
                rsp.setParameter(2, checkValue(readerKey));
                break;
            case 0x16: // SWVERS
                rsp.setParameterS(2, "SCR-standin-1.0");
                break;
            case 0x17: // READSMID
                rsp.setParameterS(2, "SCR0001");
                break;
            case 0x06: // MPA_READ "KM"
                rsp.setParameter(2, new byte[0]);
                rsp.setParameter(3, new byte[0]);
                rsp.setParameter(4, km);
                break;
            case 0xFB: // POWER_ICC
                int operation = cmd.getParameter1B(2);
                if (!chipCardIn) {
                    rsp.setParameter2B(1, operation == 1 ? REJECTED : NO_CARD);
                } else if (operation == 0 || operation == 2) {
                    powered = true;
                    ApplicationPacket atr = new ApplicationPacket(0xFC);
                    atr.setParameter1B(1, 1);
                    atr.setParameter(2, ATR);
                    events.add(atr);
                } else if (operation == 1) {
                    powered = false;
                }
                break;
            case 0xFE: // SEND_APDU
                if (!powered) {
                    rsp.setParameter2B(1, REJECTED);
                    break;
                }
                ApplicationPacket answer = new ApplicationPacket(0xFF);
                answer.setParameter1B(1, 1);
                answer.setParameter(2, card(cmd.getParameter(2)));
                answer.setParameter2B(3, 0);
                events.add(answer);
                break;
            case 0x41A: // SEND_ENC_APDU
                if (!chipCardIn) {
                    rsp.setParameter2B(1, NO_CARD);
                    break;
                }
                rsp.setParameter(2, card(cmd.getParameter(1)));
                break;
            case 0x421: // START_INSTALLATION_SCR
                rsp.setParameter(2, random(8));
                break;
            case 0x405: // RX_PP_CERT
                rsp.setParameterS(2, "SCR certificate");
                rsp.setParameter(3, random(16));
                break;
            case 0x409: // RX_PTK
                readerKey = cmd.getParameter(1);
                break;
            default:
                break;
        }
    }

    /**
     * The chip card: GET CHALLENGE and VERIFY, plain (P2 80) or RSA enciphered (P2 88).
     */
    private byte[] card(byte[] apdu) {
        if (apdu[1] == (byte) 0x84) {
            challenge = random(8);
            return concat(challenge, new byte[] {(byte) 0x90, 0}, new byte[0]);
        }
        if (apdu[1] != 0x20) {
            return new byte[] {0x6D, 0};
        }
        if (triesLeft == 0) {
            return new byte[] {0x69, (byte) 0x83};
        }
        byte[] data = new byte[apdu[4] & 0xff];
        System.arraycopy(apdu, 5, data, 0, data.length);
        byte[] expected = pinBlock(cardPin);
        boolean ok;
        if (apdu[3] == (byte) 0x88) {
            byte[] plain = toLength(new BigInteger(1, data).modPow(privateExponent, modulus).toByteArray(), data.length);
            ok = plain[0] == 0x7F && challenge != null
                    && Arrays.equals(Arrays.copyOfRange(plain, 1, 9), expected)
                    && Arrays.equals(Arrays.copyOfRange(plain, 9, 17), challenge);
        } else {
            ok = Arrays.equals(data, expected);
        }
        if (ok) {
            triesLeft = 3;
            return new byte[] {(byte) 0x90, 0};
        }
        triesLeft--;
        return new byte[] {0x63, (byte) (0xC0 | triesLeft)};
    }

    // =======================================================================
    // Helpers
    // =======================================================================

    /**
     * ISO 9564 format 2: 0x2N, the digits in BCD, F padding, 8 bytes.
     */
    private static byte[] pinBlock(String pin) {
        byte[] block = new byte[8];
        block[0] = (byte) (0x20 | pin.length());
        BcdHelper.stringToBCDPadTrailingF(pin, block, 1, 7);
        return block;
    }

    /**
     * The key check value: the first 3 bytes of eight zero bytes enciphered under the key.
     */
    private static byte[] checkValue(byte[] key) {
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return Arrays.copyOf(des.doFinal(new byte[8]), 3);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ApplicationPacket cardInserted(int inserted) {
        ApplicationPacket ap = new ApplicationPacket(0xFD);
        ap.setParameter1B(1, 1);
        ap.setParameter1B(2, inserted);
        return ap;
    }

    private byte[] random(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        ByteArray all = new ByteArray(a);
        all.append(b);
        all.append(c);
        return all.getByteArray();
    }

    /**
     * A big-endian number cut or padded with zeros on the left to the given length.
     */
    private static byte[] toLength(byte[] number, int length) {
        byte[] b = new byte[length];
        int n = Math.min(number.length, length);
        System.arraycopy(number, number.length - n, b, length - n, n);
        return b;
    }

    /**
     * One device on its channel. Commands are answered on a thread of its own, never on the
     * channel's receive thread, as AcpChannel.send waits for an ACK that only that thread reads.
     */
    private abstract class Device implements IAcpChannelListener {
        private final String name;
        private final AcpChannel channel;
        private final LimitedQueue commands = new LimitedQueue(100);
        private final Thread worker;

        Device(String name, AcpChannel channel) {
            this.name = name;
            this.channel = channel;
            channel.addListener(this);
            worker = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            ApplicationPacket cmd = (ApplicationPacket) commands.remove();
                            if (cmd != null) {
                                handle(cmd);
                            }
                        }
                    } catch (InterruptedException e) {
                        // disposed
                    }
                }
            };
            worker.setDaemon(true);
            worker.start();
        }

        abstract void answer(ApplicationPacket cmd, ApplicationPacket rsp, Vector events) throws Exception;

        public void receivedApplicationPacket(byte[] channelPacket) {
            ApplicationPacket ap = new ApplicationPacket(channelPacket);
            if (!ap.isResponse()) {
                commands.add(ap);
            }
        }

        private void handle(ApplicationPacket cmd) {
            ApplicationPacket rsp = cmd.createResponse();
            Vector events = new Vector();
            try {
                answer(cmd, rsp, events);
            } catch (Exception e) {
                show("cannot answer " + cmd + ": " + e);
                rsp.setParameter2B(1, REJECTED);
            }
            send(rsp);
            for (int i = 0; i < events.size(); i++) {
                send((ApplicationPacket) events.get(i));
            }
            synchronized (seen) {
                seen.add(new Integer(cmd.getCommandNumber()));
                seen.notifyAll();
            }
        }

        void send(ApplicationPacket ap) {
            try {
                if (!channel.send(ap.getBytes())) {
                    show("(no ACK from the driver)");
                }
            } catch (Exception e) {
                show("(send failed: " + e + ")");
            }
        }

        void show(String text) {
            System.out.println("[" + name + "] " + text);
        }

        void dispose() {
            worker.interrupt();
            channel.dispose();
        }
    }

    /**
     * Runs the stand-in on the far ends of the two lines and reads one action a line:
     * key X, pin 1234, insert, remove, swipe T1;T2;T3, tech.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Devices PINPAD_PORT READER_PORT [BAUD]");
            System.exit(2);
        }
        Devices d = new Devices(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 9600);
        System.out.println("Pin pad and card reader ready. Chip card in the slot, PIN " + d.cardPin);
        System.out.println("Card key for FF 08 00 02: exponent code " + Integer.toHexString(d.cardExponentCode).toUpperCase()
                + ", modulus (" + d.cardModulus.length + " bytes)");
        System.out.println(new ByteArray(d.cardModulus).toCompactHexString().toUpperCase());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            if (words[0].equals("key") && arg.length() == 1) {
                d.key(Character.toUpperCase(arg.charAt(0)));
            } else if (words[0].equals("pin")) {
                d.pin(arg);
            } else if (words[0].equals("insert")) {
                d.insert();
            } else if (words[0].equals("remove")) {
                d.remove();
            } else if (words[0].equals("swipe")) {
                d.swipe(arg);
            } else if (words[0].equals("tech")) {
                d.tech();
            } else if (words[0].length() > 0) {
                System.out.println("? key X | pin 1234 | insert | remove | swipe T1;T2;T3 | tech");
            }
        }
        d.dispose();
    }
}
