/*
 * Holds the ApplicationPacket for a SEND script step; the parser fills that packet's parameters
 * after constructing this.
 */
package dk.ralvenex.acp;

public class SMTestCmdSend extends SMTestCommand{
    private ApplicationPacket cmd;
    
    public SMTestCmdSend(ApplicationPacket cmd) {
        super(SEND);
        this.cmd=cmd;
    }
    public void setCmd(ApplicationPacket cmd){
        this.cmd=cmd;
    }
    public ApplicationPacket getCmd() {
        return cmd;
    }
}
