package dk.ixrefen.stsapi;

import dk.ralvenex.acp.ApplicationPacket;
import dk.ralvenex.util.BaseException;

/** <p>
 * This class implements the algorithm described in [1] 3.2.2.2  'PIN Verification with
 * Triple-DES Enciphered PIN'.</p> 
 */
public class OfflinePinVerify {
	
    public static final String revision = "$Revision: 1.3 $";
    
    private STSSerialProtocolLayer spl;

    /**
     * Create an <code>OfflinePinVerify</code> given the protocol layer. This
     * is all the protocol layer, if any, needs from the <code>CardReaderAdapter</code>.
     * @param spl the protocol layer implementation used to
     * communicate with the terminal and the reader. 
     */
    public OfflinePinVerify(STSSerialProtocolLayer spl) {
        this.spl=spl;
    }

    /** <p>
     * This is the algorithm described in [1] 3.2.2.2. We assume that the pin block 
     * that goes into the APDU is already enciphered. </p>
     * An illustration is provided below: <pre>
     * Requester       STS                    SCR               ICC
     * 1: EMV_GET_ENC_APDU(reason,desc)
     *    reason = VERIFICATION_PIN
     * 2: GET_APP(KM)------------------>
     * 3: KM------------------------>
     * 4:                        intGET_ENC_APDU_PLAIN(KM,APDU)
     * 6:                        enc_apdu (APDU, data ,KM)
     * 7: enc_apdu-->
     * 8: CMD_SEND_ENC_APDU 
     *    (encapdu)------------------------------------->APDU
     * 9:                            SW1 SW2<-------------
     * 10:                   SW1||SW2
     * 11:response=OK
     * 12:desc=SW1||SW2
     * 13:Display String  </pre></p>
     *
     * @return if ok the sw1||sw2 of  the response APDU. If other ResponseApdu
     * then returned some kind of error occured.
     * @throws dk.ralvenex.util.BaseException
     */
    ResponseApdu performPlainPinVerification()
        throws BaseException {

      // KM is fetched first because it is parameter 1 of EMV_GET_ENC_APDU.
      byte [] km=getKMFromSecureCardReader();
	  
      ApplicationPacket getEncApduAp;
      ApplicationPacket getEncApduRsp;
      // 7 EMV_GET_ENC_APDU (in KM, in HEAD, in TAIL, out ENC(KM,APDU)) -------------------->
      getEncApduAp =
          new ApplicationPacket(
              PinPadCommand.EMV_GET_ENC_APDU);
      getEncApduAp.setParameter(1, km);
      getEncApduAp.setParameter(2, HEAD_APDU_PLAIN);
      getEncApduAp.setParameter(3, TAIL_APDU);
      // Parameter order is KM, APDU head, APDU tail; the enciphered APDU is returned in parameter
      // 2.
      getEncApduRsp = spl.exchangeWithPinpadExpectOk(getEncApduAp);
      byte[] encApdu = getEncApduRsp.getParameter(2);

      //12 CMD_SEND_ENC_APDU(in ENCAPDU) ---------------------------------
      ApplicationPacket sendEncApduAp;
      ApplicationPacket sendEncApduRsp;
      sendEncApduAp = new ApplicationPacket(PinPadCommand.SEND_ENC_APDU);
      sendEncApduAp.setParameter(
          1,
          encApdu);
      // Uses the non-OK-checking exchange so the status in parameter 1 can be mapped below.
      sendEncApduRsp = spl.exchangeWithScr(sendEncApduAp);

      int status = sendEncApduRsp.getParameter2B(1);

      // APRC_NO_KEY maps to PIN_PAD_FAILURE_3DES_MISMATCH, as in sendEncryptedApdu.
      if (status == PinPadResponseCode.APRC_NO_KEY) {
        return ResponseApdu.PIN_PAD_FAILURE_3DES_MISMATCH;
      }
      if (status == PinPadResponseCode.APRC_OK) {
        return new ResponseApdu(sendEncApduRsp.getParameter(2));
      }
      // Any other status throws instead of returning, unlike sendEncryptedApdu.
      throw new ProtocolLayerException(ResponseApdu.CARD_READER_REJECTED_COMMAND);
    }

    ResponseApdu performEncipheredPinVerification(
    	    byte[] publicExponent,
    	    byte[] modulus)
        throws BaseException {

      byte [] km=getKMFromSecureCardReader();
      // The card challenge must be read before ENC_GET_ENC_PIN, which takes it as parameter 1.
      byte[] unpredict=sendGetChallengeToICC();
  

      ApplicationPacket encGetEncPinAp;
      ApplicationPacket encGetEncPinRsp;
      // ENC_GET_ENC_PIN (in challenge, in exponent, in modulus, in KM, in HEAD, in TAIL, out ENC(KM,APDU)) -------------------->
      encGetEncPinAp =
          new ApplicationPacket(
              PinPadCommand.ENC_GET_ENC_PIN);
      encGetEncPinAp.setParameter(1, unpredict);
      encGetEncPinAp.setParameter(2, publicExponent);
      encGetEncPinAp.setParameter(3, modulus);      
      encGetEncPinAp.setParameter(4, km);
      // Lc becomes the modulus length in bytes; e.g. a 128-byte modulus gives 0x80. It is set in
      // a copy, as the static array is shared by every instance.
      byte[] headApduCrypt = HEAD_APDU_CRYPT.clone();
      headApduCrypt[headApduCrypt.length-1]=(byte)modulus.length;
      encGetEncPinAp.setParameter(5, headApduCrypt);
      encGetEncPinAp.setParameter(6, TAIL_APDU);
      encGetEncPinRsp = spl.exchangeWithPinpadExpectOk(encGetEncPinAp);
      byte[] encApdu = encGetEncPinRsp.getParameter(2);
      return sendEncryptedApdu(encApdu);
    }
    
    /**
     * Asks the card reader for the entry named "KM" with empty data; the key comes back in
     * parameter 4.
     */
    private byte[] getKMFromSecureCardReader()
    throws BaseException{
  //	2: GET_APP(KM)------------------>
  	  ApplicationPacket ap = new ApplicationPacket(PinPadCommand.MPA_READ_COMMAND);
  	  ap.setParameterS(1,"KM");
  	  ap.setParameter(2,new byte[0]);
  	  ApplicationPacket rsp = spl.exchangeWithScrExpectOk(ap);
  	  return rsp.getParameter(4);
    }
    
    
  
    
    private byte[] sendGetChallengeToICC() throws ProtocolLayerException,BaseException{
    	ResponseApdu rsp;
    	rsp = spl.iccExchangeApdu(GETCHALLENGE_APDU,2000L);
        byte[] rspBa = rsp.getApdu();
        // 10 bytes are 8 challenge bytes plus SW1 SW2. Both this failure and a non-9000 status are
        // reported as SERIAL_PORT_NOT_RESPONDING.
        if (rspBa.length != 10){
    			throw new ProtocolLayerException(ResponseApdu.SERIAL_PORT_NOT_RESPONDING);
        }
        if (rsp.getSw()!=0x9000){
    			throw new ProtocolLayerException(ResponseApdu.SERIAL_PORT_NOT_RESPONDING);        	
        }
        return rsp.getData();
     }
    
    
    private ResponseApdu sendEncryptedApdu(byte[] encApdu)
            throws BaseException {
        ApplicationPacket sendEncApduAp;
        ApplicationPacket sendEncApduRsp;
        sendEncApduAp = new ApplicationPacket(PinPadCommand.SEND_ENC_APDU);
        sendEncApduAp.setParameter(
            1,
            encApdu);
        sendEncApduRsp = spl.exchangeWithScr(sendEncApduAp);

        int status = sendEncApduRsp.getParameter2B(1);
                // APRC_OK carries the card's response APDU in parameter 2; every other status
                // becomes a fixed error APDU.
                switch (status)
                {
                case PinPadResponseCode.APRC_OK:
                    return new ResponseApdu(sendEncApduRsp.getParameter(2));
                case PinPadResponseCode.APRC_NO_KEY:
                	return ResponseApdu.PIN_PAD_FAILURE_3DES_MISMATCH;
                default:
                    return ResponseApdu.CARD_READER_REJECTED_COMMAND;
                }
    }

    /**
     * EMV VERIFY header: INS 20, P2 80 for a plaintext PIN block, Lc 8.
     */
    private static final byte[] HEAD_APDU_PLAIN = {(byte)0x00,(byte)0x20,(byte)0x00,(byte)0x80,(byte)0x08};
    /**
     * P2 88 for an enciphered PIN; each call sends a copy with the modulus length as its Lc.
     */
    private static final byte[] HEAD_APDU_CRYPT = {(byte)0x00,(byte)0x20,(byte)0x00,(byte)0x88,(byte)0x80};
    /**
     * Empty tail, so no Le byte follows the data.
     */
    private static final byte[] TAIL_APDU = new byte[0];
    /**
     * GET CHALLENGE with Le 00; as a 5-byte APDU its getLC is 0.
     */
    private static final CommandApdu GETCHALLENGE_APDU = new CommandApdu("00 84 00 00 00");
}
