// Small working replacement for the Java Communications API (javax.comm), which no registry serves:
// only the members that dk.ralvenex.acp.AcpChannel calls. The serial port work is handed on to
// jSerialComm.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    public void serialEvent(SerialPortEvent event);
}
