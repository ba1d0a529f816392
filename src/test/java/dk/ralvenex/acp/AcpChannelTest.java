/*
 * Tests AcpChannel framing, ACKs and retransmission, and ApplicationService request and response
 * matching, over a socat pty pair built fresh for each test. Packets that listeners receive are
 * collected in a LimitedQueue of 10, which the test polls with a timeout. Where one end has to be
 * checked byte by byte, the test opens that pty with plain file streams and writes hand-built
 * frames to it. The field channel is disposed in @After, so a test assigns to it the channel that
 * it wants cleaned up.
 */
package dk.ralvenex.acp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.ralvenex.util.BaseException;
import dk.ralvenex.util.ByteArray;
import dk.ralvenex.util.LimitedQueue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * AcpChannel and ApplicationService over a socat pty pair.
 */
public class AcpChannelTest {

    private SocatPair pair;
    private AcpChannel channel;
    /**
     * Filled by listener threads and drained by the test thread, which waits through remove with a
     * timeout.
     */
    private final LimitedQueue received = new LimitedQueue(10);

    @Before
    public void start() throws Exception {
        pair = new SocatPair();
    }

    @After
    public void stop() {
        if (channel != null) {
            channel.dispose();
        }
        pair.close();
    }

    private AcpChannel receivingChannel(String port) throws Exception {
        AcpChannel c = new AcpChannel(port, 9600, "test");
        // Each delivered packet's data goes into received, so a test can wait for it there.
        c.addListener(new IAcpChannelListener() {
            public void receivedApplicationPacket(byte[] data) {
                received.add(data);
            }
        });
        return c;
    }

    /**
     * SOH, counter (with the retransmission flag), length, data, then the CRC over all but SOH.
     */
    private static byte[] frame(int counter, byte[] data, boolean goodCrc) {
        // For frame(1, {0x11, 0x22}, true), the bytes are 01 01 00 02 11 22 and then the CRC
        // computed over the five bytes that start at index 1, which are counter, length and data.
        ByteArray f = new ByteArray(new byte[] {1, (byte) counter});
        f.appendShort(data.length);
        f.append(data);
        int crc = new CRC16().crc16(f.getByteArray(), 1, data.length + 3, 0);
        // Flipping bit 0 of the CRC makes a frame whose check fails.
        f.appendShort(goodCrc ? crc : crc ^ 1);
        return f.getByteArray();
    }

    /**
     * What arrives on a raw end within the given time.
     */
    private static byte[] readFor(FileInputStream in, long millis) throws Exception {
        // This helper always takes the full time, draining whatever is available every 10 ms, and
        // can return an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            while (in.available() > 0) {
                out.write(in.read());
            }
            Thread.sleep(10);
        }
        return out.toByteArray();
    }

    @Test
    public void testJ22PacketAckedAndDelivered() throws Exception {
        channel = receivingChannel(pair.b);
        AcpChannel sender = new AcpChannel(pair.a, 9600, "test");
        try {
            // send returns true only once the far channel has ACKed the frame, and the data
            // arrives unchanged.
            assertTrue(sender.send(new byte[] {0, 0x18, 0, 1, 0x35}));
            assertArrayEquals(new byte[] {0, 0x18, 0, 1, 0x35}, (byte[]) received.remove(2000));
        } finally {
            sender.dispose();
        }
        assertTrue(sender.isClosed());
    }

    @Test
    public void testNoAckRetransmitsThenSendFails() throws Exception {
        channel = new AcpChannel(pair.a, 9600, "test");
        FileInputStream raw = new FileInputStream(pair.b);
        try {
            byte[] data = new byte[] {0x11, 0x22};
            // Nothing ACKs on the raw end, so send returns false; within 200 ms the raw end sees
            // the first frame with counter 1, then three repeats with counter 0x81, which is the
            // same counter with 0x80 set.
            assertFalse(channel.send(data));
            byte[] first = frame(1, data, true);
            byte[] repeat = frame(0x81, data, true);
            ByteArray expected = new ByteArray(first);
            expected.append(repeat);
            expected.append(repeat);
            expected.append(repeat);
            assertEquals(expected.toString(), ByteArray.toString(readFor(raw, 200)));
        } finally {
            raw.close();
        }
    }

    @Test
    public void testBadCrcOversizeAndRepeatAreDropped() throws Exception {
        channel = receivingChannel(pair.b);
        // A size limit of 4 makes the five-byte frame below oversize.
        channel.doCheckForPackageSize(true, 4);
        FileInputStream in = new FileInputStream(pair.a);
        FileOutputStream out = new FileOutputStream(pair.a);
        try {
            out.write(frame(1, new byte[] {0x10, 0x11}, false));
            // Neither the bad-CRC frame nor the oversize frame gets an ACK, and neither is
            // delivered.
            assertEquals(0, readFor(in, 300).length);
            out.write(frame(2, new byte[] {0x10, 0x11, 0x12, 0x13, 0x14}, true));
            assertEquals(0, readFor(in, 300).length);
            assertNull(received.remove(10));

            out.write(frame(3, new byte[] {0x10, 0x11}, true));
            // A good frame is ACKed with the single byte 6 and delivered.
            assertArrayEquals(new byte[] {6}, readFor(in, 200));
            assertArrayEquals(new byte[] {0x10, 0x11}, (byte[]) received.remove(1000));
            // Counter 3 with 0x80 set is ACKed again but not delivered a second time; the same
            // counter without the flag counts as new data, so only {0x12, 0x13} arrives next.
            out.write(frame(0x83, new byte[] {0x10, 0x11}, true));
            assertArrayEquals(new byte[] {6}, readFor(in, 200));
            out.write(frame(0x03, new byte[] {0x12, 0x13}, true));
            assertArrayEquals(new byte[] {6}, readFor(in, 200));
            assertArrayEquals(new byte[] {0x12, 0x13}, (byte[]) received.remove(1000));
            assertNull(received.remove(10));
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The far end answers each command from a thread of its own: an unrelated response first, then
     * an event, then the response.
     */
    @Test
    public void testJ23ApplicationServiceExchange() throws Exception {
        final AcpChannel device = new AcpChannel(pair.b, 9600, "device");
        device.addListener(new IAcpChannelListener() {
            public void receivedApplicationPacket(byte[] data) {
                final ApplicationPacket cmd = new ApplicationPacket(data);
                // Replies go out from a new thread, so the listener returns at once to the channel
                // that called it.
                new Thread() {
                    public void run() {
                        try {
                            // This unmatched 0x99 response reaches the service first; because it
                            // does not match the awaited command, the service keeps waiting.
                            device.send(new ApplicationPacket(0x99).createResponse().getBytes());
                            ApplicationPacket event = new ApplicationPacket(0x18);
                            event.setParameterS(1, "E");
                            device.send(event.getBytes());
                            ApplicationPacket rsp = cmd.createResponse();
                            rsp.setParameterS(2, "v1");
                            device.send(rsp.getBytes());
                        } catch (Exception e) {
                            fail(e.toString());
                        }
                    }
                }.start();
            }
        });
        // The listener keeps only non-responses, so received ends up holding just the event.
        ApplicationService service = new ApplicationService(new AcpChannel(pair.a, 9600, "host"), new PinPadCommandMapper());
        service.addListener(new IApplicationServiceListener() {
            public void receivedApplicationPacket(ApplicationPacket p) {
                if (!p.isResponse()) {
                    received.add(p);
                }
            }
        });
        try {
            ApplicationPacket rsp = service.sendAndReceiveApplicationPacket(new ApplicationPacket(0x16));
            assertTrue(rsp.isResponse());
            assertEquals(0x16, rsp.getCommandNumber());
            assertEquals("v1", rsp.getParameterS(2));
            assertEquals("E", ((ApplicationPacket) received.remove(1000)).getParameterS(1));
        } finally {
            service.dispose();
            device.dispose();
        }
    }

    @Test
    public void testApplicationServiceNoAckAndTimeout() throws Exception {
        ApplicationService service = new ApplicationService(new AcpChannel(pair.a, 9600, "host"), new PinPadCommandMapper());
        try {
            try {
                // No channel is open on the far end, so nothing ACKs; this must fail with a plain
                // BaseException, and AcpTimeOutException is caught first to tell the two apart.
                service.sendAndReceiveApplicationPacket(new ApplicationPacket(0x16));
                fail();
            } catch (AcpTimeOutException e) {
                fail("no ACK is not a timeout");
            } catch (BaseException expected) {
            }
            // The silent channel ACKs but never answers, so the 200 ms wait runs out; it is stored
            // in the field so that @After disposes it.
            channel = new AcpChannel(pair.b, 9600, "silent");
            try {
                service.sendAndReceiveApplicationPacket(new ApplicationPacket(0x16), 200);
                fail();
            } catch (AcpTimeOutException expected) {
            }
        } finally {
            service.dispose();
        }
    }
}
