/*
 * Maps command numbers to names through one static HashMap that a static initializer fills when
 * the class loads. getCommandName boxes the number as an Integer, looks it up and returns
 * "Unknown" when the number has no entry. add writes into the same static map, so an entry added
 * through any instance or subclass is seen by every instance, and adding an existing number
 * replaces the name stored for it.
 */
package dk.ralvenex.acp;

import java.util.HashMap;

public class PinPadCommandMapper implements ICommandMapper {
	/**
	 * @see dk.ralvenex.acp.ICommandMapper#getCommandName(int)
	 */
	public String getCommandName(int commandNumber) {
		// Integer keys compare by value, so a freshly boxed number finds its entry; e.g. 0x06
		// yields MPA_READ, while 0x08, which has no entry, yields "Unknown".
		Object o=map.get(new Integer(commandNumber));
		if(o==null)
			return "Unknown";
		else
			return (String)o;
	}
    
    /**
     * Add a command to the command map.
     * @param cmdNo		command number
     * @param cmdAsTxt	command name
     */
   protected void add(int cmdNo,String cmdAsTxt){
        // Callable only from subclasses or from classes in this package; a later add with the same
        // number wins over the name from the static table.
        map.put(new Integer(cmdNo),cmdAsTxt);
	}
	/**
	 * Declared above the static block, so Java initializes it first and the block's puts find a
	 * map rather than null.
	 */
	private static HashMap map=new HashMap();
	
	static {
		// Each key in this table appears once, so no put here overwrites an earlier one.
		map.put(new Integer(0x06),"MPA_READ");
		map.put(new Integer(0x07),"MPA_WRITE");
		map.put(new Integer(0x0A),"KEYTEST");
		map.put(new Integer(0x15),"GET_SUBVERSION_INFO");
		map.put(new Integer(0x16),"SWVERS");
		map.put(new Integer(0x17),"READSMID");
		map.put(new Integer(0x18),"KEYDET");
		map.put(new Integer(0x34),"BEEP");
		map.put(new Integer(0x35),"KBMASK");
		map.put(new Integer(0x3C),"ENACARD");
		map.put(new Integer(0x3D),"CARDDET");
		map.put(new Integer(0x3E),"DISCARD");
		map.put(new Integer(0x49),"KEYCLICK");
		map.put(new Integer(0x71),"SETDATE");
		map.put(new Integer(0x72),"GET_TRACK_DATA");
		map.put(new Integer(0x73),"BEEPVOLUME");
		map.put(new Integer(0x74),"SETLANGUAGE");
		map.put(new Integer(0x77),"TAPA_COMMAND");
		map.put(new Integer(0x7A),"CLEANUP");
		map.put(new Integer(0x7B),"START_LOADER");
		map.put(new Integer(0x87),"SETDATETIME");
		map.put(new Integer(0x88),"GETDATETIME");
		map.put(new Integer(0x89),"SET_TRACK_SELECT");
		map.put(new Integer(0x8D),"TAPA_VERI_OFFLINE_PIN_1");
		map.put(new Integer(0x8E),"TAPA_VERI_OFFLINE_PIN_2");
		map.put(new Integer(0xCA),"GET_LOADER_VERSION");
		map.put(new Integer(0xCC),"START_APPLICATION");
		map.put(new Integer(0xCD),"GET_LOADER_STAT");
		map.put(new Integer(0xCE),"DOWNLOAD_CODE");
		map.put(new Integer(0xD0),"ACTIVATE_APPLICATION");
		map.put(new Integer(0xFA),"CONFIGURE_ICC");
		map.put(new Integer(0xFB),"POWER_ICC");
		map.put(new Integer(0xFC),"ATR_RECEIVED");
		map.put(new Integer(0xFD),"CHIPCARD_INSERTED");
		map.put(new Integer(0xFE),"SEND_APDU");
		map.put(new Integer(0xFF),"RESPONSE_APDU_RECEIVED");
		// Keys from here on exceed 0xFF, so they cannot be reached by a caller that narrows the
		// command number to a single byte before looking it up.
		map.put(new Integer(0x370),"DISPTEXT");
		map.put(new Integer(0x404),"START_EXCHANGE");
		map.put(new Integer(0x405),"RX_PP_CERT");
		map.put(new Integer(0x406),"GENERATE_KEK");
		map.put(new Integer(0x407),"RX_KEK");
		map.put(new Integer(0x408),"GENERATE_PTK");
		map.put(new Integer(0x409),"RX_PTK");
		map.put(new Integer(0x410),"W_CAPK");
		map.put(new Integer(0x411),"S_CAPK");
		map.put(new Integer(0x412),"DO_SDA");
		map.put(new Integer(0x413),"W_ICC_PK");
		map.put(new Integer(0x414),"DO_DDA");
		map.put(new Integer(0x415),"MAKE_EMV_RNDNO");
		map.put(new Integer(0x416),"DO_CDA");
		map.put(new Integer(0x417),"W_ICCPIN_PK");
		map.put(new Integer(0x418),"STORE_ROLLBACK_DATA");
		map.put(new Integer(0x419),"SET_ROLLBACK_FLAG");
		map.put(new Integer(0x41A),"SEND_ENC_APDU");
        map.put(new Integer(0x41B),"RESTART");
		map.put(new Integer(0x420),"START_INSTALLATION_EPP");
		map.put(new Integer(0x421),"START_INSTALLATION_SCR");
		map.put(new Integer(0x422),"VERIFY_INSTALLATION");
		map.put(new Integer(0x428),"TECHNICIAN_CARD_INSERTED");		
		map.put(new Integer(0x710),"EMV_READ_LANGUAGE_SUPPORT");
        

        map.put(new Integer(0x720),"EMV_INITIATE_PIN_ENTRY");
        map.put(new Integer(0x721),"EMV_RETRY_PIN_ENTRY");
        map.put(new Integer(0x722),"EMV_CONFIRM_AMOUNT");
        map.put(new Integer(0x723),"EMV_TERMINATE_PIN_ENTRY");
        map.put(new Integer(0x724),"EMV_ECHO_TEXT");
        map.put(new Integer(0x725),"EMV_ECHO_CLEAR");
        map.put(new Integer(0x730),"EMV_GET_ENC_APDU");
        map.put(new Integer(0x731),"EMV_VERIFY_PLAIN_PIN");
        map.put(new Integer(0x732),"EMV_GET_ENC_PIN");
    }
}
