package dk.ralvenex.acp;

import java.util.Vector;

/**
 * Expected reply from the device. Parameters marked as ignored are stored as null and are not
 * compared.
 */
public class SMTestCmdAnswer extends SMTestCommand {
    private ApplicationPacket cmd;
    private int secondsWaitTime;
    private Vector ignoreParameters;
    
    public SMTestCmdAnswer(ApplicationPacket cmd,int secondsWaitTime) {
        super(ANSWER);
        ignoreParameters=new Vector();
        this.cmd=cmd;
        this.secondsWaitTime=secondsWaitTime;
    }
    /**
     * @return Returns the cmd.
     */
    public ApplicationPacket getCmd() {
        return cmd;
    }
    /**
     * Ignore this parameter of the command.
     * @param paramNo	(base 1)
     * @param ignore
     */
    public void setIgnored(int paramNo,boolean ignore){
        // Parameter numbers start at 1. A number of 0 or below gives index -1, and the Vector
        // throws.
        int pos=paramNo-1;
        // Grows the list and fills the gaps with null. For example, setIgnored(3,true) on an empty
        // list gives size 3, with only index 2 set.
        if(pos>=ignoreParameters.size())
            ignoreParameters.setSize(pos+1);
        ignoreParameters.setElementAt(ignore?Boolean.TRUE:Boolean.FALSE,pos);
    }
    /**
     * Should this parameter be ignored.
     * @param paramNo	(base 1)
     * @return	Returns true if the parameter may be ignored
     */
    public boolean isIgnored(int paramNo){
        int pos=paramNo-1;
        // Positions never set, or beyond the list, count as not ignored.
        if(pos>=ignoreParameters.size())
            return false;
        Boolean flag=(Boolean)ignoreParameters.get(pos);
        if(flag==null)
            return false;
        else
            return flag.booleanValue();
    }
    /**
     * @return Returns the secondsWaitTime.
     */
    public int getSecondsWaitTime() {
        return secondsWaitTime;
    }
}
