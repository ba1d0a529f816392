/*
 * Checks the util library through JUnit assertions: byte arrays, BCD and BCH coding, bit sets,
 * string padding and tokenizing, the file-backed configuration manager, the bounded blocking
 * queue, value enums and the logging switch. Several tests touch state shared beyond one test,
 * such as the static ByteArrayHelper.useBigEndian, the ps.config.dir system property, the
 * ConfigurationManager singleton and the CategoryFaker switch. The endian flag and the logging
 * switch are put back in finally blocks. The queue test drives producer and consumer threads by
 * polling each one until it is WAITING and then joining it with a timeout.
 */
package dk.ralvenex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.ralvenex.util.configuration.Configuration;
import dk.ralvenex.util.configuration.ConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.BitSet;

import org.apache.log4j.Category;
import org.apache.log4j.CategoryFaker;
import org.junit.Test;

/**
 * The util library and the logging switch.
 */
public class UtilTest {

    /**
     * Renders bytes as the lowercase compact hex that the expected values are written in.
     */
    private static String hex(byte[] b) {
        return new ByteArray(b).toCompactHexString();
    }

    @Test
    public void testJ27ByteArrays() {
        // Spaces and tabs are skipped and an odd digit count gets a leading zero: the five digits
        // 1 2 a B c become 01 2a bc.
        ByteArray ba = new ByteArray("1 2 aB\tc");
        assertEquals("012abc", ba.toCompactHexString());
        assertEquals("{3 Hex:01 2a bc}", ba.toString());
        // Appends 2+2+4+4 bytes, so the array grows from 3 to 15 bytes, big-endian forms first and
        // the LE forms byte-reversed.
        ba.appendShort(0x1234);
        ba.appendShortLE(0x1234);
        ba.appendInt(0x01020304L);
        ba.appendIntLE(0x01020304L);
        assertEquals("012abc" + "1234" + "3412" + "01020304" + "04030201", ba.toCompactHexString());
        // Offset 3 is the first appended short; offset 7 = 3+2+2 is the big-endian int.
        assertEquals(0x1234, ba.getShort(3));
        assertEquals(0x01020304L, ba.getInteger(7));
        // The int sits at 7..10, so bytes 9 and 10 are 03 04.
        assertEquals("0304", ba.subArray(9, 2).toCompactHexString());
        // Only bytes 13 and 14 exist, so a length running past the end is expected to give the
        // bytes that remain rather than throw.
        assertEquals("0201", ba.subArray(13, 10).toCompactHexString());
        assertTrue(ba.equals(ba.getByteArray()));
        assertTrue(new ByteArray("01").compareTo(new ByteArray("0102")) < 0);
        // 0x80 sorts below 0x00, so bytes are expected to compare as signed values (-128 < 0).
        assertTrue(new ByteArray("80").compareTo(new ByteArray("00")) < 0);
        try {
            // With the boolean argument set to true, an odd digit count is expected to throw,
            // unlike the one-argument form above.
            new ByteArray("abc", true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // 0x10000 is one past the largest 16-bit value.
            ba.appendShort(0x10000);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // The conversions are unsigned: FF FF gives 65535 rather than -1, and four FF bytes give
        // 4294967295 as a long.
        assertEquals(0xFFFF, ByteArrayHelper.byteArrayToShort(new byte[] {-1, -1}));
        assertEquals(0xFFFFFFFFL, ByteArrayHelper.byteArrayToInt(new byte[] {-1, -1, -1, -1}));
        // The flag is static and shared by every caller, so the finally block puts it back even
        // when an assertion fails.
        ByteArrayHelper.useBigEndian = false;
        try {
            assertEquals(0x0201, ByteArrayHelper.byteArrayToShort(new byte[] {1, 2}));
            assertEquals("04030201", hex(ByteArrayHelper.intToByteArray(0x01020304)));
        } finally {
            ByteArrayHelper.useBigEndian = true;
        }
    }

    @Test
    public void testJ28BcdAndBch() {
        // An odd digit count gets a leading zero nibble: 1 2345 becomes 01 23 45.
        assertEquals("012345", hex(BcdHelper.stringToBCD("12345")));
        byte[] padded = new byte[4];
        // Three digits fill three of the eight nibbles; the remaining five are F, giving 12 3F FF
        // FF.
        BcdHelper.stringToBCDPadTrailingF("123", padded, 0, 4);
        assertEquals("123fffff", hex(padded));
        assertEquals("123", BcdHelper.bcdToStringStripTrailingF(padded, 0, 4));
        byte[] empty = new byte[2];
        BcdHelper.stringToBCDPadTrailingF("", empty, 0, 2);
        assertEquals("", BcdHelper.bcdToStringStripTrailingF(empty, 0, 2));
        assertEquals("0123", BcdHelper.bcdToString(new byte[] {0x01, 0x23}));
        byte[] number = new byte[4];
        // 12345 needs three bytes, so it is right-aligned as 01 23 45 and the one free leading
        // byte takes the fill value FF.
        BcdHelper.intToBCD(12345, number, (byte) 0xFF);
        assertEquals("ff012345", hex(number));
        assertEquals(12345, BcdHelper.bcdToInt(number, 1, 3));
        // The question mark is expected to become nibble F, and here an odd count gets a trailing
        // F instead of a leading zero.
        assertEquals("1f3f", hex(BcdHelper.stringToBCH("1?3")));
        // One input has an F nibble inside the data and one has an A nibble; the plain decoder is
        // expected to reject both, although the strip variant accepts trailing F.
        String[] badBcd = {"12 3F", "1A"};
        for (int i = 0; i < badBcd.length; i++) {
            try {
                BcdHelper.bcdToString(new ByteArray(badBcd[i]).getByteArray());
                fail(badBcd[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            BcdHelper.stringToBCD("12a");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // 1234 needs two BCD bytes but only one is given.
            BcdHelper.intToBCD(1234, new byte[1], 0, 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testJ29BitSets() {
        // 0x85 is binary 1000 0101, and bit 0 is the least significant, so bits 0, 2 and 7 are
        // set.
        BitSet bs = BitSetHelper.getBitSet((byte) 0x85);
        assertEquals("{0, 2, 7}", bs.toString());
        assertEquals((byte) 0x85, BitSetHelper.toByte(bs));
        // Bit 9 sets 0x200, so the short is 0x285, while toByte keeps only the low eight bits.
        BitSetHelper.toggleBit(bs, 9);
        assertEquals(0x285, BitSetHelper.toShort(bs));
        assertEquals((byte) 0x85, BitSetHelper.toByte(bs));
        // The first array byte is the most significant, so {1, 0} is 0x0100, which is bit 8.
        assertEquals("{8}", BitSetHelper.getBitSet(new byte[] {1, 0}).toString());
        assertEquals(0x80000000, BitSetHelper.toInt(BitSetHelper.getBitSet(0x80000000)));
        // Only bits 0..2 are written, one byte each, so bits 7 and 9 play no part.
        assertArrayEquals(new byte[] {'Y', 'N', 'Y'}, BitSetHelper.bitSetToByteArray(bs, (byte) 'Y', (byte) 'N', 3));
        assertEquals("{0, 2}", BitSetHelper.byteArrayToBitSet(new byte[] {'Y', 'N', 'Y'}, (byte) 'Y').toString());
        // bits past the width are dropped, bit 127 and above too
        byte[] wide = new byte[16];
        // wide[0] is the most significant byte, so its 0x80 is bit 127, and wide[15]'s 1 is bit 0.
        wide[0] = (byte) 0x80;
        wide[15] = 1;
        bs = BitSetHelper.getBitSet(wide);
        assertEquals(1, BitSetHelper.toByte(bs));
        assertEquals(1, BitSetHelper.toShort(bs));
        assertEquals(1, BitSetHelper.toInt(bs));
    }

    @Test
    public void testJ30Strings() {
        // Left justifying pads with spaces on the right or cuts from the right; right justifying
        // pads on the left with the given character or keeps the rightmost characters.
        assertEquals("ab  ", StringHelper.justifyLeft("ab", 4));
        assertEquals("ab", StringHelper.justifyLeft("abcd", 2));
        assertEquals("0042", StringHelper.justifyRight("42", 4, '0'));
        assertEquals("cd", StringHelper.justifyRight("abcd", 2));
        assertEquals("4142202020", hex(StringHelper.pad("AB", 5)));
        // A leading space and NUL and a trailing newline are all expected to be removed.
        assertEquals("ab", StringHelper.strip(" \0ab\n".getBytes()));
        // One byte per character is expected, with U+00C1 as byte C1 in both directions.
        assertEquals("c1", hex(StringHelper.getBytes("\u00c1")));
        assertEquals("\u00c1", StringHelper.getString(new byte[] {(byte) 0xC1}));

        // Unlike java.util.StringTokenizer, adjacent delimiters are expected to yield an empty
        // token.
        StringTokenizer st = new StringTokenizer("a,,b", ",");
        assertEquals("a", st.nextToken());
        assertEquals("", st.nextToken());
        assertEquals("b", st.nextToken());
        assertFalse(st.hasMoreTokens());
        // A trailing delimiter is expected to leave one final empty token.
        st = new StringTokenizer("a,", ",");
        assertEquals("a", st.nextToken());
        assertTrue(st.hasMoreTokens());
        assertEquals("", st.nextToken());
        assertFalse(st.hasMoreTokens());
    }

    @Test
    public void testJ31Configuration() throws Exception {
        File dir = Files.createTempDirectory("config").toFile();
        // Set before the singleton reads the "unit" file, which is looked up in this directory.
        System.setProperty("ps.config.dir", dir.getPath());
        File ini = new File(dir, "unit.ini");
        FileOutputStream out = new FileOutputStream(ini);
        // 0x1F is expected to parse as 31, the non-numeric name to fall back to the default 7, "
        // text " to be trimmed, and the system. entry to become a system property with that prefix
        // removed.
        out.write("size = 0x1F\nflag=Y\nname= text \nsub.a=1\nsub.b=2\nsystem.unit.test.prop=set\n".getBytes());
        out.close();
        ConfigurationManager cm = ConfigurationManager.singleton();
        Configuration c = cm.getConfiguration("unit");
        assertEquals(31, c.getInteger("size", 0));
        assertEquals(7, c.getInteger("name", 7));
        assertTrue(c.getBoolean("flag", false));
        assertEquals("text", c.getString("name", null));
        assertEquals("none", c.getString("missing", "none"));
        // The prefix is removed from the keys, so sub.b is read as b.
        assertEquals("2", c.getSubConfiguration("sub.").getString("b", null));
        assertEquals("set", System.getProperty("unit.test.prop"));

        assertTrue(c.addEntry("added", "3"));
        // The file later holds added=3, so the refused duplicate does not overwrite the first
        // value.
        assertFalse(c.addEntry("added", "4"));
        assertTrue(c.updateEntry("size", 12));
        assertTrue(c.deleteEntry("flag"));
        // No save call comes before this read, so add, update and delete are expected to write the
        // file themselves.
        String file = new String(Files.readAllBytes(ini.toPath()));
        assertTrue(file, file.contains("added=3") && file.contains("size=12") && !file.contains("flag"));
        // Dropping the cached copy makes the next lookup read the file again, which shows the
        // changes persisted.
        cm.unDefineConfiguration("unit");
        c = cm.getConfiguration("unit");
        assertEquals(12, c.getInteger("size", 0));
        assertEquals("3", c.getString("added", null));

        Configuration props = cm.getConfiguration("unit.properties");
        props.getProperties().put("key", "value");
        assertTrue(cm.saveConfiguration(props));
        cm.unDefineConfiguration("unit.properties");
        assertEquals("value", cm.getConfiguration("unit.properties").getString("key", null));
        assertTrue(new File(dir, "unit.properties").exists());
        // The property stays pointed at a folder that does not exist; saving there is expected to
        // return false rather than throw.
        System.setProperty("ps.config.dir", new File(dir, "missing").getPath());
        assertFalse(cm.saveConfiguration(cm.getConfiguration("nowhere")));
    }

    @Test
    public void testJ32LimitedQueue() throws Exception {
        final LimitedQueue q = new LimitedQueue(1);
        assertTrue(q.add("a"));
        assertFalse(q.addNonBlocking("b"));
        // The queue holds one item, so the producer's blocking add has to wait.
        Thread producer = adder(q);
        awaitWaiting(new Thread[] {producer});
        // Taking "a" frees the slot, and the producer's "c" fills it, hence the size of 1.
        assertEquals("a", q.remove(1000));
        awaitEnded(new Thread[] {producer});
        assertEquals(1, q.size());
        q.clear();
        assertTrue(q.isEmpty());
        // An empty queue is expected to give null once the 50 ms timeout passes.
        assertNull(q.remove(50));

        final LimitedQueue three = new LimitedQueue(3);
        // two consumers waiting, two objects added at once: both get one
        Thread[] consumers = {remover(three), remover(three)};
        awaitWaiting(consumers);
        // Both adds happen under the queue's monitor, and both consumers must still end, which
        // checks that two waiters are woken for two items.
        synchronized (three) {
            three.add("d");
            three.add("e");
        }
        awaitEnded(consumers);
        // a consumer woken for an object that another takes first waits on
        Thread consumer = remover(three);
        awaitWaiting(new Thread[] {consumer});
        // The woken consumer finds the queue empty again, so it must go back to waiting; the sleep
        // and the isAlive check confirm this.
        synchronized (three) {
            three.add("f");
            assertEquals("f", three.remove(0));
        }
        Thread.sleep(100);
        assertTrue(consumer.isAlive());
        three.add("g");
        awaitEnded(new Thread[] {consumer});
        // two producers waiting on a full queue, two objects removed at once: both add
        three.add("h");
        three.add("i");
        three.add("k");
        Thread[] producers = {adder(three), adder(three)};
        awaitWaiting(producers);
        synchronized (three) {
            three.remove(0);
            three.remove(0);
        }
        awaitEnded(producers);
    }

    private static Thread remover(final LimitedQueue q) {
        Thread t = new Thread() {
            public void run() {
                try {
                    q.remove();
                } catch (InterruptedException e) {
                    // ends the consumer
                }
            }
        };
        t.start();
        return t;
    }

    private static Thread adder(final LimitedQueue q) {
        Thread t = new Thread() {
            public void run() {
                try {
                    q.addBlocking("c");
                } catch (InterruptedException e) {
                    // ends the producer
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Polls each thread for up to 500 × 10 ms = 5 s; WAITING rather than TIMED_WAITING means
     * remove() and addBlocking wait without a timeout.
     */
    private static void awaitWaiting(Thread[] threads) throws InterruptedException {
        for (int i = 0; i < threads.length; i++) {
            for (int j = 0; j < 500 && threads[i].getState() != Thread.State.WAITING; j++) {
                Thread.sleep(10);
            }
            assertEquals(Thread.State.WAITING, threads[i].getState());
        }
    }

    private static void awaitEnded(Thread[] threads) throws InterruptedException {
        for (int i = 0; i < threads.length; i++) {
            threads[i].join(2000);
            assertFalse(threads[i].isAlive());
        }
    }

    /**
     * Enum is the util package's class, not java.lang.Enum.
     */
    private static class Colour extends Enum {
        static final Colour RED = new Colour(1, "red");
        static final Colour BLUE = new Colour(2, "blue");

        private Colour(int value, String text) {
            super(value, text);
        }
    }

    @Test
    public void testJ33Enums() {
        // Colour.BLUE is evaluated before the static lookup runs, so the Colour constants are
        // constructed before Enum.getValue searches for them.
        assertSame(Colour.BLUE, Enum.getValue("blue"));
        assertSame(Colour.RED, Enum.getInstance(1));
        assertNull(Enum.getInstance(99));
        // RED (value 1) is expected to sort before BLUE (value 2).
        assertTrue(Colour.RED.compareTo(Colour.BLUE) < 0);
        assertEquals(0, Colour.BLUE.compareTo(Enum.getInstance(2)));
        assertEquals("red", Colour.RED.toString());
    }

    @Test
    public void testJ34LoggingSwitch() throws Exception {
        File log = Files.createTempFile("log", ".txt").toFile();
        FileOutputStream out = new FileOutputStream(log);
        Category cat = Category.getInstance(UtilTest.class);
        CategoryFaker.setDebugOutputStream(out);
        try {
            // Even an error-level message is expected to stay out of the stream while the switch
            // is off.
            cat.error("hidden");
            assertFalse(cat.isDebugEnabled());
            CategoryFaker.setDebugOn(true);
            assertTrue(cat.isInfoEnabled());
            // The message and the exception's class and text are both expected in the output.
            cat.warn("shown", new BaseException("cause"));
        } finally {
            // Resets the switch and the stream so that later logging does not write into the file
            // closed below.
            CategoryFaker.setDebugOn(false);
            CategoryFaker.setDebugOutputStream(null);
            out.close();
        }
        String text = new String(Files.readAllBytes(log.toPath()));
        assertFalse(text, text.contains("hidden"));
        assertTrue(text, text.contains("shown") && text.contains("BaseException: cause"));
    }
}
