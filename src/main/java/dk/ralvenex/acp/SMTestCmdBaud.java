/*
 * Carries the rate for a BAUD script step; the parser builds it from a SETBAUD line using the
 * trimmed number.
 */
package dk.ralvenex.acp;

/**
 * Request a change of baud-rate.
 */
public class SMTestCmdBaud extends SMTestCommand {
    
    private int baudRate;

    public SMTestCmdBaud(int baudRate) {
        super(BAUD);
        this.baudRate=baudRate;
    }
    public void setBaudRate(int baudRate){
        this.baudRate=baudRate;
    }
    public int getBaudRate() {
        return baudRate;
    }

}
