package dk.ixrefen.stsapi;

import dk.ralvenex.util.ByteArray;

import java.util.Arrays;

/**
 * This class represents a command APDU according
 * to ISO-7816-4. 
 * <p>
 * The different APDU command always consists of a CLA, INS, p1, and p2 
 * parameter, which is stored into position 0,1,2, and 3 in teh array.
 * if LC !=0 then data[0] to data[LC -1 ] contain the data field and LE is 
 * at data[LC] .</p><p>
 * There are two special cases
 * 1) LC==0 and LE  !=0 we may have to append [00] before transmitting 
 *    the APDU
 * 2) LC=0 and LE==0 we may have to append [00 00] before transmittting
 */

public class CommandApdu {
  /**
   * The byte-array constructor stores the caller's array without copying, so changes to it show
   * through here and through getBytes.
   */
  private byte[] apdu_buffer;
  
  /**
   * CLA byte designating the STS MID. This version of the API 
   * only supports command sent to the master reader.
   */
  public static final byte STSCLA = (byte)0xFF;

  /**
   * Offsets of the header bytes, followed by Lc at offset 4 and data from offset 5.
   */
  private static final int CLASS = 0;
  private static final int INSTRUCTION = 1;
  private static final int P1 = 2;
  private static final int P2 = 3;
  public static final int LC = 4;  
  
  /**
   * Create a command APDU from a byte array. 
   * The implementation do not no how to handle le.
   * @param apdu a sts command APDU 
   */
  public CommandApdu(byte [] apdu) {    
    // Nothing is checked here; call validateAsStCommandApdu before relying on the layout.
    apdu_buffer = apdu;
  }

  /**
   * Create a command APDU from a hex string. 
   * The implementation do not no how to handle le.
   * @param hexString a sts command APDU encoded in a 
   * hex string. 
   */
  public CommandApdu(String hexString) {    
    apdu_buffer = new ByteArray(hexString,true).getByteArray();
  }

  /**
   * Validate the command APDU. It is checked that CLA =0xff (the STS CLA byte)
   * the array is of the correct length (at least 5 bytes), and that LE =0.
   * Notice we<b> always</b> assume that we need the LE,
   * field.
   * @throws IllegalArgumentException if the validation fail. the explication of
   * the exception is contained in the message. 
   */
  public void validateAsStCommandApdu()throws IllegalArgumentException{
    if (apdu_buffer.length < 5){
      throw new IllegalArgumentException("Command apdu too short");
    }    
    if (this.getCLA()!=STSCLA){
      throw new IllegalArgumentException("Not CLA=FF");
    }    
    // With a 5-byte APDU the last byte is offset 4, so this Le check also covers the byte read as
    // Lc.
    if (apdu_buffer[apdu_buffer.length -1] != 0){
      throw new IllegalArgumentException("Le has to be 00");
    }
    if (apdu_buffer.length  > 5){
      // Layout is 4 header bytes, Lc, Lc data bytes, then Le, so the length must be Lc + 6; e.g.
      // Lc 8 needs 14 bytes.
      if (this.getLC()!=apdu_buffer.length -6){
        throw new IllegalArgumentException("Lc do not match APDU length");
      }
    }
  }

  /**
   * Return CLA byte.
   */
  public byte getCLA() {    
    return  apdu_buffer[CLASS];
  }
  
  /**
   * Return INS byte
   */
  public  byte getINS() {    
    return  apdu_buffer[INSTRUCTION];
  }
     
  /**
   * Return P1 byte.
   */
  public byte getP1() {    
    return  apdu_buffer[P1];
  }
    
  /**
   * Return P2 byte.
   */
  public  byte getP2() {    
    return  apdu_buffer[P2];
  }
    
  /**
   * Return number of data bytes.
   */
  public  int  getLC() {    
    // A 5-byte APDU reports Lc 0, because its fifth byte is taken as Le. The & 0xff makes 0x80
    // read as 128, not -128.
    if (apdu_buffer.length > LC+1){
      return  apdu_buffer[LC] & 0xff ;      
    } else {
      return 0;
    }
  }
 
  public String toString() {
    StringBuffer ret = new StringBuffer("APDU_Buffer = ");
    if (apdu_buffer == null) {
      ret.append("null");
    } else {
      ret.append(ByteArray.toString(this.getBytes()));
    }
    return ret.toString();
  }

  /**
   * Test if the APDU is null.
   * @return true if the APDU contains no data.
   */
  public boolean isNull() {
    return apdu_buffer == null;
  }

  /**
   * Return the byte array.
   * @return the APDU as an array of bytes.
   */
  public byte[] getBytes() {
    return apdu_buffer;
  }

  /**
   * Return the data of the byte array.
   * @return the DATA field of the APDU command as an array of bytes.
   */
  public byte[] getData() {
    int lc = this.getLC();
	byte [] rsp = new byte[lc];
	// Data starts right after the Lc byte; e.g. 00 20 00 80 08 plus eight bytes plus 00 yields
	// those eight bytes.
	System.arraycopy(apdu_buffer,5,rsp,0,lc);
    return rsp;
  } 

  public boolean equals(Object o){
    if (!(o instanceof CommandApdu)){
      return false;
    }
    CommandApdu other = (CommandApdu) o;
    // Compares contents, so two APDUs built from equal bytes are equal; two null buffers also
    // compare equal.
    return Arrays.equals(other.apdu_buffer,this.apdu_buffer);
  } 


  public static final byte INS_READER_COMMAND =            (byte)0x00;  
  public static final byte INS_CARD_PHYSICAL_COMMAND =    (byte)0x01;
  public static final byte INS_CARD_ELECTRICAL_COMMAND =  (byte)0x02;
  public static final byte INS_CARD_INTERFACE_COMMAND =   (byte)0x03;
  public static final byte INS_DISPLAY_COMMAND =          (byte)0x04;
  public static final byte INS_DISPLAY_TEXT_COMMAND =     (byte)0x05;
  public static final byte INS_KEYPAD_CONTROL_COMMAND =   (byte)0x08;
  public static final byte INS_READ_KEYPAD_COMMAND =      (byte)0x09;
  public static final byte INS_STATUS_AND_WARNING_COMMAND = (byte)0x0A;

}
