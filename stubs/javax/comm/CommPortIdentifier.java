// Small working replacement for the Java Communications API (javax.comm), which no registry serves:
// only the members that dk.ralvenex.acp.AcpChannel calls. The serial port work is handed on to
// jSerialComm.
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Names one port. The name is the device path, such as /dev/ttyS0 or a socat pty link.
 */
public class CommPortIdentifier {
    private String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws IOException {
        if (!new File(portName).exists()) {
            throw new IOException("No such port: " + portName);
        }
        return new CommPortIdentifier(portName);
    }

    /**
     * The serial ports that jSerialComm finds on this machine.
     */
    public static Enumeration getPortIdentifiers() {
        Vector ids = new Vector();
        com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
        for (int i = 0; i < ports.length; i++) {
            ids.add(new CommPortIdentifier(ports[i].getSystemPortPath()));
        }
        return ids.elements();
    }

    public String getName() {
        return name;
    }

    /**
     * Opens the port at once; the owner name and the timeout play no part.
     */
    public CommPort open(String appName, int timeout) throws IOException {
        return new SerialPort(name);
    }
}
