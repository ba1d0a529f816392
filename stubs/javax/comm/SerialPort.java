// Small working replacement for the Java Communications API (javax.comm), which no registry serves:
// only the members that dk.ralvenex.acp.AcpChannel calls. The serial port work is handed on to
// jSerialComm.
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open serial port. Reads block until data arrives; they never time out.
 */
public class SerialPort extends CommPort {
    public static final int FLOWCONTROL_NONE = 0;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final com.fazecast.jSerialComm.SerialPort port;
    private SerialPortEventListener listener;
    private boolean notifyOnDataAvailable;

    SerialPort(String name) throws IOException {
        this.name = name;
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(new File(name).getAbsolutePath());
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        if (!port.openPort()) {
            throw new IOException("Cannot open " + name + ", error " + port.getLastErrorCode());
        }
    }

    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
        if (mode != FLOWCONTROL_NONE
                || !port.setFlowControl(com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED)) {
            throw new UnsupportedCommOperationException("Flow control mode " + mode + " on " + name);
        }
    }

    /**
     * The javax.comm values of data bits, stop bits and parity are the ones jSerialComm takes.
     */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            throw new UnsupportedCommOperationException("Line settings on " + name);
        }
    }

    public void setDTR(boolean dtr) {
        if (dtr) {
            port.setDTR();
        } else {
            port.clearDTR();
        }
    }

    public boolean isCTS() {
        return port.getCTS();
    }

    public InputStream getInputStream() {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    public void addEventListener(SerialPortEventListener l) {
        listener = l;
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                SerialPortEventListener current = listener;
                if (notifyOnDataAvailable && current != null) {
                    current.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
                }
            }
        });
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyOnDataAvailable = enable;
    }

    public void removeEventListener() {
        port.removeDataListener();
        listener = null;
    }

    /**
     * Holds the line in break for the given time in ms.
     */
    public void sendBreak(int millis) {
        port.setBreak();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        port.clearBreak();
    }

    public void close() {
        port.closePort();
    }
}
