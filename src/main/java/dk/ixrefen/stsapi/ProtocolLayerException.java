/*
 * Exception carrying a ResponseApdu, so a catcher can recover the status, such as
 * CARD_READER_REJECTED_COMMAND.
 */
package dk.ixrefen.stsapi;

import dk.ralvenex.util.BaseException;

public class ProtocolLayerException extends BaseException {

	private ResponseApdu responseApdu;

	public ProtocolLayerException(ResponseApdu responseApdu) {
		this.responseApdu = responseApdu;
	}
	
	public ResponseApdu getResponseApdu() {
		return this.responseApdu;
	}
}
