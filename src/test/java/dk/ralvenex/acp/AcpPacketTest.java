/*
 * Tests ApplicationPacket encoding, parsing and responses, CRC16 chaining, the two command mappers
 * and SMTestParser, all without opening a port. Packets are checked against compact upper-case
 * hex, and scripts are read from strings or from a temporary file.
 */
package dk.ralvenex.acp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.ralvenex.util.BaseException;
import dk.ralvenex.util.ByteArray;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Application packets, CRC16, command names and test scripts.
 */
public class AcpPacketTest {

    @Test
    public void testJ24ApplicationPackets() {
        ApplicationPacket ap = new ApplicationPacket(0x722);
        ap.setParameter4B(1, 123456L);
        ap.setParameter2B(2, 208);
        ap.setParameterS(3, "en");
        ap.setParameter1B(5, 16);
        byte[] bytes = ap.getBytes();
        // The encoding is the command 0722 followed by each parameter as a two-byte length and its
        // data; parameter 1 is 0004 then 0001E240, which is 123456, and parameter 4, never set,
        // becomes the empty 0000.
        assertEquals("07220004" + "0001E240" + "000200D0" + "0002656E" + "0000" + "000110",
                new ByteArray(bytes).toCompactHexString().toUpperCase());

        ApplicationPacket parsed = new ApplicationPacket(bytes);
        assertEquals(ap, parsed);
        assertEquals(5, parsed.getParamCount());
        assertEquals(123456L, parsed.getParameter4B(1));
        assertEquals(208, parsed.getParameter2B(2));
        assertEquals("en", parsed.getParameterS(3));
        assertEquals(0, parsed.getParameter(4).length);
        assertEquals(16, parsed.getParameter1B(5));
        assertEquals("CMD:722 P1{4 Hex:00 01 e2 40} P2{2 Hex:00 d0} P3{\"en\"} P4{0 Hex:} P5{1 Hex:10}", parsed.toString());

        ApplicationPacket rsp = parsed.createResponse();
        assertTrue(rsp.isResponse());
        // The response sets bit 0x8000, so 0722 turns into 8722; it is not equal to the command,
        // and it cannot be answered again.
        assertEquals("87220002" + "0000", new ByteArray(rsp.getBytes()).toCompactHexString().toUpperCase());
        assertFalse(rsp.equals(parsed));
        assertTrue(new ApplicationPacket(rsp.getBytes()).isResponse());
        try {
            rsp.createResponse();
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        // a parsed packet changed by a setter keeps its other parameters
        parsed.setParameter1B(6, 1);
        // Appending parameter 6 to the parsed packet leaves the five earlier parameters as they
        // were encoded.
        assertEquals("07220004" + "0001E240" + "000200D0" + "0002656E" + "0000" + "000110" + "000101",
                new ByteArray(parsed.getBytes()).toCompactHexString().toUpperCase());
    }

    @Test
    public void testMalformedPacketsAndValues() {
        // Rejected inputs are a lone byte, a length cut to one byte, and a declared length of 3
        // with only two data bytes after it.
        String[] bad = {"07", "0722 00", "0722 0003 AABB"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new ApplicationPacket(new ByteArray(bad[i]).getByteArray());
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        ApplicationPacket ap = new ApplicationPacket(1);
        try {
            // 256 does not fit one byte, 0x8000 is the response bit, and a packet without
            // parameters has no parameter 1.
            ap.setParameter1B(1, 256);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ap.setCommandNumber(0x8000);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ap.getParameter(1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testCrc16() {
        CRC16 crc = new CRC16();
        byte[] check = "123456789".getBytes();
        // "123456789" gives 0xFEE8, and feeding the CRC of the first 4 bytes in as the start value
        // for the remaining 5 gives the same result, so a CRC can be built up in pieces.
        assertEquals(0xFEE8, crc.crc16(check, 0, 9, 0));
        assertEquals(0xFEE8, crc.crc16(check, 4, 5, crc.crc16(check, 0, 4, 0)));
    }

    @Test
    public void testJ25CommandNames() {
        // The same number 0x06 has a name in both mappers, but different names, and numbers a
        // mapper does not know give "Unknown".
        assertEquals("SEND_ENC_APDU", new PinPadCommandMapper().getCommandName(0x41A));
        assertEquals("MPA_READ", new PinPadCommandMapper().getCommandName(0x06));
        assertEquals("Unknown", new PinPadCommandMapper().getCommandName(0x733));
        assertEquals("REFUND", new SilCommandMapper().getCommandName(0x06));
        assertEquals("Unknown", new SilCommandMapper().getCommandName(0x02));
    }

    @Test
    public void testJ26TestScripts() throws Exception {
        // A command runs until its closing '.', so the indented B line belongs to the S command
        // and is not a comment.
        SMTestParser parser = new SMTestParser(new StringReader(
                "* a comment\n"
                + "S:52;A:hello;\n"
                + "  B:0102;.\n"
                + "A:52;3;B:0000;C:x;.\n"
                + "W:5.\n"
                + "SETBAUD: 9600.\n"));
        assertEquals("* a comment", ((SMTestCmdComment) parser.read()).getComment());

        SMTestCmdSend send = (SMTestCmdSend) parser.read();
        assertEquals(52, send.getCmd().getCommandNumber());
        assertEquals("hello", send.getCmd().getParameterS(1));
        assertEquals("0102", new ByteArray(send.getCmd().getParameter(2)).toCompactHexString());
        // pushLast makes the next read return the same command again.
        parser.pushLast();
        assertEquals(send, parser.read());

        SMTestCmdAnswer answer = (SMTestCmdAnswer) parser.read();
        // The bare 3 is the wait in seconds; by the assertions, parameter 1 is compared while
        // parameter 2 is ignored and left empty.
        assertEquals(3, answer.getSecondsWaitTime());
        assertFalse(answer.isIgnored(1));
        assertTrue(answer.isIgnored(2));
        assertEquals(0, answer.getCmd().getParameter(2).length);

        assertEquals(5, ((SMTestCmdWait) parser.read()).getSeconds());
        assertEquals(9600, ((SMTestCmdBaud) parser.read()).getBaudRate());
        // read returns null once the script has ended.
        assertNull(parser.read());
    }

    @Test
    public void testScriptErrorsNameFileAndLine() throws Exception {
        File script = Files.createTempFile("script", ".txt").toFile();
        FileWriter w = new FileWriter(script);
        w.write("W:1.\nS:52;X:1;.\n");
        w.close();
        SMTestParser parser = new SMTestParser(script);
        parser.read();
        try {
            parser.read();
            fail();
        } catch (BaseException e) {
            assertEquals("java.lang.Exception:Unknown parameter type:X File:" + script.getName() + " line:2", e.getMessage());
        }
        parser = new SMTestParser(new StringReader("Q:1.\n"));
        try {
            parser.read();
            fail();
        } catch (BaseException e) {
            assertEquals("java.lang.Exception:unknown command:Q line:1", e.getMessage());
        }
    }
}
