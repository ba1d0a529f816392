package dk.ralvenex.acp;

/**
 * Script line kept as a comment: an empty line, or one starting with whitespace or '*'.
 */
public class SMTestCmdComment extends SMTestCommand {
    private String comment;

    public SMTestCmdComment(String comment) {
        super(COMMENT);
        this.comment=comment;
    }
    public String getComment() {
        return comment;
    }
}
