package dk.ralvenex.acp;

/**
 * table driven CRC16 generator using the polynom 0x8005.
 */
public class CRC16 {

  private short[] CRCTable;

  /**
   * constructor. build table.
   *
   */
  public CRC16( ) {
    buildCRCTable( );
  }

  /**
   * Compute the 256 possible values of a CRC residual for an incoming
   * byte stream. It is assumed that the CRC is computed from MSB down to
   * LSB an generator polynom is 0x8005.
   */
  private void buildCRCTable( ) {
    CRCTable = new short[256];
    for ( int i = 0; i <= 255; i++ ) {
      // MSB-first division: each entry is the remainder for one byte, e.g. entry 1 is 0x8005. The
      // short cast drops bits above 15.
      int crc = i << 8;
      for ( int j = 8; j > 0; j-- ) {
        if ( ( crc & 0x8000 ) == 0x8000 ) {
          crc <<= 1;
          crc ^= 0x8005;
        } else {
          crc <<= 1;
        }
      }
      CRCTable[i] = ( short ) crc;
    }
  }

  /**
   * calculate a CRC16 on a chunck of bytes, using the given lastcrc
   * to set Rzero
   *
   * @param buffer is the bytes to include in the crc calculation
   * @param start is the index to start at in buffer
   * @param count is the length of the data
   * @param lastcrc is the Rzero of the calculation
   */
  public int crc16(
                    byte[] buffer,
                    int start,
                    int count,
                    int lastcrc ) {
    int i = start;
    int crc = lastcrc;

    // Passing an earlier result as lastcrc gives the same CRC as one pass over the joined bytes,
    // so AcpChannel can work in pieces. A count of 0 returns lastcrc masked to 16 bits.
    while ( count-- != 0 ) {
      int top = crc >> 8;
      top ^= buffer[i++];
      crc = ( crc << 8 ) ^ CRCTable[top & 0xff];
    }

    crc &= 0x0000FFFF;
    return crc;
  }
}
