// Small working replacement for the Java Communications API (javax.comm), which no registry serves:
// only the members that dk.ralvenex.acp.AcpChannel calls. The serial port work is handed on to
// jSerialComm.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
