/*
 * Status codes read with getParameter2B(1) from a reader reply; OfflinePinVerify branches on
 * APRC_OK and APRC_NO_KEY.
 */
package dk.ixrefen.stsapi;

public class PinPadResponseCode {
	  private PinPadResponseCode() { 
	    } ;
  protected static final int APRC_OK=0x00;
  protected static final int APRC_NORESPONSE=0x44;
  protected static final int APRC_NO_CARD=0x22;
  protected static final int APRC_REJECTED=0x2b;
  protected static final int APRC_PROTOCOL_ERROR=0x43;
  protected static final int APRC_NO_KEY=0x04;
}
