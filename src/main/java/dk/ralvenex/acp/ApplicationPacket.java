package dk.ralvenex.acp;

import dk.ralvenex.util.ByteArray;
import dk.ralvenex.util.ByteArrayHelper;
import dk.ralvenex.util.StringHelper;

import java.util.Vector;

/**
 * An ACP packet. This class model the application layer of an ACP packet.
 * This is the layer where commands and responses and parameters exists.
 * Refer to specific documentation of acp commands for more on the format and meaning.
 * <p>
 * The client have several options reading the command number and reading the parameters.
 * All options from reading the buffer as-is to reading properly formatted data for a specific type.
 * <br>
 * <b>getBytes</b> reads data as-is.
 * <p>
 * getParameterS interprets data as string
 * <p>
 * getParameterXB read either one, two or four unsigned bytes and return to calling function.
 * <p>
 * The same concept is used when creating packets.
 *
 * <p>An instance of this class can be created in two ways.
 * <ol>
 * <li>Calling the default constructor. In this case the
 * mandatory properties must be set before the packet
 * can be used. </li>
 * <li> Calling the byte[] constructor to parse the
 * packet from byte[] form as read from a serial line.</li>
 *
 * </ol>
 */

public class ApplicationPacket {

  /*
   * the command number
   */
  private int commandNumber;

  /*
   * if true then this packet is a response otherwise a
   * command packet
   */
  private boolean isResponse;

  /*
   * each parameter is stored as an object
   */
  private Vector parameters;

  /*
   * when packet is created from an incomming packet it is cached
   * as a byte array and only the parameter positions are stored
   */
  private byte[] packetAsByteArray;

  /**
   * when packet is created from an incomming packet the parameter position pointers
   * are stored in this array.
   * this array contains one entry for each param and one entry marking the end of the buffer.
   */
  private int[] parameterPos;

  /**
   * number of parameters. Only used when the packet is create via packetArray
   */
  private int numberOfParameters;

  /**
   * Default ctor. No mandatory parameter specified.
   */
  public ApplicationPacket( ) {
    parameters = new Vector( );
  }

  /**
   * Create a packet with the given command number
   *
   * @param commandNumber the command number of the packet
   */
  public ApplicationPacket( int commandNumber ) {
    this( );
    setCommandNumber( commandNumber );
  }

  /**
   * create a packet from a byte array.
   * this constructor assumes that the two parameter length bytes are okay.
   * assumes both command and response packet.
   *
   * @param b the bytes the packet consists of. The array is kept, not copied.
   */
  public ApplicationPacket( byte[] b ) {
    /*
     * following the first two bytes are zero or more parameters
     * {len-msb, len-lsb, data(len bytes) }
     */

    if ( ( b == null ) || ( b.length < 2 ) ) {
      // The two command bytes are required. A packet with no parameters is exactly two bytes.
      throw new IllegalArgumentException( "Too little input data to parse" );
    }

    // Bit 7 of byte 0 is the response flag. The other 15 bits of bytes 0 and 1 form the command
    // number, so 0x80 0x12 is response 0x12.
    setResponse( ( b[0] & 0x80 ) == 0x80 );
    int tmpCmdNo = ( b[0] & 0x7f ) << 8;
    tmpCmdNo += ( b[1] & 0xff );
    setCommandNumber( tmpCmdNo );

    // The array is kept, not copied. getBytes returns this same array, and the getters read from
    // it, until a setter moves the parameters into a vector.
    this.packetAsByteArray = b;
    // Entry i holds the data start of parameter i+1. One more entry after the last holds an end
    // marker.
    this.parameterPos = new int[10];
    int pos = 2;
    this.numberOfParameters = 0;
    while ( pos < b.length ) {
      // Two length bytes must remain for the next parameter.
      if ( pos >= b.length - 1 ) {
        throw new IllegalArgumentException( "Input data do not contain two byte lengthfield for parameter number " + ( numberOfParameters + 1 ) );
      }
      int length = ( b[pos++] & 0xff );
      length <<= 8;
      length += ( b[pos++] & 0xff );

      // The +1 keeps room for the end marker written after the loop.
      if ( numberOfParameters + 1 >= parameterPos.length ) {
        int[] grown = new int[parameterPos.length * 2];
        System.arraycopy( parameterPos, 0, grown, 0, parameterPos.length );
        parameterPos = grown;
      }
      parameterPos[numberOfParameters] = pos;

      pos += length;
      numberOfParameters++;

    }
    // The marker is end+2, so next start - start - 2 gives every length, the last included. For 00
    // 01 | 00 02 AA BB | 00 01 CC the starts are 4 and 8 and the marker is 11. The lengths are
    // 8-4-2 = 2 and 11-8-2 = 1.
    parameterPos[numberOfParameters] = pos + 2;
    // A last length that runs past the array leaves pos beyond b.length and is rejected here.
    if ( b.length != pos ) {
      throw new IllegalArgumentException( "not a packet. Length mismatch" );
    }
  }


  private void initializeParameterVectorByByteArray( byte[] b ) {
    int pos = 2;
    int paramNo = 1;
    while ( pos < b.length ) {
      if ( pos + 1 >= b.length ) {
        throw new IllegalArgumentException( "Input data do not contain two byte lengthfield for parameter number " + paramNo );
      }
      int length = ( b[pos++] & 0xff );
      length <<= 8;
      length += ( b[pos++] & 0xff );

      byte[] value = new byte[length];
      System.arraycopy( b, pos, value, 0, length );
      setParameter( paramNo, value );
      pos += length;
      paramNo++;
    }
  }

  /**
   * Create the appropiate a response object for a command. The method
   * create a resonse object for the receiving command.
   * The property command number is coppied from the command. the
   * flag isResponse and parameter 1 is set.
   */
  public ApplicationPacket createResponse( ) {
    if ( isResponse ) {
      throw new UnsupportedOperationException( "cannot create response from respose" );
    }
    ApplicationPacket rsp = new ApplicationPacket( );
    rsp.setCommandNumber( this.commandNumber );
    rsp.setResponse( true );
    // Parameter 1 starts as two zero bytes. The command's own parameters are not copied.
    byte[] rc = new byte[2];
    rsp.setParameter( 1, rc );
    return rsp;
  }


  /**
   * compare with packet
   */
  public boolean equals( Object o ) {
    if ( ! ( o instanceof ApplicationPacket ) ) {
      return false;
    }
    ApplicationPacket ap = ( ApplicationPacket ) o;
    if ( ap.getCommandNumber( ) != commandNumber ) {
      return false;
    }
    if ( ap.isResponse( ) != isResponse ) {
      return false;
    }
    if ( ap.getParamCount( ) != getParamCount( ) ) {
      return false;
    }

    // Parameter bytes are compared, so a parsed packet and a built one with the same content are
    // equal. A null parameter compares as empty.
    for ( int paramNo = 1; paramNo <= getParamCount( ); paramNo++ ) {
      byte[] apval = ap.getParameter( paramNo );
      byte[] myval = this.getParameter( paramNo );
      if ( apval.length != myval.length ) {
        return false;
      }
      for ( int i = 0; i < myval.length; i++ ) {
        if ( apval[i] != myval[i] ) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * equal packets have the same command number
   */
  public int hashCode( ) {
    return commandNumber;
  }

  /**
   * return the entire command, including all parameters.
   * This method return the entire command, including bytes of the
   * parameters. The method will try to view the parameter as text
   * (i.e. it will interpret the parameter as text).
   */
  public String toString( ) {
    StringBuffer sb = new StringBuffer( );

    if ( isResponse ) {
      sb.append( "RSP:" );
    } else {
      sb.append( "CMD:" );
    }
    sb.append( Integer.toHexString( commandNumber ) );

    for ( int paramNo = 1; paramNo <= getParamCount( ); paramNo++ ) {
      sb.append( " P" );
      sb.append( paramNo );
      boolean doHex = false;
      byte[] value = getParameter( paramNo );
      if ( value.length != 0 ) {
        for ( int i = 0; i < value.length; i++ ) {
          int v = value[i] & 0xff;
          // A byte counts as text in 32..126 or 161..255, or as ESC (27) or LF (10). Any other
          // byte forces hex.
          if ( ( v < 32 || v > 126 ) && ( v < 161 || v > 255 ) && v != 27 && v != 10 ) {
            doHex = true;
            break;
          }
        }
      } else {
        doHex = true;
      }
      // Empty and one-byte values are always shown in hex. A printable one-byte value also gets
      // its text form.
      if ( doHex || value.length < 2 ) {
        sb.append( ByteArray.toString( value ) );
      }
      if ( !doHex ) {
        sb.append( "{\"" );
        // Decoded with the platform default charset.
        sb.append( new String( value ) );
        sb.append( "\"}" );
      }
    }
    return sb.toString( );
  }

  /** get the packet as a byte array.
   * This method return the entire command, including bytes of the
   * parameters and make a byte array.
   * @returns the form as byte array
   */
  public byte[] getBytes( ) {
    if ( packetAsByteArray != null ) {
      return packetAsByteArray;
    }
    // calculate size
    int size = 2;
    // Each parameter costs two length bytes plus its data, so one 3 byte parameter gives 2 + 2 + 3
    // = 7 bytes.
    final int pCount = this.getParamCount( );
    for ( int paramNo = 1; paramNo <= pCount; paramNo++ ) {
      size += 2;
      size += this.getParameter( paramNo ).length;
    }
    // make the byte array
    byte[] result = new byte[size];
    // setCommandNumber keeps the number within 15 bits, which leaves bit 7 of this byte free for
    // the response flag.
    result[0] = ( byte ) ( commandNumber >> 8 );
    if ( isResponse ) {
      result[0] |= 0x80; // set bit 7 for responses
    }
    result[1] = ( byte ) ( commandNumber );
    int pos = 2;
    for ( int paramNo = 1; paramNo <= pCount; paramNo++ ) {
      byte[] value = getParameter( paramNo );
      // Only 16 bits of each length are written, so a parameter must not exceed 65535 bytes.
      result[pos++] = ( byte ) ( value.length >> 8 ); //hi
      result[pos++] = ( byte ) ( value.length );      //lo
      System.arraycopy( value, 0, result, pos, value.length );
      pos += value.length;
    }
    return result;
  }

  /**
   * returns the command number. Bit 15 is not included
   */
  public int getCommandNumber( ) {
    return commandNumber;
  }

  /** returns true if this is a response. */
  public boolean isResponse( ) {
    return isResponse;
  }

  /** returns number of parameters */
  public int getParamCount( ) {
    if ( packetAsByteArray != null ) {
      return numberOfParameters;
    } else {
      return parameters.size( );
    }
  }

  /** return parameter as byte array
   * @param paramNo the parameter number. Minimum value is 1.
   *
   */
  public byte[] getParameter( int paramNo ) {
    if ( paramNo < 1 ) {
      throw new IllegalArgumentException( "paramNo<1" );
    } else if ( paramNo > getParamCount( ) ) {
      throw new IllegalArgumentException( "paramNo > param count" );
    }
    // The end marker makes this work for the last parameter too. A copy is returned here, while
    // built packets return the stored array.
    if ( packetAsByteArray != null ) {
      final int length = parameterPos[paramNo] - parameterPos[paramNo - 1] - 2;
      byte[] rv = new byte[length];
      System.arraycopy( packetAsByteArray, parameterPos[paramNo - 1], rv, 0, length );
      return rv;
    } else {
      Object o = parameters.elementAt( paramNo - 1 );
      // Null entries are gaps left by setParameter with a higher number.
      if ( o == null ) {
        // return empty array to simplify use
        return new byte[0];
      }
      return ( byte[] ) o;
    }
  }

  /** interpret parameter as unsigned byte.
   * the parameter is assumed to be 1 byte long
   * @param paramNo the parameter number. Minimum value is 1.
   *
   */
  public short getParameter1B( int paramNo ) {
    if ( paramNo < 1 ) {
      throw new IllegalArgumentException( "paramNo<1" );
    } else if ( paramNo > getParamCount( ) ) {
      throw new IllegalArgumentException( "paramNo > param count" );
    }

    // Reads straight from the parameter's start without checking its length. The parameter must
    // hold at least the bytes read.
    if ( packetAsByteArray != null ) {
      return ByteArrayHelper.byteArrayToByte( packetAsByteArray, parameterPos[paramNo - 1] );
    }
    byte[] ba = getParameter( paramNo );
    return ByteArrayHelper.byteArrayToByte( ba, 0 );
  }

  /** interpret parameter as a two byte value.
   * The parameter is assumed to consist of two bytes.
   *
   * @param paramNo the parameter number. Minimum value is 1.
   *
   */
  public int getParameter2B( int paramNo ) {
    if ( paramNo < 1 ) {
      throw new IllegalArgumentException( "paramNo<1" );
    } else if ( paramNo > getParamCount( ) ) {
      throw new IllegalArgumentException( "paramNo > param count" );
    }

    // As in getParameter1B, the parameter must hold at least two bytes.
    if ( packetAsByteArray != null ) {
      return ByteArrayHelper.byteArrayToShort( packetAsByteArray, parameterPos[paramNo - 1] );
    }
    byte[] ba = getParameter( paramNo );
    return ByteArrayHelper.byteArrayToShort( ba, 0 );
  }

  /** interpret parameter as unsigned int.
   * the parameter is assumed to be 4 bytes long
   * @param paramNo the parameter number. Minimum value is 1.
   *
   */
  public long getParameter4B( int paramNo ) {
    if ( paramNo < 1 ) {
      throw new IllegalArgumentException( "paramNo<1" );
    } else if ( paramNo > getParamCount( ) ) {
      throw new IllegalArgumentException( "paramNo > param count" );
    }
    if ( packetAsByteArray != null ) {
      // As in getParameter1B, the parameter must hold at least four bytes.
      return ByteArrayHelper.byteArrayToInt( packetAsByteArray, parameterPos[paramNo - 1] );
    }
    byte[] ba = getParameter( paramNo );
    return ByteArrayHelper.byteArrayToInt( ba, 0 );
  }

  /** interpret the parameter as string.
   * @param paramNo the parameter number. Minimum value is 1.
   *
   */
  public String getParameterS( int paramNo ) {
    if ( paramNo < 1 ) {
      throw new IllegalArgumentException( "paramNo<1" );
    } else if ( paramNo > getParamCount( ) ) {
      throw new IllegalArgumentException( "paramNo > param count" );
    }
    if ( packetAsByteArray != null ) {

      return StringHelper.getString( packetAsByteArray, parameterPos[paramNo - 1],
       ( parameterPos[paramNo] - parameterPos[paramNo - 1] - 2 ) );
    }
    byte[] ba = getParameter( paramNo );
    return StringHelper.getString( ba );
  }
  // ------------------------ SETTER -------------------------------
  /**
   * sets the command number
   */
  public void setCommandNumber( int commandNumber ) {
    // Accepts 0..0x7fff. A negative number, or one using bit 15 or higher, fails the mask test.
    if ( ( commandNumber & 0x7fff ) != commandNumber ) {
      throw new IllegalArgumentException( "Command number do not fit in 15 bits" );
    }
    this.commandNumber = commandNumber;
  }

  /**
   * set isResponse
   *
   * @param isResponse true for response, false for command
   */
  public void setResponse( boolean isResponse ) {
    this.isResponse = isResponse;
  }

  /**
   * set the value of a parameter.
   *
   * @param paramNo the number of the parameter. First parameter has number 1.
   * @param paramValue  a byte array being the value. [0] is the first byte
   */
  public void setParameter( int paramNo, byte[] paramValue ) {
    if ( paramNo < 1 ) {
      throw new IllegalArgumentException( "paramNo<1" );
    }
    // A parsed packet gets its parameters as a vector first, and is built from that from now on.
    if ( packetAsByteArray != null ) {
      byte[] b = packetAsByteArray;
      packetAsByteArray = null;
      parameters = new Vector( );
      initializeParameterVectorByByteArray( b );
    }
    final int pos = paramNo - 1;
    // Setting parameter n past the current count pads with nulls. These read back as empty and are
    // written as zero-length parameters.
    if ( pos >= parameters.size( ) ) {
      parameters.setSize( pos + 1 );
    }
    // The array is stored, not copied, and getParameter hands the same array back.
    parameters.setElementAt( paramValue, pos );
  }

  /**
   * sets a parameter as a 1 byte unsigned integer.
   *
   * @param paramNo the number of the parameter. First parameter has number 1.
   * @param paramValue the value the parameter. */
  public void setParameter1B( int paramNo, short paramValue ) {
    byte[] ba = ByteArrayHelper.byteToByteArray( paramValue );
    setParameter( paramNo, ba );
  }

  /** sets a parameter as a 1 byte unsigned integer */
  public void setParameter1B( int paramNo, int paramValue ) {
    short val = ( short ) paramValue;
    if ( val != paramValue ) {
      throw new IllegalArgumentException( "paramValue should fit one byte" );
    }
    byte[] ba = ByteArrayHelper.byteToByteArray( ( short ) paramValue );
    setParameter( paramNo, ba );
  }

  /** sets a paramValue as a 2 byte unsigned integer.
   * @param paramNo the number of the parameter. First parameter has number 1.
   * @param paramValue the value the parameter. */
  public void setParameter2B( int paramNo, int paramValue ) {
    byte[] ba = ByteArrayHelper.shortToByteArray( paramValue );
    setParameter( paramNo, ba );
  }

  /** sets a paramValue as a 4 byte integer.
   * @param paramNo the number of the parameter. First parameter has number 1.
   * @param paramValue the value the parameter. */
  public void setParameter4B( int paramNo, long paramValue ) {
    byte[] ba = ByteArrayHelper.intToByteArray( paramValue );
    setParameter( paramNo, ba );
  }

  /** sets a paramValue as string.
   * @param paramNo the number of the parameter. First parameter has number 1.
   * @param paramValue the value the parameter. */
  public void setParameterS( int paramNo, String paramValue ) {
    byte[] ba = StringHelper.getBytes( paramValue );
    setParameter( paramNo, ba );
  }
} // ApplicationPacket
