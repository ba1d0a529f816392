// Small working replacement for the Java Communications API (javax.comm), which no registry serves:
// only the members that dk.ralvenex.acp.AcpChannel calls. The serial port work is handed on to
// jSerialComm.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
    protected String name;

    public String getName() {
        return name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void close();
}
