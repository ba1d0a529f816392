package dk.ixrefen.stsapi;

import dk.ralvenex.acp.ApplicationPacket;
import dk.ralvenex.util.BaseException;
import dk.ralvenex.util.ByteArray;
import dk.ralvenex.util.ByteArrayHelper;
import dk.ralvenex.util.StringHelper;

import java.util.Arrays;

import org.apache.log4j.Category;

/**
 * Maps STS command APDUs (class FF, instruction byte in INS) onto pinpad and SCR application
 * packets, and tracks whether the pinpad is in PIN entry mode.
 */
public class StsCommandHandler {

	private static final Category      cat 					         = Category.getInstance(StsCommandHandler.class);
	
	/**
	 * The protocol layer used for communicating with the real hardware
	 */
	private STSSerialProtocolLayer spl;

	/**
	 * The pinentry state indicates if pin entry is terminated or not.<p>
	 *  
	 * It is reset when the reader is reset, when pin entry is terminated
	 * or cancelled, and the next PIN entry command then initializes the 
	 * pinpad by sending the EMV_INITIATE_PIN_ENTRY command.
	 * 
	 */
	private boolean pinEntryState = false;

	/**
	 * Shares the same protocol layer, so PIN verification runs over the same pinpad and SCR links.
	 */
	private OfflinePinVerify opv;
	
	
	public StsCommandHandler(STSSerialProtocolLayer spl) {
		this.spl = spl;
		this.opv = new OfflinePinVerify(spl);
	}
	
	
	private static final CommandApdu STS_APDU_RESET_READER                           = new CommandApdu("FF00000000");
	
	/**
	 * Returns the full version string of the reader.<p> 
	 */
	private static final CommandApdu STS_APDU_READ_VERSION                           = new CommandApdu("FF00010000");

	
	/**
	 * Reads the EMV version (as read from the pinpad)<p>
	 */
	private static final CommandApdu STS_APDU_READ_EMVVERSION                        = new CommandApdu("FF00010100");
	private static final CommandApdu STS_APDU_READ_CAPABILITIES                      = new CommandApdu("FF00020000");
	private static final CommandApdu STS_APDU_CARD_INSERTION_STATUS                  = new CommandApdu("FF01000000");
	private static final CommandApdu STS_APDU_POWER_DOWN_CARD                        = new CommandApdu("FF02000000");
	private static final CommandApdu STS_APDU_POWER_UP_CARD                          = new CommandApdu("FF02010000");
	private static final CommandApdu STS_APDU_WARM_RESET_CARD                        = new CommandApdu("FF02020000");

	private ResponseApdu handleStsReaderCommands(CommandApdu command, int timeout) throws BaseException {

		// FF 00 00 00 00 - RESET COMPLETE.
		if (command.equals(STS_APDU_RESET_READER)) {
			// Transaction fields are cleared before anything is sent, so they end up cleared even
			// if a later reset step throws.
			spl.resetAllTransactionRelatedFields();
			
			// Reset the device
			ApplicationPacket rstCmd = new ApplicationPacket(PinPadCommand.RESTART);
			spl.exchangeWithPinpadExpectOk(rstCmd);
			// Cleared only after the pinpad accepted the reset, so the next PIN command starts
			// again with EMV_INITIATE_PIN_ENTRY rather than a retry.
			this.pinEntryState = false;
			
			// Print the ECHO record
			ApplicationPacket mpaWrite = new ApplicationPacket(PinPadCommand.MPA_WRITE_COMMAND);
			mpaWrite.setParameterS(1, "ECHO");
			mpaWrite.setParameter2B(2, 1);
			mpaWrite.setParameter(3, new byte[0]);
			mpaWrite.setParameter2B(4, 1);
			mpaWrite.setParameter1B(5, 0);
			mpaWrite.setParameter(6, new byte[0]);
			// The response is not checked here, unlike the ExpectOk exchanges that follow.
			spl.exchangeWithPinpad(mpaWrite);
			
			ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.CONFIGURE_ICCI);
			cmd.setParameter1B(1,1);
			cmd.setParameter1B(2,1);
			cmd.setParameter1B(3,0);
			spl.exchangeWithScr(cmd);
			
			// Always reset by setting default language
			ApplicationPacket setDefaultLang = new ApplicationPacket(PinPadCommand.SETLANGUAGE_COMMAND);
			setDefaultLang.setParameterS(1, "en");
			spl.exchangeWithPinpadExpectOk(setDefaultLang);
			
			// Always reset the volume.
			ApplicationPacket volCmd = new ApplicationPacket(PinPadCommand.BEEPVOLUME_COMMAND);
			volCmd.setParameter1B(1, 0x10);
			spl.exchangeWithPinpadExpectOk(volCmd);
			
			// Disable SCR-driver just in case it was enabled 
			ApplicationPacket disable = new ApplicationPacket(PinPadCommand.DISCARD_COMMAND);
			spl.exchangeWithScrExpectOk(disable);
			// Keeps the background-read flag consistent with the driver that was just disabled.
			spl.setBackgroundMagReadEnabled(false);
			
			// Check 3DES consistency
			ApplicationPacket keytest = new ApplicationPacket(PinPadCommand.KEYTEST_COMMAND);
			keytest.setParameterS(1, "PTK");
			// The reset result depends only on this check: OK when parameter 2 is equal from SCR
			// and pinpad. Any protocol-layer failure is reported the same as a mismatch.
			try {
				ApplicationPacket rspScr = spl.exchangeWithScrExpectOk(keytest);
				ApplicationPacket rspPP= spl.exchangeWithPinpadExpectOk(keytest);
				
				if (Arrays.equals(rspScr.getParameter(2), rspPP.getParameter(2))) {
					return ResponseApdu.OK;
				} else {
					return ResponseApdu.PIN_PAD_FAILURE_3DES_MISMATCH;
				}
			} catch (ProtocolLayerException ple) {
				return ResponseApdu.PIN_PAD_FAILURE_3DES_MISMATCH;
			}
			
			
		// FF 00 01 00 00 - READ READER VERSION STRING
		} else if (command.equals(STS_APDU_READ_VERSION)) {
			ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.SWVERS_COMMAND);
			ApplicationPacket pp = spl.exchangeWithPinpadExpectOk(cmd);
			ApplicationPacket scr = spl.exchangeWithScrExpectOk(cmd);
			// Yields the pinpad version, one space, then the SCR version.
			String result = pp.getParameterS(2) + " " + scr.getParameterS(2);
			
			return new ResponseApdu(result.getBytes(), ResponseApdu.OK);
			
		// FF 00 01 01 00 - READ ONLY EMV VERSION
		} else if (command.equals(STS_APDU_READ_EMVVERSION)) {
			ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.GET_SUBVERSION_INFO);
			cmd.setParameterS(1, "EMVEXT");
			ApplicationPacket pp = spl.exchangeWithPinpadExpectOk(cmd);
			return new ResponseApdu(pp.getParameter(2), ResponseApdu.OK);

		// FF 00 02 00 00 - READ READER CAPABILITIES
		} else if (command.equals(STS_APDU_READ_CAPABILITIES)) {
			ByteArray capabilities = new ByteArray();
			// Layout: 2-byte value, 4-byte value, six single bytes, the keypad characters, two
			// zero bytes, then "pinpadSMID-scrSMID" ending in a zero byte.
			capabilities.appendShort(0x167);
			capabilities.appendInt(1L);
			capabilities.append((byte)9);
			capabilities.append((byte)3);
			capabilities.append((byte)16);
			capabilities.append((byte)4);
			capabilities.append((byte)0);
			capabilities.append((byte)0);
			// Supported keypad characters
			capabilities.append(StringHelper.getBytes("0123456789*#\r\u001B\u00c1"));
			capabilities.append((byte)0);
			capabilities.append((byte)0);


			// get smid first from pinpad then from scr
			ApplicationPacket getSmid = new ApplicationPacket(PinPadCommand.READSMID_COMMAND);
			ApplicationPacket rsp = spl.exchangeWithPinpadExpectOk(getSmid);
			capabilities.append(rsp.getParameter(2));
			capabilities.append((byte) '-');
			rsp = spl.exchangeWithScrExpectOk(getSmid);
			capabilities.append(rsp.getParameter(2));
			capabilities.append((byte) 0);
			
			return new ResponseApdu(capabilities.getByteArray(), ResponseApdu.OK);
			
		} else {
			return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
	}
	
	
	private ResponseApdu handleStsCardPhysicalCommands(CommandApdu command, int timeout) throws BaseException {

		// FF 01 00 00 00 - CARD PRESENT CHECK
		if (command.equals(STS_APDU_CARD_INSERTION_STATUS)) {
			byte[] data = new byte[1];
			// 0xFF means a card is present, 0 means none.
			data[0] = spl.isCardPresent()?((byte)0xFF):0;
			return new ResponseApdu(data, ResponseApdu.OK);
		} else {
			return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
	}

	private ResponseApdu handleStsCardElectricalCommands(CommandApdu command, int timeout) throws InterruptedException, BaseException {
		
		// FF 02 00 00 00 - POWER DOWN CARD
		if (command.equals(STS_APDU_POWER_DOWN_CARD)) {
			ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.POWER_ICCI);
			cmd.setParameter1B(1,1); // Operate on card number 1
			cmd.setParameter1B(2,1); // Deactivate
			// Forget the ATR of the card being deactivated before the SCR is asked to act.
			spl.dropLastAtrSeen();
			ApplicationPacket rsp = spl.exchangeWithScr(cmd);
			int rc = rsp.getParameter2B(1);
			// Both APRC_OK and APRC_REJECTED count as success.
			if (rc == PinPadResponseCode.APRC_REJECTED || rc == PinPadResponseCode.APRC_OK) {
				return ResponseApdu.OK;
			} else {
				return ResponseApdu.CARD_READER_REJECTED_COMMAND;
			}
			
		// FF 02 01 00 00 - POWER UP CARD
		} else if (command.equals(STS_APDU_POWER_UP_CARD)) {
			ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.POWER_ICCI);
			cmd.setParameter1B(1,1); // Operate on card number 1
			cmd.setParameter1B(2,0); // Activate
			ApplicationPacket rsp = spl.exchangeWithScr(cmd);
			int rc = rsp.getParameter2B(1);
			if (rc == PinPadResponseCode.APRC_REJECTED || rc == PinPadResponseCode.APRC_OK) {
				byte[] atr = spl.awaitAtr();
				// An empty ATR is taken as no card, or a card not fully inserted.
				if (atr.length > 0) {
					return new ResponseApdu(atr, ResponseApdu.OK);
				} else {
					return ResponseApdu.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
				}
			} else {
				return ResponseApdu.CARD_READER_REJECTED_COMMAND;
			}

		// FF 02 02 00 00 - POWER RESET CARD
		} else if (command.equals(STS_APDU_WARM_RESET_CARD)) {
			ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.POWER_ICCI);
			cmd.setParameter1B(1,1); // Operate on card number 1
			cmd.setParameter1B(2,2); // Warm reset
			spl.dropLastAtrSeen();
			spl.exchangeWithScrExpectOk(cmd);
			
			byte[] atr = spl.awaitAtr();
			if (atr.length > 0) {
				return new ResponseApdu(atr, ResponseApdu.OK);
			} else {
				return ResponseApdu.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
			}

		} else {
			return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
	}

	private ResponseApdu handleStsCardInterfaceCommands(CommandApdu command, int timeout) throws InterruptedException, BaseException {

		// Only p1=02 for magstripe. // Return instruction not supported.
		if (command.getP1() != 2) {
			return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		
		switch (command.getP2()) {

			// FF 03 02 00 03 && data - SYNCHRONOUS MAGSTRIPE READ
			case 0: 
				if (spl.isBackgroundMagReadEnabled()) {
					return ResponseApdu.BACKGROUND_READ_STATE_ERROR;
				}
				ByteArray data = new ByteArray(command.getData());
				// Two timeout bytes plus at least one track byte are needed.
				if (data.length() < 3) {
					cat.error ("Data field of sync.mag.read have to have 3 bytes");
					throw new ProtocolLayerException(ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH);
				}
				int timeoutFromDataField = data.getShort(0);
				// A zero timeout becomes 10000, and 0xFFFF is passed on as 0.
				if (timeoutFromDataField == 0) {
					timeoutFromDataField = 10000;
				}
				if (timeoutFromDataField == 0xffff) {
					timeoutFromDataField = 0;
				}
				ByteArray tracksToRead;
				// Exactly three bytes ending in 0 select all tracks in the order 1, 2, 3.
				// Otherwise the data bytes after the timeout give the requested order.
				if (data.length() == 3 && data.get(2) == 0) {
					tracksToRead = new ByteArray("010203");
				} else {
					tracksToRead = new ByteArray (data.getByteArray(), data.length() - 2, 2);

					// Check for duplicates in the tracksToRead
					for (int i = 0; i < tracksToRead.length(); i ++) {
						for (int j = i + 1; j < tracksToRead.length(); j++) {
							if (tracksToRead.get(i) == tracksToRead.get(j)) {
								cat.debug("Found same track requested twice. At:" + i + " and at:" + j);
								// Return invalid parameters, since some tracks may have been listed twice.
								return ResponseApdu.INVALID_PARAMETERS;
							}
						}
					}
				}
				
				// Enable the SCR-driver and wait for a card to be detected.
				ApplicationPacket enable = new ApplicationPacket(PinPadCommand.ENACARD_COMMAND);
				spl.exchangeWithScrExpectOk(enable);
				ApplicationPacket cd = spl.waitPointHandler(PinPadCommand.CARDDET_COMMAND, timeoutFromDataField);
				// A null result means no card was detected within the timeout.
				if (cd == null) {
					return ResponseApdu.TIMEOUT_HAS_EXPIRED;
				}
				return buildResponseForReadingMagstribe(cd, tracksToRead);

			// FF 03 02 01 00 - ENABLE BACKGROUND READ
			case 1: 
				// The background state is not checked here, so enabling again just restarts
				// reception.
				if (command.getLC() != 0) {
					throw new ProtocolLayerException(ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH);
				}
				// Reset reception by enabling the SCR-driver.
				enable = new ApplicationPacket(PinPadCommand.ENACARD_COMMAND);
				spl.exchangeWithScrExpectOk(enable);
				spl.setBackgroundMagReadEnabled(true);
				return ResponseApdu.OK;

			// FF 03 02 02 00 - ASYNCHRONOUS READ (COLLECT TRACK DATA)
			case 2: 
				if (!spl.isBackgroundMagReadEnabled()) {
					return ResponseApdu.BACKGROUND_READ_STATE_ERROR;
				}
				if (command.getLC() != 0) {
					throw new ProtocolLayerException(ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH);
				}
				ApplicationPacket cardDet = spl.getLastCardDetected();
				if (cardDet == null) {
					return ResponseApdu.NO_MAG_DATA_AVAILABLE;
				}
				// Background reads always deliver tracks 1, 2 and 3 in that order. If building the
				// response throws, the driver is not re-enabled.
				ResponseApdu rsp = buildResponseForReadingMagstribe(cardDet, new ByteArray("010203"));
				// Re-enable the SCR-driver for the next card
				enable = new ApplicationPacket(PinPadCommand.ENACARD_COMMAND);
				spl.exchangeWithScrExpectOk(enable);
				
				return rsp;

			// FF 03 02 03 00 - DISABLE BACKGROUND READ
			case 3:
				if (!spl.isBackgroundMagReadEnabled()) {
					return ResponseApdu.BACKGROUND_READ_STATE_ERROR;
				}
				if (command.getLC() != 0) {
					throw new ProtocolLayerException(ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH);
				}
				// Disable SCR-driver
				ApplicationPacket disable = new ApplicationPacket(PinPadCommand.DISCARD_COMMAND);
				spl.exchangeWithScrExpectOk(disable);
				spl.setBackgroundMagReadEnabled(false);
				return ResponseApdu.OK;

			default:
				return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
	}


	private ResponseApdu buildResponseForReadingMagstribe(ApplicationPacket cardDet, ByteArray trackRequested) throws BaseException {
		int mask = cardDet.getParameter1B(1);
		ByteArray trackData = new ByteArray();
		// Look at the requestedTracks to determine in what order the tracks should be delivered.
		// Check in the mask, the presence of the track.
		// If track was read, then extract track data from scr, else report a status without data.
	    for(int i = 0; i < trackRequested.length(); i++) {
	    	byte t = trackRequested.get(i);
	    	// Bit (t-1) of the low nibble marks track t as read, and bit (t-1) of the high nibble
	    	// flags it otherwise. For example t=2 tests 0x02 and then 0x20. Every requested track
	    	// yields a status byte (0 read, 1 flagged, 2 neither) and a 2-byte length, then the
	    	// data when read.
	    	if ((1 << (t-1) & mask) != 0) {
	    		ApplicationPacket getTrack = new ApplicationPacket(PinPadCommand.GET_TRACK_DATA_COMMAND);
	    		getTrack.setParameter1B(1,(short) t);
	    		// status. yes, track data:
	    		ApplicationPacket rsp = spl.exchangeWithScrExpectOk(getTrack);
	    		trackData.append((byte)0);
	    		String tdata = rsp.getParameterS(2);
	    		trackData.appendShort(tdata.length());
	    		trackData.append(tdata.getBytes());
	    	} else {
	    		if ((16 << (t-1) & mask) != 0) {
	    			// track flagged in the upper half of the mask
	    			trackData.append(new byte[] {1,0,0});
	    		} else {
	    			trackData.append(new byte[] {2,0,0});
	    		}
	    	}
	    }
		
		return new ResponseApdu(trackData.getByteArray(), ResponseApdu.OK);
	}

	private ResponseApdu handleStsDisplayCommands(CommandApdu command, int timeout) throws BaseException {
		
		// Only support p1=00 other special commands
		if (command.getP1() != 0) {
			return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		// Any display command first leaves PIN entry mode, so the PIN prompt does not stay on
		// screen.
		if (this.pinEntryState) {
			terminatePinEntry();
		}

		ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.DISPTEXT_COMMAND);
		byte[] controlSequence;
		
		switch (command.getP2()) {

			// FF 04 02 00 00 - SHOW STATUS - NO CURSOR
			case 2: 
				// Switch text display on, cursors off
				controlSequence = new byte[] {0x1b,'Q'};
				// Each case is an ESC-prefixed control sequence; 'B' in case 4 precedes the same
				// 'P' used in case 3.
				break;
				
			// FF 04 03 00 00 - SHOW STATUS - BLINK CURSOR
			case 3: 
				// Switch text display on, cursors on, in blinking cursor mode
				controlSequence = new byte[] {0x1b,'P'};
				break;
				
			// FF 04 04 00 00 - SHOW STATUS - STEADY CURSOR
			case 4: 
				// Switch text display on, cursors on, in steady cursor mode
				controlSequence = new byte[] {0x1b,'B',0x1b,'P'};
				break;
				
			default: 
				return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		cmd.setParameter(1, controlSequence);
		spl.exchangeWithPinpadExpectOk(cmd);
		return ResponseApdu.OK;
	}

	private ResponseApdu handleStsDisplayTextCommand(CommandApdu command, int timeout) throws BaseException {
		// RESPONSE p1 p2 = {00 00} default (application defined) mode
		if (command.getP1() == 0 && command.getP2() == 0) {

			if (this.pinEntryState) {
				terminatePinEntry();
			}
			// Send text to the display

			ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.DISPTEXT_COMMAND);
			ByteArray data = new ByteArray(command.getData());
			
			byte column = data.get(0);
			byte row = data.get(1);
			ByteArray text;
			// Support ignoring row and column
			if (column == 0 && row == 0) {
				text = data.subArray(2, data.length() - 2);
			} else {
				text = new ByteArray("1B 41");
				// Position is 1-based and is sent as ASCII digits after ESC 'A'. For example
				// column 3, row 1 gives '2', '0'.
				text.append((byte)(column-1 + '0'));
				text.append((byte)(row-1 + '0'));
				text.append(data.getByteArray(), 2, data.length() - 2);
			}
			cmd.setParameter(1, text.getByteArray());
			spl.exchangeWithPinpadExpectOk(cmd);
			return ResponseApdu.OK;
		} else {
			return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
	}


	private ResponseApdu handleStsKeypadCommand(CommandApdu command, int timeout) throws InterruptedException, BaseException {
		if (command.getP1() != 0) {
			return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		switch (command.getP2()) {
			case 0:
				// Beep for the given duration; the second value is read but not used.
				ByteArray data = new ByteArray(command.getData());
				if (data.length() != 4) {
					return ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH;
				}
				int duration = data.getShort(0);
				data.getShort(2);
				ApplicationPacket cmd = new ApplicationPacket(PinPadCommand.KEYCLICK_COMMAND);
				// Milliseconds to 10 ms units, capped at 255. For example 3000 ms gives 300, sent
				// as 255. Values under 10 ms give 0.
				int dur10ms = duration / 10;
				if (dur10ms > 255)
					dur10ms = 255;
				cmd.setParameter1B(1, dur10ms);
				cmd.setParameter1B(2, 0);
				spl.exchangeWithPinpadExpectOk(cmd);
				return ResponseApdu.OK;
				
			case 1:
				// While already in PIN entry the data field is ignored and the pinpad gets a
				// retry, not a new setup.
				if (this.pinEntryState) {
					retryPinEntry();
				} else {
					// Setup pin entry with a plain pin entry, no card to validate at this time.
					String languageCode = new String(command.getData());
					if (languageCode.length() != 2) {
						return ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH;
					}
					initiatePinEntry(languageCode);
				}
				ApplicationPacket keyDet = spl.waitPointHandler(PinPadCommand.KEYDET_COMMAND, timeout);
				if (keyDet == null) {
					return ResponseApdu.TIMEOUT_HAS_EXPIRED;
				}
				int key = keyDet.getParameter1B(1);
				// Any key other than 'E' (reported as '\r' by the read-keypad command) cancels and
				// leaves PIN mode. After 'E' the state stays set, so the next PIN command retries.
				if (key != 'E') {
					this.pinEntryState = false;
					return ResponseApdu.CANCELLED;
				}
				return opv.performPlainPinVerification();
				
			case 2:
				// Enciphered offline PIN verification
				byte[] cmd2data = command.getData();
				// Data layout: 2-byte language code, 1-byte exponent code, then the modulus of at
				// least one byte.
				if (cmd2data.length<4) {
					return ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH;
				}
				String languageCode = new String(cmd2data, 0, 2);
				// Get exponent
				byte[] exponent;
				
				// Only 0x03 (exponent 3) and 0xFF (exponent 65537, bytes 01 00 01) are accepted.
				int expCode = (cmd2data[2] & 0xFF);
				switch (expCode) {
					case 0x03:
						exponent = new byte[]{3};
						break;
					case 0xff:
						exponent = new byte[]{1, 0, 1};
						break;
					default:
						cat.error("Rejected since exponent code was: " + expCode);
						return ResponseApdu.INVALID_TRANSMITTED_DATA;
				}
				byte[] modulus = new byte[cmd2data.length - 3];
				System.arraycopy(cmd2data, 3, modulus, 0, cmd2data.length - 3);

				// All data is parsed before the pinpad is touched, so malformed input never
				// changes the PIN state.
				if (this.pinEntryState) {
					retryPinEntry();
				} else {
					// Setup pin entry with an enciphered pin entry, and a card to validate
					initiatePinEntry(languageCode);
				}
				keyDet = spl.waitPointHandler(PinPadCommand.KEYDET_COMMAND, timeout);
				if (keyDet == null) {
					return ResponseApdu.TIMEOUT_HAS_EXPIRED;
				}
				key = keyDet.getParameter1B(1);
				if (key != 'E') {
					this.pinEntryState = false;
					return ResponseApdu.CANCELLED;
				}
				return opv.performEncipheredPinVerification(exponent, modulus);
				
			default:
				return ResponseApdu.INVALID_INSTRUCTION;
		}
	}


	private void initiatePinEntry(String languageCode) throws BaseException {

		// PIN entry may only be started once until it is terminated, cancelled or the reader is
		// reset.
		if (this.pinEntryState) {
			cat.warn("Asked to enter PIN entry while already in pin entry");
			throw new ProtocolLayerException(ResponseApdu.COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		
		TransactionData txData = spl.getTransactionData();
		if (txData == null) {
			cat.warn("Asked to enter PIN entry, but have no transaction data");
			throw new ProtocolLayerException(ResponseApdu.COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		
		// Go into pin entry mode
		ApplicationPacket initPin = new ApplicationPacket(PinPadCommand.EMV_INITIATE_PIN_ENTRY);
		// mode (type of pin entry)
		initPin.setParameter1B(1, 4);
		// page
		initPin.setParameter1B(2, 12);
		// control
		initPin.setParameter1B(3, 1);
		// language
		// Always set this to english for now
		languageCode = "en";
		initPin.setParameterS(4, languageCode);
		// retries left, 255 when unknown
		int retriesLeft = 255;
		// -1 from the transaction data means unknown and is sent as 255.
		if (txData.getRetriesLeft() != -1) {
			retriesLeft = txData.getRetriesLeft();
		}
		initPin.setParameter1B(5, retriesLeft);
		// Card type parameter
		int type = txData.getType(); 
		// A refund is sent as card type 3, any other type as 2.
		if (type == TransactionData.TYPE_REFUND) {
			initPin.setParameter1B(6, 3);
		} else {
			initPin.setParameter1B(6, 2);
		}
		
		ApplicationPacket rsp = spl.exchangeWithPinpad(initPin);
		int rc = rsp.getParameter2B(1);
		// APRC_NO_KEY is reported as a non-responding serial port; any other non-zero code as a
		// rejected command.
		if (rc == PinPadResponseCode.APRC_NO_KEY) {
			throw new ProtocolLayerException(ResponseApdu.SERIAL_PORT_NOT_RESPONDING);
		}
		if (rc != PinPadResponseCode.APRC_OK) {
			throw new ProtocolLayerException(ResponseApdu.CARD_READER_REJECTED_COMMAND);
		}
		
		// Set before the amount packet, so if that exchange fails a later display command still
		// terminates PIN entry.
		this.pinEntryState = true;
		ApplicationPacket amount = new ApplicationPacket(PinPadCommand.EMV_CONFIRM_AMOUNT);

		amount.setParameter4B(1, txData.getAmount());
		amount.setParameter2B(2, txData.getCode());
		// Uses the overridden code "en", not the caller's.
		amount.setParameterS(3, languageCode);
		byte[] unused = new byte[0]; 
		amount.setParameter(4, unused);
		spl.exchangeWithPinpadExpectOk(amount);
	}
	

	private void retryPinEntry() throws BaseException, ProtocolLayerException {
		if (!this.pinEntryState) {
			cat.warn("Asked to retry PIN while not in pin entry");
			throw new ProtocolLayerException(ResponseApdu.COMMAND_NOT_VALID_AT_THIS_POINT);
		}

		// Retry pin entry
		ApplicationPacket retry = new ApplicationPacket(PinPadCommand.EMV_RETRY_PIN_ENTRY);
		int retriesLeft = 255;
		TransactionData txData = spl.getTransactionData();
		if (txData.getRetriesLeft() != -1) {
			retriesLeft = txData.getRetriesLeft();
		}
		retry.setParameter1B(1, retriesLeft);
		spl.exchangeWithPinpadExpectOk(retry);
	}
	
	
	private void terminatePinEntry() throws BaseException {
		// Only logged; the terminate packet is sent regardless.
		if (!this.pinEntryState) {
			cat.info("Asked to terminate PIN mode while not in pin entry");
		}
		// Terminate pin entry
		ApplicationPacket terminate = new ApplicationPacket(PinPadCommand.EMV_TERMINATE_PIN_ENTRY);
		spl.exchangeWithPinpadExpectOk(terminate);
		
		this.pinEntryState = false;
	}
	

	private ResponseApdu handleStsReadKeypadCommand(CommandApdu command, int timeout)	throws BaseException {
		if (command.getP1() != 0 || command.getP2() != 0) {
			return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		
		long t = timeout;
		byte[] data = command.getData(); 
		if (data.length != 0) {
			if (data.length != 2) {
				return ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH;
			} else {
				// Two data bytes override the caller's timeout; an empty data field keeps it.
				t = ByteArrayHelper.byteArrayToShort(data);
			}
		}
		

		try {
			// Enable keyboard reception
			ApplicationPacket enable = new ApplicationPacket(PinPadCommand.KBMASK_COMMAND);
			enable.setParameter2B(1, 31744);
			spl.exchangeWithPinpadExpectOk(enable);
			// A null result means no key was pressed within the timeout.
			ApplicationPacket kd = spl.waitPointHandler(PinPadCommand.KEYDET_COMMAND, t);
			if (kd == null) {
				return ResponseApdu.TIMEOUT_HAS_EXPIRED;
			}
			int key = kd.getParameter1B(1);
			
			// Pinpad key codes 'A' to 'E' map onto the keypad characters listed in the
			// capabilities; any other code becomes '?'.
			switch(key) {
				case 'A': return new ResponseApdu(new byte[] {'*'}, ResponseApdu.OK);
				case 'B': return new ResponseApdu(new byte[] {'#'}, ResponseApdu.OK);
				case 'C': return new ResponseApdu(new byte[] {'\u001b'}, ResponseApdu.OK);
				case 'D': return new ResponseApdu(new byte[] {(byte) 0xC1}, ResponseApdu.OK);
				case 'E': return new ResponseApdu(new byte[] {'\r'}, ResponseApdu.OK);
				default: return new ResponseApdu(new byte[] {'?'}, ResponseApdu.OK);
			}
		} catch (InterruptedException e) {
			return ResponseApdu.COMMAND_WAS_CANCELLED;
		} finally {
			// Disable keyboard
			ApplicationPacket disable = new ApplicationPacket(PinPadCommand.KBMASK_COMMAND);
			disable.setParameter2B(1, 0);
			spl.exchangeWithPinpadExpectOk(disable);
		}
	}
	
	
	/**
	 * Handle opcode 0A Status and warning.<p>
	 * 
	 * 00 00 - Beep with default duration and frequency.<p>
	 * 00 00 && 4 data bytes - Beep with specified duration and frequency.<p>   
	 * 
	 * @param command
	 * @param timeout
	 * @return
	 * @throws BaseException If communication with pinpad fails, or if pinpad not responds with OK.
	 */
	private ResponseApdu handleStsStatusAndWarningCommands(CommandApdu command, int timeout) throws BaseException {
	     if (command.getP1() == 0x00 && command.getP2() == 0x00) {
	    	 
	    	 // Default is 1 second beep and 1000 Hz.
	    	 int duration = 1000;
	    	 int freq = 1000;
	    	 byte[] data = command.getData(); 
	    	 if (data.length > 0) {
				if (data.length != 4) {
					return ResponseApdu.INVALID_TRANSMITTED_DATA_LENGTH;
				}
				duration = ByteArrayHelper.byteArrayToShort(data, 0);
				freq = ByteArrayHelper.byteArrayToShort(data, 2);
	    	 }
	    	 
	    	 // Scale from ms to 10ms units.
	    	 ApplicationPacket beepCmd = new ApplicationPacket(PinPadCommand.BEEP_COMMAND);
	    	 // Milliseconds to 10 ms units, capped at 255 and at least 1. For example 25 ms gives
	    	 // 2, 5 ms gives 1, and 4000 ms gives 255.
	    	 int dur10ms = duration / 10;
	    	 if (dur10ms > 255) {
	    		 dur10ms = 255;
	    	 } else if (dur10ms == 0) {
	    		 dur10ms = 1;
	    	 }
			beepCmd.setParameter1B(1, dur10ms);
			beepCmd.setParameter1B(2, 0x01);
			beepCmd.setParameter1B(3, 0x01);
			// A zero frequency is raised to 1.
			if (freq == 0) {
				freq = 1;
			}
			beepCmd.setParameter2B(4, freq);
			spl.exchangeWithPinpadExpectOk(beepCmd);
			return ResponseApdu.OK;
			
	     } else {
	    	 return ResponseApdu.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
	     }
	}

	
	/**
	 * Dispatch an STS command to the handler for its instruction byte
	 * @throws BaseException 
	 * @throws InterruptedException 
	 */
	public ResponseApdu handleStsCommand(CommandApdu command, int timeout) throws InterruptedException, BaseException {
		// Validation runs before dispatch. Unknown INS values give INVALID_INSTRUCTION, while
		// handlers answer unsupported P1/P2 values with INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER.
		command.validateAsStCommandApdu();
		
		byte ins = command.getINS();
		switch (ins) {

			// Reader Command opcode 0
			case CommandApdu.INS_READER_COMMAND: return handleStsReaderCommands(command, timeout);

			// Card Physical Command opcode 1
			case CommandApdu.INS_CARD_PHYSICAL_COMMAND: return handleStsCardPhysicalCommands(command, timeout);

			// Card Electrical Command opcode 2
			case CommandApdu.INS_CARD_ELECTRICAL_COMMAND: return handleStsCardElectricalCommands(command, timeout);

			// Card Interface Command opcode 3
			case CommandApdu.INS_CARD_INTERFACE_COMMAND: return handleStsCardInterfaceCommands(command, timeout);

			// Display Command opcode 4
			case CommandApdu.INS_DISPLAY_COMMAND: return handleStsDisplayCommands(command, timeout);

			// Display Text Command opcode 5
			case CommandApdu.INS_DISPLAY_TEXT_COMMAND: return handleStsDisplayTextCommand(command, timeout);

			// Keypad Command opcode 8
			case CommandApdu.INS_KEYPAD_CONTROL_COMMAND: return handleStsKeypadCommand(command, timeout);

			// Read Keypad Command opcode 9
			case CommandApdu.INS_READ_KEYPAD_COMMAND: return handleStsReadKeypadCommand(command, timeout);

			// Status and warnings
			case CommandApdu.INS_STATUS_AND_WARNING_COMMAND: return handleStsStatusAndWarningCommands(command, timeout);
			
			// All unsupported instructions
			default: return ResponseApdu.INVALID_INSTRUCTION;

		}
	}
}
