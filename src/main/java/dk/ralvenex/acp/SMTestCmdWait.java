package dk.ralvenex.acp;

/**
 * Script step that pauses for a number of seconds.
 */
public class SMTestCmdWait extends SMTestCommand {
    private int seconds;

    public SMTestCmdWait(int seconds) {
        super(WAIT);
        this.seconds=seconds;
    }
    public int getSeconds() {
        return seconds;
    }
}
