/*
 * Base for parsed script steps; each subclass passes a type constant such as SEND or BAUD to the
 * constructor, and getCommandType returns it to tell steps apart.
 */
package dk.ralvenex.acp;

public abstract class SMTestCommand {
    public static final int UNKNOWN=0;
    public static final int SEND=1;
    public static final int ANSWER=2;
    public static final int WAIT=3;
    public static final int BAUD=4;
    public static final int COMMENT=5;
    
    private int commandType;

    protected SMTestCommand(int commandType) {
        super();
        this.commandType=commandType;
    }

    public int getCommandType() {
        return commandType;
    }

}
