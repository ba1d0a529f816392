/*
 * Mutable holder for the amount, currency code, transaction type and PIN try state of the current
 * transaction, filled by the STSSerialProtocolLayer setters and replaced on each card insertion. A
 * new holder starts with firstAttempt true, retriesLeft -1 and the other fields 0.
 */
package dk.ixrefen.stsapi;

public class TransactionData
{

    private int amount;
    private int code;
    private boolean firstAttempt = true;
    /**
     * Stays -1 until setPinTryCounter supplies a count.
     */
    private int retriesLeft = -1;
    private int type;
    public final static int TYPE_REFUND = 0x20;


    public TransactionData()
    {

    }
    
    public int getAmount()
    {
        return amount;
    }
    public int getCode()
    {
        return code;
    }
    public boolean isFirstAttempt()
    {
        return firstAttempt;
    }
    public int getRetriesLeft()
    {
        return retriesLeft;
    }
    public int getType()
    {
        return type;
    }
    public void setType(int type)
    {
        this.type = type;
    }
    public void setRetriesLeft(int retriesLeft)
    {
        this.retriesLeft = retriesLeft;
    }
    public void setFirstAttempt(boolean firstAttempt)
    {
        this.firstAttempt = firstAttempt;
    }
    public void setCode(int code)
    {
        this.code = code;
    }
    /**
     * STSSerialProtocolLayer.setAmount passes only values from 0 to Integer.MAX_VALUE.
     */
    public void setAmount(int amount)
    {
        this.amount = amount;
    }

}
