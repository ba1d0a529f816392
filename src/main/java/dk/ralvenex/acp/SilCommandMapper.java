/*
 * Maps command numbers to names through a static HashMap filled once when the class loads,
 * returning "Unknown" for any number without an entry. Unlike PinPadCommandMapper it has no add
 * method, so the table cannot be extended through this class.
 */
package dk.ralvenex.acp;

import java.util.HashMap;

public class SilCommandMapper implements ICommandMapper {
		/**
		 * @see dk.ralvenex.acp.ICommandMapper#getCommandName(int)
		 */
		public String getCommandName(int commandNumber) {
				// A boxed Integer matches by value; e.g. 0x5 gives PURCHASE, while 0x2, skipped
				// between AMOUNT and STOP_TRANSACTION, gives "Unknown".
				Object o=map.get(new Integer(commandNumber));
				if(o==null)
						return "Unknown";
				else
						return (String)o;
		}
	
		/**
		 * Declared before the static block so it is initialized before the puts run; it is
		 * private, so nothing outside this class can change it.
		 */
		private static HashMap map=new HashMap();
	
		static {
		// Keys run from 0x0 to 0x61 with gaps and no repeats, so each put adds a new entry rather
		// than replacing one.
		map.put(new Integer(0x0),"MAGSTRIPE");
		map.put(new Integer(0x1),"AMOUNT");
		map.put(new Integer(0x4),"STOP_TRANSACTION");
		map.put(new Integer(0x5),"PURCHASE");
		map.put(new Integer(0x6),"REFUND");
		map.put(new Integer(0x7),"PAYMENT");
		map.put(new Integer(0x8),"SET_AMOUNT");
		map.put(new Integer(0x9),"APPROVE_SIGN");
		map.put(new Integer(0xA),"OPENTRANS");
		map.put(new Integer(0xB),"CLOSETRANS");
		map.put(new Integer(0xD),"OPEN_DEV");
		map.put(new Integer(0xE),"CLOSE_DEV");
		map.put(new Integer(0x10),"GET_LOCAL_PIN");
		map.put(new Integer(0x11),"LOCAL_VER");
		map.put(new Integer(0x12),"WRITE_DATA");
		map.put(new Integer(0x13),"READ_DATA");
		map.put(new Integer(0x1E),"VERIFY_SIGN");
		map.put(new Integer(0x28),"QUERY");
		map.put(new Integer(0x29),"FLUSH");
		map.put(new Integer(0x2A),"SYNCHRONIZE");
		map.put(new Integer(0x2B),"DEV_STATE");
		map.put(new Integer(0x2C),"SW_UPDATE");
		map.put(new Integer(0x2D),"SW_UPDATE_STATUS");
		map.put(new Integer(0x2E),"CHECK_STOP_LIST");
		map.put(new Integer(0x2F),"PRINT_RECEIPT_COPY");
		map.put(new Integer(0x30),"RESET");
		map.put(new Integer(0x31), "LINK_NET");
		map.put(new Integer(0x39),"WRITE_STRING");
		map.put(new Integer(0x3A),"READ_IP");
		map.put(new Integer(0x3B),"WRITE_IP");		
		map.put(new Integer(0x3D),"CARD_DATA");
		map.put(new Integer(0x3E),"STATE_CHANGE");
		map.put(new Integer(0x3F),"RECEIPT_DATA");
		map.put(new Integer(0x40),"JOURNAL_DATA");
		map.put(new Integer(0x41),"DISPLAY_DATA");		
		map.put(new Integer(0x42),"REC_PRINTER_OK");
		map.put(new Integer(0x44),"TEST_EXT");
		map.put(new Integer(0x45),"TEST_DEV");
		map.put(new Integer(0x50),"CARD_INS_CORRECT");
		map.put(new Integer(0x51),"APPLICATION_LIST");
		map.put(new Integer(0x52),"MERCHANT_SELECT");
		map.put(new Integer(0x53),"APPLICATION_ID");
		map.put(new Integer(0x54),"APPLICATION_PAN");
		map.put(new Integer(0x55),"MERCHANT_INITIATIVE");
		map.put(new Integer(0x56),"PSAM_TRANS");
		map.put(new Integer(0x57),"LAST_TRANS_STATUS");
		map.put(new Integer(0x5A),"REFUND_NO_AMOUNT");
		map.put(new Integer(0x5B),"ORIGINAL_AUTHORIZATION");
		map.put(new Integer(0x5C),"TOKEN");
		map.put(new Integer(0x5D),"SUPPLEMENTARY_AUTHORIZATION");
		map.put(new Integer(0x5E),"CAPTURE");
		map.put(new Integer(0x5F),"REVERSAL");
		map.put(new Integer(0x60),"ORIGINAL_AUTHORIZATION_NO_AMOUNT");
		map.put(new Integer(0x61),"TRANS_DATA");
    }	
}
