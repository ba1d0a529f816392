/*
 * Connects an STS card-holder driver to two serial ACP links, the pin pad on the first port and
 * the smart-card reader on the second. Command APDUs enter through protocolLayer: those with the
 * STS class go to StsCommandHandler, and the rest are wrapped in SEND_APDU to the reader, with the
 * answer arriving later as an event. Listeners registered in open sort unsolicited events and hand
 * a matching packet to the one thread parked in waitPointHandler, using the waitPoint monitor and
 * the commandNumberWeWaitFor and receivedPacket fields. open must run before protocolLayer, and
 * close disposes both links. Transaction settings are held in a TransactionData that card
 * insertion discards, and a technician card starts a key installation run between both devices on
 * its own thread.
 */
package dk.ixrefen.stsapi;

import dk.ralvenex.acp.AcpChannel;
import dk.ralvenex.acp.ApplicationPacket;
import dk.ralvenex.acp.ApplicationService;
import dk.ralvenex.acp.ICommandMapper;
import dk.ralvenex.acp.IApplicationServiceListener;
import dk.ralvenex.acp.PinPadCommandMapper;
import dk.ralvenex.util.BaseException;
import dk.ralvenex.util.configuration.ConfigurationManager;

import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.log4j.Category;
import org.apache.log4j.CategoryFaker;

import sts.drivers.cardholder.STSSerialProtocolLayerIF;

/**
 * Implementation of STSSerialProtocolLayerIF for use with Ixrefen pin pads
 */
public class STSSerialProtocolLayer implements STSSerialProtocolLayerIF {

    /**
     * Static logger, used by the calling threads as well as the listener and background threads.
     */
    static final Category cat = Category.getInstance(STSSerialProtocolLayer.class);

    private final static String driverVersion = "Ixrefen STSSerialProtocolLayer $Revision: 1.13 $";

    /**
     * Link on com1 for pin pad commands and KEYDET events; null before open and after close.
     */
    private ApplicationService pinpadService;

    /**
     * Link on com2 for the card reader: APDUs, ATR, card-detect and technician-card events; null
     * before open and after close.
     */
    private ApplicationService scrService;

    // Stuff for waiting for events

    Object            waitPoint               = new Object();
    /**
     * The one thread currently blocked in waitPointHandler, or null; guarded by waitPoint and
     * interrupted by interruptTransportLayer.
     */
    private Thread            waitingThread;

    /**
     * Event number the waiting thread expects, and 0 when nobody waits; a listener stores and
     * notifies only on an exact match.
     */
    int               commandNumberWeWaitFor;
    /**
     * Packet handed to the waiting thread; waitPointHandler clears it before each wait, so null
     * afterwards means no matching event arrived.
     */
    ApplicationPacket receivedPacket;
    /**
     * Latest CARDDET event, kept until getLastCardDetected takes it or setBackgroundMagReadEnabled
     * clears it.
     */
    ApplicationPacket lastCardDetected;
    /**
     * When true, a card insertion sends ENACARD even if nobody is waiting for CARDDET.
     */
    boolean           backgroundMagReadEnabled;
    
    private boolean backLightOn;

    /**
     * Set true by open and false by resetSynced; while false, hasSyncedForFirstTime asks the pin
     * pad instead of answering directly.
     */
    private boolean amSynced                            = true;

    /**
     * Checked by protocolLayer, which answers with an error response while this is false.
     */
    private boolean open                                = false;
    private StsCommandHandler stsCommandHandler;
    /**
     * Created lazily by the setters and set back to null by resetAllTransactionRelatedFields, so
     * it can be null when read.
     */
    private TransactionData transactionData             = null;
    
    /**
     * Packet of the latest ATR_RECEIVED event; awaitAtr returns its parameter 2 without waiting
     * while it is set.
     */
    ApplicationPacket lastAtrSeen = null;

    public STSSerialProtocolLayer()
    {
        // Registers an empty "default" configuration with the ConfigurationManager singleton
        // before any link is built in open.
        ConfigurationManager.singleton().defineConfiguration("default", new HashMap());
        // The STS command handler is given this layer, so STS-class commands are handled with
        // access to this instance.
        stsCommandHandler = new StsCommandHandler(this);
    }
    
    public String getVersion()
    {
        return driverVersion;
    }

    /**
     * Opens the pin pad on com1 at baud1 and the card reader on com2 at baud2, both sharing one
     * command mapper. If building either channel throws, the exception propagates and open stays
     * false.
     */
    public void open(String com1, String com2, int baud1, int baud2) throws Exception {

        ICommandMapper mapper = new PinPadCommandMapper();
        pinpadService = new ApplicationService(new AcpChannel(com1, baud1, "IxrefenSts"), mapper);
        // Responses are skipped here; only unsolicited pin pad events are dispatched.
        pinpadService.addListener(new IApplicationServiceListener() {

            public void receivedApplicationPacket(ApplicationPacket ap) {
                if (ap.isResponse()) {
                    return;
                }

                int cmdNo = ap.getCommandNumber();
                switch (cmdNo) {
                // A KEYDET reaches a waiter only when that waiter asked for KEYDET; otherwise it
                // is dropped without a log.
                case PinPadCommand.KEYDET_COMMAND: {
                    synchronized (waitPoint) {
                        if (commandNumberWeWaitFor == cmdNo) {
                            receivedPacket = ap;
                            waitPoint.notify();
                        }
                    }
                    break;
                }
                default:
                    cat.warn("Received unhandled event from pinpad");
                }
            }
        });


        scrService = new ApplicationService(new AcpChannel(com2, baud2, "IxrefenSts"), mapper);
        // Card reader events: responses are skipped, and each event kind either wakes a matching
        // waiter, updates stored state, or both.
        scrService.addListener(new IApplicationServiceListener() {

            public void receivedApplicationPacket(ApplicationPacket ap) {
                if (ap.isResponse()) {
                    return;
                }

                int cmdNo = ap.getCommandNumber();
                switch (cmdNo) {
                case PinPadCommand.CARDDET_COMMAND: {
                    synchronized (waitPoint) {
                        // Stored even when nobody waits for CARDDET, so getLastCardDetected can
                        // report it later.
                        lastCardDetected = ap;
                        if (commandNumberWeWaitFor == cmdNo) {
                            receivedPacket = ap;
                            waitPoint.notify();
                        }
                    }
                    break;
                }
                // handleInstallation starts its own thread and returns at once, so this listener
                // is not held up by the installation exchange.
                case PinPadCommand.TECHNICIAN_CARD_INSERTED:
                    handleInstallation(ap);
                    break;
                case PinPadCommand.ATR_RECEIVED: {
                    synchronized (waitPoint) {
                        lastAtrSeen = ap;

                        if (commandNumberWeWaitFor == cmdNo) {
                            receivedPacket = ap;
                            waitPoint.notify();
                        }
                    }
                    break;
                }
                case PinPadCommand.RESPONSE_APDU_RECEIVED: {
                    synchronized (waitPoint) {
                        if (commandNumberWeWaitFor == cmdNo) {
                            receivedPacket = ap;
                            waitPoint.notify();
                        }
                    }
                    break;
                }
                case PinPadCommand.CHIPCARD_INSERTED_COMMAND: {
                    // Any CHIPCARD_INSERTED event discards the stored ATR, so a later awaitAtr
                    // waits for a fresh ATR_RECEIVED instead of returning one from an earlier card.
                    lastAtrSeen = null;
                    // A value of 1 counts as insertion; any other value skips the reset and
                    // ENACARD but still reaches a waiter below.
                    int insertRemove = ap.getParameter1B(2);
                    boolean cardPresent = (insertRemove == 1);
                    if (cardPresent) {
                        // A newly inserted card drops the amount, currency, type and PIN counter
                        // set for the previous card.
                        resetAllTransactionRelatedFields();
                        if ((commandNumberWeWaitFor == PinPadCommand.CARDDET_COMMAND)
                                || backgroundMagReadEnabled) {
                            // ENACARD is sent from a separate thread so the listener returns
                            // without blocking the event loop on the reader's reply.
                            Thread t = new Thread() {

                                public void run() {
                                    ApplicationPacket enable = new ApplicationPacket(PinPadCommand.ENACARD_COMMAND);
                                    try {
                                        exchangeWithScrExpectOk(enable);
                                    } catch (BaseException ex) {
                                        cat.error("In trouble, couldnt enable mag reader", ex);
                                    }
                                }
                            };
                            t.start();
                        }
                    }
                    // Also wakes a thread waiting for CHIPCARD_INSERTED, such as the installation
                    // thread waiting with no time limit.
                    synchronized (waitPoint) {
                        if (commandNumberWeWaitFor == cmdNo) {
                            receivedPacket = ap;
                            waitPoint.notify();
                        }
                    }

                    break;
                }
                default:
                    cat.warn("Received unhandled event from cardreader");
                }
            }
        });

        this.amSynced = true;
        // Transaction settings from before open are discarded.
        resetAllTransactionRelatedFields();
        open = true;
        cat.debug("Open succeeded");
    }

    /**
     * open is cleared first, so later protocolLayer calls answer "Not open"; both links are
     * disposed and nulled so a later open builds new ones.
     */
    public void close()
    {
        open = false;
        if (pinpadService!=null) {
            pinpadService.dispose();
        }
        if (scrService!=null) {
            scrService.dispose();
        }
        scrService = null;
        pinpadService = null;
    }

    /**
     * Synchronized, so only one APDU exchange runs at a time per instance. It never throws: any
     * exception becomes a ResponseApdu built from its message, for example a call before open
     * yields one built from "Not open".
     */
    public synchronized byte[] protocolLayer(byte[] command, int timeout)
    {
        ResponseApdu r;
        try {
            if (!open)
            {
                throw new IllegalStateException("Not open");
            }
            CommandApdu cmd = new CommandApdu(command);
            cat.debug("protocol Layer called with cmd:" + cmd);
            r = protocolLayerInner(cmd, timeout);
            if (r == null)
            {
                // Sends a null result through the catch below, so the caller still gets an error
                // response instead of null.
                throw new NullPointerException("protocolLayer() returned null");
            }
        }
        catch (Exception e)
        {
            cat.error("protocol layer reached exception", e);
            // Falls back to toString when the exception has no message.
            r = new ResponseApdu(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        cat.debug("protocolLayer returns:"+r);        
        return r.getApdu();
    }

    /**
     * Interrupts only the thread registered in waitingThread; its wait then throws
     * InterruptedException, which callers turn into COMMAND_WAS_CANCELLED. Does nothing if no
     * thread waits.
     */
    public void interruptTransportLayer()
    {
        synchronized (waitPoint)
        {
            if (waitingThread != null) {
                waitingThread.interrupt();
            }
        }
    }

    /**
     * Right after open this answers true without I/O. After resetSynced it reads the
     * POWER_ON_DETECTION register and returns true when parameter 4 is 0. A rejected read gives
     * false, and any other failure gives true.
     */
    public boolean hasSyncedForFirstTime()
    {
        if (amSynced) {
            return amSynced;
        }
        ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.MPA_READ_COMMAND);
        cmd.setParameterS(1, "POWER_ON_DETECTION");
        cmd.setParameterS(2, "");
        ApplicationPacket rsp = null;
        try
        {
            rsp = exchangeWithPinpadExpectOk(cmd);
            return rsp.getParameter1B(4) == 0;
        } catch (ProtocolLayerException ple) {
            cat.warn("Work around for missing register: POWER_ON_DETECTION");
            return false;
        } catch (Exception ex) {
            // not supported
            return true;
        }
    }

    /**
     * Writes the POWER_ON_DETECTION flag on the pin pad, logging on failure, and in either case
     * clears amSynced so the next hasSyncedForFirstTime asks the device.
     */
    public void resetSynced()
    {
        ApplicationPacket mpaWrite = new ApplicationPacket(PinPadCommand.MPA_WRITE_COMMAND);
        mpaWrite.setParameterS(1, "POWER_ON_DETECTION"); // name of flag
        mpaWrite.setParameter2B(2, 1);
        mpaWrite.setParameter(3, new byte[]{});
        mpaWrite.setParameter2B(4, 1);
        mpaWrite.setParameter1B(5, 0x9);
        mpaWrite.setParameter(6, new byte[]{});
        try
        {
            exchangeWithPinpadExpectOk(mpaWrite);
        } catch (BaseException ex1) {
            cat.error("Failed setting flag for POWER_ON_DETECTION");
        }
        this.amSynced = false;
    }

    /**
     * Accepts 0 to Integer.MAX_VALUE; for example 2147483648 is rejected. The holder is created
     * before the checks, so a rejected call still leaves an empty TransactionData behind.
     */
    public synchronized void setAmount(long amount)
    {
        if (transactionData==null) transactionData = new TransactionData();
        if (amount>Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Can't handle amounts so big");
        }
        if (amount<0) {
            throw new IllegalArgumentException("Can't handle negative amount");
        }
        // The range checks above make the cast to int keep the value unchanged.
        transactionData.setAmount((int)amount);
    }

    public void setCashbackAmount(long cashbackAmount)
    {
        // nothing to do
    }

    public synchronized void setCurrencyCode(int code)
    {
        if (transactionData==null) transactionData = new TransactionData();
        transactionData.setCode(code);
    }

    /**
     * Any nonzero type is logged but still stored, for example TransactionData.TYPE_REFUND (0x20).
     */
    public synchronized void setTransactionType(int type)
    {
        if (transactionData==null) transactionData = new TransactionData();
        if (type!=0) {
            cat.info("Only supporting Goods and services, but ignoring this");
        }
        transactionData.setType(type);
    }

    /**
     * Stores both values as given; no range check is made on retriesLeft.
     */
    public synchronized void setPinTryCounter(boolean firstAttempt, int retriesLeft)
    {
        if (transactionData==null) transactionData = new TransactionData();
        transactionData.setFirstAttempt(firstAttempt);
        transactionData.setRetriesLeft(retriesLeft);
    }

    public void setDebugOutputStream(FileOutputStream out)
    {
        CategoryFaker.setDebugOutputStream(out);
    }
    public void setDebugOn(boolean debuging)
    {
        CategoryFaker.setDebugOn(debuging);
    }

    /**
     * No status check; callers such as isCardPresent read parameter 1 themselves.
     */
    ApplicationPacket exchangeWithScr(ApplicationPacket cmd) throws BaseException
    {
        return scrService.sendAndReceiveApplicationPacket(cmd);
    }

    /**
     * Parameter 1 of the reply is the status: anything other than APRC_OK becomes a
     * ProtocolLayerException carrying CARD_READER_REJECTED_COMMAND, and an OK reply is returned
     * for its other parameters.
     */
    ApplicationPacket exchangeWithScrExpectOk(ApplicationPacket cmd, long timeout) throws BaseException
    {
        ApplicationPacket rsp = scrService.sendAndReceiveApplicationPacket(cmd, timeout);
        if (rsp.getParameter2B(1) != PinPadResponseCode.APRC_OK)
        {
            throw new ProtocolLayerException(ResponseApdu.CARD_READER_REJECTED_COMMAND);
        }
        return rsp;
    }

    ApplicationPacket exchangeWithScrExpectOk(ApplicationPacket cmd) throws BaseException
    {
        ApplicationPacket rsp = scrService.sendAndReceiveApplicationPacket(cmd);
        if (rsp.getParameter2B(1) != PinPadResponseCode.APRC_OK)
        {
            throw new ProtocolLayerException(ResponseApdu.CARD_READER_REJECTED_COMMAND);
        }
        return rsp;
    }

    /**
     * Pin pad exchange without a status check.
     */
    ApplicationPacket exchangeWithPinpad(ApplicationPacket cmd)throws BaseException
    {
        return pinpadService.sendAndReceiveApplicationPacket(cmd);
    }
    /**
     * Pin pad rejections also map to CARD_READER_REJECTED_COMMAND, the same response as the reader
     * variants.
     */
    ApplicationPacket exchangeWithPinpadExpectOk(ApplicationPacket cmd) throws BaseException
    {
        ApplicationPacket rsp = pinpadService.sendAndReceiveApplicationPacket(cmd);
        if (rsp.getParameter2B(1) != PinPadResponseCode.APRC_OK)
        {
            throw new ProtocolLayerException(ResponseApdu.CARD_READER_REJECTED_COMMAND);
        }
        return rsp;
    }

    ApplicationPacket exchangeWithPinpadExpectOk(ApplicationPacket cmd, long timeout) throws BaseException
    {
        ApplicationPacket rsp = pinpadService.sendAndReceiveApplicationPacket(cmd, timeout);
        if (rsp.getParameter2B(1) != PinPadResponseCode.APRC_OK)
        {
            throw new ProtocolLayerException(ResponseApdu.CARD_READER_REJECTED_COMMAND);
        }
        return rsp;
    }

    /**
     * Maps each outcome to a response APDU instead of throwing: a ProtocolLayerException is caught
     * before the general BaseException so the response it carries wins, other BaseExceptions
     * become SERIAL_PORT_NOT_RESPONDING, and an interrupt becomes COMMAND_WAS_CANCELLED.
     */
    private ResponseApdu protocolLayerInner(CommandApdu command, int timeout)
    {
        if (command.isNull())
        {
            // An empty or unparsable command is answered with INVALID_INSTRUCTION without touching
            // either device.
            return ResponseApdu.INVALID_INSTRUCTION;
        }
        // The STS CLA goes to the STS command handler; anything else is sent to the card as an
        // APDU.
        if (command.getCLA() == CommandApdu.STSCLA)
        {
            try
            {
                return stsCommandHandler.handleStsCommand(command,timeout);
            }
            catch (ProtocolLayerException ple)
            {
                return ple.getResponseApdu();
            }
            catch (BaseException be)
            {
                return ResponseApdu.SERIAL_PORT_NOT_RESPONDING;
            }
            catch (InterruptedException ex)
            {
                return ResponseApdu.COMMAND_WAS_CANCELLED;
            }
        }
        return iccExchangeApdu(command, timeout);

    }

    /**
     * Two stages: the reader's immediate reply must be APRC_OK, then the RESPONSE_APDU_RECEIVED
     * event must arrive within the timeout. A timeout of 0 waits until notified or interrupted, as
     * Object.wait(0) does.
     */
    public ResponseApdu iccExchangeApdu(CommandApdu cmdApdu, long timeout)
    {
        // Sends the APDU with SEND_APDU and waits for the answer as a separate
        // RESPONSE_APDU_RECEIVED event.
        ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.SEND_APDU);
        cmd.setParameter1B(1, 1);
        cmd.setParameter(2, cmdApdu.getBytes());

        // waitPoint is held from before the send. An answer event that arrives early blocks in the
        // listener until wait() releases the monitor, and by then the wait target is set, so the
        // event is not missed.
        synchronized (waitPoint)
        {
            try {
                ApplicationPacket rsp = scrService.sendAndReceiveApplicationPacket(cmd);
                int rc = rsp.getParameter2B(1);
                if (rc != PinPadResponseCode.APRC_OK) {
                    return ResponseApdu.CARD_READER_REJECTED_COMMAND;
                }

                rsp = waitPointHandler(PinPadCommand.RESPONSE_APDU_RECEIVED, timeout);
                if (rsp == null)
                {
                    return ResponseApdu.TIMEOUT_HAS_EXPIRED;
                }
                // A nonzero code in parameter 3 of the event means the card exchange failed;
                // otherwise parameter 2 carries the response APDU bytes.
                int errorCode = rsp.getParameter2B(3);
                if (errorCode != 0)
                {
                    return ResponseApdu.CARD_READER_COMMUNICATIONS_ERROR;
                }
                return new ResponseApdu(rsp.getParameter(2));
            } catch (BaseException ex1) {
                return ResponseApdu.SERIAL_PORT_NOT_RESPONDING;

            } catch (InterruptedException ex) {
                // An interrupt while we wait for the response
                return ResponseApdu.COMMAND_WAS_CANCELLED;
            }
        }
    }

    byte[] awaitAtr() throws InterruptedException, ProtocolLayerException
    {
        // Returns an ATR already seen without waiting; otherwise it waits up to 5000 ms for an
        // ATR_RECEIVED event, and no ATR by then is a timeout.
        synchronized (waitPoint) {
            if (lastAtrSeen==null) {
                // Waits up to 5000 ms; the result is not used because the listener stores the ATR
                // in lastAtrSeen, which is checked again below.
                waitPointHandler(PinPadCommand.ATR_RECEIVED, 5000);
            }
            if (lastAtrSeen==null) {
                throw new ProtocolLayerException(ResponseApdu.TIMEOUT_HAS_EXPIRED);
            }
            return lastAtrSeen.getParameter(2);
        }
    }

    /**
     * Makes the next awaitAtr wait for a new ATR_RECEIVED event instead of returning the stored
     * one.
     */
    void dropLastAtrSeen()
    {
        synchronized (waitPoint)
        {
            lastAtrSeen = null;
        }
    }

    /**
     * Only the transaction settings are cleared; the next setter creates a fresh TransactionData
     * with its defaults.
     */
    void resetAllTransactionRelatedFields() {
        transactionData = null;
    }

    /**
     * Parks the caller until a listener delivers the event numbered commandNumberToWaitFor, the
     * timeout in ms passes (0 means no limit), or the thread is interrupted. Only one thread may
     * wait at a time; a second caller gets IllegalThreadStateException. Returns null when nothing
     * matching arrived.
     */
    ApplicationPacket waitPointHandler(int commandNumberToWaitFor, long timeout) throws InterruptedException {

        synchronized (waitPoint)
        {
            if (waitingThread!=null) {
                cat.fatal("sync error. Arrived here by thread:"+Thread.currentThread().getName()+" already waiting:"+waitingThread.getName());
                throw new IllegalThreadStateException();
            }
            commandNumberWeWaitFor = commandNumberToWaitFor;
            // Cleared so a packet left over from an earlier wait is never returned.
            receivedPacket = null;
            try
            {
                waitingThread = Thread.currentThread();
                waitPoint.wait(timeout);
            }
            finally
            {
                // Reset even when wait is interrupted, so the next waiter is not rejected and
                // listeners stop matching this event number.
                waitingThread = null;
                commandNumberWeWaitFor = 0;
            }
        }
        return receivedPacket;
    }

    /**
     * Sends POWER_ICCI on the reader link; APRC_OK means a card is present. Link failures
     * propagate as BaseException.
     */
    boolean isCardPresent() throws BaseException
    {
        ApplicationPacket cmd =
            new ApplicationPacket(PinPadCommand.POWER_ICCI);
        // APRC_OK in the reply to POWER_ICCI is taken as card present; any other status as absent.
        cmd.setParameter1B(1, 1);
        cmd.setParameter1B(2, 3);
        ApplicationPacket rsp = exchangeWithScr(cmd);
        return rsp.getParameter2B(1) == PinPadResponseCode.APRC_OK;
    }

    boolean isBackgroundMagReadEnabled()
    {
        synchronized (waitPoint)
        {
            return backgroundMagReadEnabled;
        }
    }

    /**
     * Also drops any stored CARDDET, so an event from before the change is not reported
     * afterwards.
     */
    void setBackgroundMagReadEnabled(boolean backgroundMagReadEnabled)
    {
        synchronized (waitPoint)
        {
            lastCardDetected = null;
            this.backgroundMagReadEnabled = backgroundMagReadEnabled;
        }
    }

    /**
     * May return null when no setter has run since open or since the last card insertion.
     */
    public TransactionData getTransactionData() {
        return transactionData;
    }
    
    /**
     * Returns the stored CARDDET only once: the field is cleared, so a second call returns null
     * until a new CARDDET arrives.
     */
    public ApplicationPacket getLastCardDetected()
    {
        synchronized (waitPoint)
        {
            ApplicationPacket rv = lastCardDetected;
            lastCardDetected = null;
            return rv;
        }
    }

    // =======================================================================
    // Various utility methods
    // =======================================================================

    /**
     * Sends s as a text command to the pin pad, prefixed with escape sequences.
     * @param s
     *            the text to show
     * @throws BaseException
     */
    final void writeToPinPad(String s) throws BaseException {
        ApplicationPacket text = new ApplicationPacket(PinPadCommand.DISPTEXT_COMMAND);
        text.setParameterS(1,  "\033B\033P" + s);
        // Throws ProtocolLayerException when the pin pad does not answer APRC_OK.
        exchangeWithPinpadExpectOk(text);
    }

    /**
     * Should be called with a TECHNICIAN_CARD_INSERTED ApplicationPacket.
     * This method is called in the handling of the TECHNICIAN_CARD_INSERTED event, but
     * we needed the eventloop to continue while the actual installation protocol runs. Starts a
     * thread for that, and then calls innerHandleInstallation
     * @param tci
     */
    final void handleInstallation(final ApplicationPacket tci)
    {
        // After success or failure, CONFIGURE_ICCI is sent. Then the thread waits without time
        // limit for the next CHIPCARD_INSERTED event before asking for a restart. If another
        // thread is already waiting, the outer catch logs the failure.
        Thread t = new Thread() {
            public void run() {
                final String commonReminder = "\n\n  Remove Card";
                try {
                    try
                    {
                        // The display is written with empty text before the exchange starts.
                        writeToPinPad("");
                        innerHandleInstallation(tci);
                        writeToPinPad("   Activation\n      done" + commonReminder);
                    }
                    catch (BaseException e)
                    {
                        cat.error("Secured installation failed", e);
                        writeToPinPad("   Activation\n     failed" + commonReminder);
                    }

                    // A rejected CONFIGURE_ICCI jumps to the outer catch, skipping the wait and
                    // the restart message.
                    ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.CONFIGURE_ICCI);
                    cmd.setParameter1B(1, 1);
                    cmd.setParameter1B(2, 1);
                    cmd.setParameter1B(3, 0);
                    exchangeWithScrExpectOk(cmd);
                    // Waits with no time limit until the reader sends its next CHIPCARD_INSERTED
                    // event; if another thread is already waiting, waitPointHandler throws and the
                    // outer catch logs it.
                    waitPointHandler(PinPadCommand.CHIPCARD_INSERTED_COMMAND, 0);

                    writeToPinPad(" Reboot/restart\n    Payment\n   Application");
                } catch (Exception e) {
                    cat.error("Outer sec inst failed", e);
                }
            }
        };
        // This name appears in the fatal "sync error" log of waitPointHandler when two waiters
        // collide.
        t.setName("SecureInst");
        t.start();
    }
    
    /**
     * Runs the key installation as a fixed chain that alternates between the devices, with output
     * parameters of one step sent as input of the next on the other device. Any non-OK reply
     * throws ProtocolLayerException and ends the chain; earlier steps are not undone.
     */
    final void innerHandleInstallation(ApplicationPacket tci)
    throws IllegalArgumentException,
            BaseException
    {
        // Anything other than a TECHNICIAN_CARD_INSERTED packet is rejected before any device is
        // contacted.
        if (tci.getCommandNumber()!=PinPadCommand.TECHNICIAN_CARD_INSERTED) {
            throw new IllegalArgumentException("To be called with a TECHNICIAN_CARD_INSERTED command");
        }
        ApplicationPacket ap = new ApplicationPacket(PinPadCommand.START_INSTALLATION_EPP_COMMAND);
        // copy the inparams
        ap.setParameter(1, tci.getParameter(1));
        ap.setParameter(2, tci.getParameter(2));
        // Integer.MAX_VALUE ms is 2147483647 ms, about 24.8 days, so this step waits almost
        // without limit.
        ApplicationPacket rsp = exchangeWithPinpadExpectOk(ap, Integer.MAX_VALUE);
        byte [] f1 = rsp.getParameter(2);

        ap = new ApplicationPacket(PinPadCommand.START_INSTALLATION_SCR_COMMAND);
        ap.setParameter(1, f1);
        // The reader's answer to the pin pad's output is sent back to the pin pad for
        // verification.
        rsp = exchangeWithScrExpectOk(ap);
        byte [] f2 = rsp.getParameter(2);

        ap = new ApplicationPacket(PinPadCommand.VERIFY_INSTALLATION_COMMAND);
        ap.setParameter(1, f2);
        rsp = exchangeWithPinpadExpectOk(ap);

        ap = new ApplicationPacket(PinPadCommand.START_EXCHANGE_COMMAND);
        // The pin pad's answer carries a certificate in parameter 2 and a signature in parameter
        // 3, both forwarded to the reader.
        rsp = exchangeWithPinpadExpectOk(ap, 10000);
        byte [] cert_pp = rsp.getParameter(2);
        byte [] signature = rsp.getParameter(3);

        ap = new ApplicationPacket(PinPadCommand.RX_PP_CERT_COMMAND);
        ap.setParameter(1, cert_pp);
        ap.setParameter(2, signature);
        rsp = exchangeWithScrExpectOk(ap,15000);
        byte [] cert_cr= rsp.getParameter(2);
        signature = rsp.getParameter(3);

        ap = new ApplicationPacket(PinPadCommand.GENERATE_KEK_COMMAND);
        ap.setParameter(1, cert_cr);
        ap.setParameter(2, signature);
        // The reader's certificate and signature go back to the pin pad, which returns the
        // encrypted key and its signature for the reader.
        rsp = exchangeWithPinpadExpectOk(ap, 15000);
        byte [] enc_kek = rsp.getParameter(2);
        signature = rsp.getParameter(3);

        ap = new ApplicationPacket(PinPadCommand.RX_KEK_COMMAND);
        ap.setParameter(1, enc_kek);
        ap.setParameter(2, signature);
        rsp = exchangeWithScrExpectOk(ap, 10000);

        ap = new ApplicationPacket(PinPadCommand.GENERATE_PTK_COMMAND);
        rsp = exchangeWithPinpadExpectOk(ap);
        byte [] enc_ptk = rsp.getParameter(2);

        ap = new ApplicationPacket(PinPadCommand.RX_PTK_COMMAND);
        ap.setParameter(1, enc_ptk);
        // Only the status of this last reply is checked; its parameters are not read.
        rsp = exchangeWithScrExpectOk(ap);
    }
}
