/*
 * Reads a line-oriented test script and turns it into SMTestCommand objects, one per call to read.
 * Each call consumes one logical line, joining continuation lines until the text ends with a
 * period, then dispatches on the first token: S builds a send step, A an expected answer with a
 * wait time and per-parameter ignore flags, W a wait and SETBAUD a baud change. Blank, indented or
 * asterisk-led lines become comments. pushLast hands the last command back so that the next read
 * returns it again, and parse failures are rethrown as a BaseException naming the file and the
 * current line.
 */
package dk.ralvenex.acp;

import dk.ralvenex.util.BaseException;
import dk.ralvenex.util.ByteArray;
import dk.ralvenex.util.StringTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

public class SMTestParser {
    private File inputFile;
    private LineNumberReader in;
    /**
     * lastCommand is whatever read last returned, comments included; pushedCommand holds at most
     * one command for replay.
     */
    private SMTestCommand lastCommand,pushedCommand;
    /**
     * Used both to decode the script file and to turn answer text parameters into bytes.
     */
    private static final String encoding="US-ASCII";

    public SMTestParser(File inputFile) throws Exception{
        this.inputFile=inputFile;
        in=new LineNumberReader(new InputStreamReader(new FileInputStream(inputFile),encoding));
    }
    /**
     * inputFile stays null here, so error messages carry only a line number.
     */
    public SMTestParser(Reader input) throws Exception{
        in=new LineNumberReader(input);
    }
    public void dispose(){
        try {
            in.close();
        } catch (IOException ignored) {
            // Ignored
        }
    }
    /**
     * read next command.
     * @return	returns a command or null if no more command.
     * @see SMTestCommand
     * @throws BaseException if execution exception
     * @throws IOException if IO exception
     */
    public SMTestCommand read() throws BaseException,IOException{
        // A pushed command is returned without reading any input and becomes lastCommand again, so
        // calling pushLast right after this replays it once more.
        if(pushedCommand!=null){
            lastCommand=pushedCommand;
            pushedCommand=null;
            return lastCommand;
        }
        try {
            String line=in.readLine();
            if(line==null)
                return null;
            // Checked before trimming, so an indented line is a comment; comment lines are never
            // joined with the lines that follow them.
            if(line.length()==0 || Character.isWhitespace(line.charAt(0)) || line.charAt(0)=='*')
                // A comment.
                return lastCommand=new SMTestCmdComment(line);
            line=line.trim();
            // A command must end with '.'; each following line is trimmed and appended with no
            // separator until the accumulated text ends in a period.
            while(line.charAt(line.length()-1)!='.'){
                // Line continuation
                String l=in.readLine().trim();
                line+=l;
            }
            StringTokenizer st=new StringTokenizer(line,":.");
            String cmd=st.nextToken();
            if(cmd.equalsIgnoreCase("S")){
                int cmdNo=Integer.parseInt(st.nextToken(";."));
                ApplicationPacket ap=new ApplicationPacket(cmdNo);
                lastCommand=new SMTestCmdSend(ap);
                // Parameters are numbered from 1, because the counter is incremented before each
                // parameter is stored.
                int paramNo=0;
                while(st.hasMoreTokens()){
                    paramNo++;
                    String paramType=st.nextToken(":.");
                    if(paramType.length()==0)
                        break;
                    String paramValue=st.nextToken(";");
                    // Only the first letter of the type token matters, and case is ignored, so
                    // "Ascii" and "a" both select text.
                    switch(Character.toUpperCase(paramType.charAt(0))){
                        case 'A': // Ascii
                            ap.setParameterS(paramNo,paramValue);
                            break;
                        case 'B': // ByteArray
                            ap.setParameter(paramNo,new ByteArray(paramValue).getByteArray());
                            break;
                        default:
                            throw new Exception("Unknown parameter type:"+paramType);
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("A")){
                int cmdNo=Integer.parseInt(st.nextToken(";."));
                ApplicationPacket ap=new ApplicationPacket(cmdNo);
                // The wait time follows the command number and comes before any parameters.
                int wait=Integer.parseInt(st.nextToken());
                lastCommand=new SMTestCmdAnswer(ap,wait);
                int paramNo=0;
                while(st.hasMoreTokens()){
                    paramNo++;
                    String paramType=st.nextToken(":.");
                    if(paramType.length()==0)
                        break;
                    String paramValue=st.nextToken(";");
                    switch(Character.toUpperCase(paramType.charAt(0))){
                        case 'A': // Ascii
                            ap.setParameter(paramNo,paramValue.getBytes(encoding));
                            break;
                        case 'B': // ByteArray
                            ap.setParameter(paramNo,new ByteArray(paramValue).getByteArray());
                            break;
                        // Both letters mark the parameter as ignorable and leave its value null,
                        // yet it still uses up a parameter number, so later parameters keep their
                        // positions; e.g. B, C, A give parameters 1, 2 (ignored) and 3.
                        case 'C': // Can be ignored
                        case 'U': // Can be ignored, unknown byte array
                            ((SMTestCmdAnswer)lastCommand).setIgnored(paramNo,true);
                            ap.setParameter(paramNo,null);
                            break;
                        default:
                            throw new Exception("Unknown parameter type:"+paramType);
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("W")){
                String seconds=st.nextToken(";.");
                lastCommand=new SMTestCmdWait(Integer.parseInt(seconds));
            }
            else if(cmd.equalsIgnoreCase("SETBAUD")){
                String baud=st.nextToken(";.");
                lastCommand=new SMTestCmdBaud(Integer.parseInt(baud.trim()));
            }
            else
                throw new Exception("unknown command:"+cmd);
            return lastCommand;
        } catch (Exception e) {
            // Any exception, including number format errors and reader failures, becomes a
            // BaseException carrying position information.
            throw buildException(e);
        }
    }
    public BaseException buildException(Exception what){
        StringBuffer sb=new StringBuffer(what.getClass().getName());
        sb.append(":");
        sb.append(what.getMessage());
        if(inputFile!=null){
            sb.append(" File:");
            sb.append(inputFile.getName());
        }
        sb.append(" line:");
        // getLineNumber counts the lines read so far, so for a continued command it reports the
        // last line that was joined.
        sb.append(in.getLineNumber());
        return new BaseException(sb.toString(),what);
    }
    public void pushLast(){
        // Only one command can be pushed; a second call before read just stores lastCommand again.
        pushedCommand=lastCommand;
    }
}
