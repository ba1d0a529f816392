package dk.ralvenex.acp;

import dk.ralvenex.util.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import org.apache.log4j.Category;

/**
 * a class for the ACP layer 1.
 * This class implements the AcpChannel. I.e. a serialport and
 * the protocol needed to secure data
 * <p>
 * A acp channel consists of a serial port and an application layer.
 * Most of the methods here are to handle the protocol for sending/receiving
 * acp packets over a serial line. This class does not deal with the
 * semantics of the application packets. This is the responsibility of
 * other classes. This class just transmits and receives a packet at a time
 * and gives a notice in case of success or failure.
 * <p>
 * It is not possible to change to a different serial port after the
 * AcpChannel instance is created.
 *
 */
public class AcpChannel {

  private static final Category cat = Category.getInstance(AcpChannel.class);

  /*
   * port identifying
   */
  private CommPortIdentifier portId;

  /*
   * port for communicating.
   */
  private SerialPort port;

  /*
   * streams
   */
  private InputStream is;
  private OutputStream os;

  /*
   * threads
   */
  private ReceiveThread receiveThread;
  /*
   * transmit lock.
   * the transmit lock is held while writing to the port.
   * this is to avoid that more than one thread writes to the port
   * at the same time
   */
  private Object txLock = new Object( );
  /*
   * SYNCRON(receiveThread)
   */
  private boolean seenAck = false;

  /*
   * the counter for this packet
   */
  private byte transmitPacketCounter;

  /*
   * last received packet
   */
  private byte lastReceivedPacketCounter = -1;


  /*
   * listener
   */
  private IAcpChannelListener listener;

  /**
   * if this static is TRUE the creation of an object will
   * call doCheckInstallation to check it the comm-api has
   * been installed correctly
   */
  private static boolean checkInstallation = true;

  /**
   * the maximum time to wait before retransmitting
   * packet.
   */
  private int ackTimeout;

  /*
   * protocol constants
   */
  private final static byte SOH = 0x01;
  /**
   * The ACK travels as one bare byte outside any frame, and SOH starts a frame. These are the only
   * two bytes run acts on between frames.
   */
  private final static byte ACK = 0x06;
  /**
   * Counts retransmissions after the first attempt, so a packet is written at most four times.
   */
  private final static int RETRANS_LIMIT = 3;
  /**
   * Default wait per attempt in ms. A send that never sees an ACK returns false after about 4 ×
   * 300 = 1200 ms.
   */
  private final static int ACK_TIMEOUT = 300;
  /**
   * Longest gap in ms allowed between bytes of one frame. It is also the quiet time that ends the
   * purge after a CRC error.
   */
  private final static int BYTE_TIMEOUT = 100;
  private boolean checkForMaxPackageSize = false;
  private int maxPackageSize = 0;
  private static CRC16 crcMachine = new CRC16( );

  /**
   * constructor.
   * The AcpChannel is ready for use when the constructor returns.
   *
   * @param portName is the name of the port. It is platform dependant.
   * @param baudRate is the desired baudrate
   * @param appName is the name of the application
   */
  public AcpChannel( String portName, int baudRate, String appName )
   throws Exception {
    // This runs only for the first channel created in the JVM. The flag is cleared even when no
    // ports were found, since the check only logs.
    if ( checkInstallation ) {
      doCheckInstallation( );
      checkInstallation = false;
    }
    portId = CommPortIdentifier.getPortIdentifier( portName );
    ackTimeout = ACK_TIMEOUT; //default

    // With a timeout of 0 the open does not wait for another owner to release the port.
    port = ( SerialPort ) portId.open( appName, 0 );
    try {
      port.setFlowControlMode( SerialPort.FLOWCONTROL_NONE );
      port.setSerialPortParams( baudRate,
                                SerialPort.DATABITS_8,
                                SerialPort.STOPBITS_1,
                                SerialPort.PARITY_NONE
                              );

      port.setDTR( false );
      is = port.getInputStream( );
      os = port.getOutputStream( );
    } catch ( Exception e ) {
      // A port that cannot be set up is closed again, so that it is free for a later open.
      port.close( );
      throw e;
    }

    // The streams must exist before the thread starts, because run reads them at once.
    receiveThread = new ReceiveThread( this );
    receiveThread.setName( "RX:" + port.getName( ) );
    // A daemon thread, so a channel that is never disposed does not keep the JVM alive.
    receiveThread.setDaemon( true );
    receiveThread.setPriority( Thread.NORM_PRIORITY + 1 ); // -> 6.
    receiveThread.start( );
  }

  /**
   * constructor.
   * The AcpChannel is ready for use when the constructor returns.
   *
   * @param portName is the name of the port. It is platform dependant.
   * @param baudRate is the desired baudrate
   * @param appName is the name of the application
   * @param ackTimeout is the time to wait for ack before retransmitting
   */
  public AcpChannel( String portName, int baudRate, String appName,
   int ackTimeout ) throws Exception {
    this( portName, baudRate, appName );
    // Replaces the ACK_TIMEOUT default that the delegated constructor set.
    this.ackTimeout = ackTimeout;
  }

  /** paranoid test for ClearToSend.
   * <p>
   * Waits up to ten seconds for CTS to be high
   * @returns true on success. false on timeout.
   */
  public boolean awaitCTS( ) {
    // 100 polls of 100 ms give the ten second limit. An interrupt does not end the wait early.
    for ( int i = 0; i < 100; i++ ) {
      if ( port.isCTS( ) ) {
        return true;
      } else {
        try {
          Thread.sleep( 100 );
        } catch ( InterruptedException ie ) {
          // ignored, keep polling
        }
      }
    }
    return false;
  }

  /**
   * checks the commApi installation.
   * If no port identifiers are found some error messages are logged.
   * This function only checks that at least one port identifier is found.
   * The function does no other check.
   */
  private void doCheckInstallation( ) {
    Enumeration en = CommPortIdentifier.getPortIdentifiers( );
    if ( ! en.hasMoreElements( ) ) {
      cat.error( "No commApi ports found. Have you " + "installed commApi correctly?" );
      cat.error( "You need to have javax.comm.properties in your jre/lib directory" );
    }
  }

  /**
   * checks for a max package size.
   * If enabled incomming packages larger than the given size cause the
   * package to be thrown away as soon as the header has been read.
   * @param enableCheck enables check if true
   * @param maxSize the max package size in bytes
   */
  public void doCheckForPackageSize( boolean enableCheck, int maxSize ) {
    this.checkForMaxPackageSize = enableCheck;
    this.maxPackageSize = maxSize;
  }

  /**
   * free allocated ressources. Makes the object unuseable.
   * I.e.:Close port and stop receive thread.
   */
  public void dispose( ) {

    // Order matters here: stop events, stop the thread and wait for it to end, and only then close
    // the streams and port. That way the thread is not reading a stream while it is being closed.
    if ( port != null ) {

      if ( cat.isDebugEnabled() ) {
        cat.debug( "Closing acp channel" );
      }
      port.removeEventListener( );

      receiveThread.doStop( );

      try {
        if ( receiveThread.isAlive( ) ) {
          receiveThread.join( );
        }
        if ( os != null ) {
          os.close( );
        }
        if ( is != null ) {
          is.close( );
        }
      } catch ( Exception e ) {
        cat.warn( "error closing streams ", e );
      }

      port.sendBreak( 0 );
      port.close( );
    }
  }


  /**
   * checks for closed.
   * @returns true if the channel id stopped.
   * this can happen if the channel is disposed or if an error
   * occured causing the channel to halt.
   * the later must be detected by observing that the receive thread
   * has died.
   */
  public boolean isClosed( ) {
    // True only once the receive thread has ended, either through dispose or because an exception
    // or end of stream ended run.
    return receiveThread.isStopped( );
  }


  /**
   * add listener for received packets.
   * add a listener for received packets
   *
   * @return true if it was possible to add the listener.
   * false, if a listener was already registered.
   */
  public boolean addListener( IAcpChannelListener channelListener ) {
    // Only one listener is allowed at a time. Registering the same listener again also returns
    // false.
    if ( listener != null ) {
      return false;
    }
    listener = channelListener;
    return true;
  }

  /**
   * remove event handler.
   *@return true if it was possible to remove the listener.
   * false, if another listener was installed
   *
   */
  public boolean removeListener( IAcpChannelListener channelListener ) {
    // Passing null while no listener is registered returns true and leaves none.
    if ( listener != channelListener ) {
      return false;
    }
    listener = null;
    return true;
  }

  /**
   * sends a packet and waits for the ACK.
   * the packet is retransmitted if no ACK is received within the ack timeout.
   *
   * @param data is main data.
   * @return true if an ACK was received
   */
  public synchronized boolean send( byte[] data )
   throws InterruptedException, IOException {

    int numberOfRetrans = 0;

    //the counter is incremented once per packet. If data
    //has to be retransmitted it will have the same packet counter
    transmitPacketCounter++;
    // The counter runs 1..63 and then wraps to 0. The receiver keeps only the low six bits, and
    // bit 7 carries the retransmission flag.
    if ( transmitPacketCounter > 63 ) {
      transmitPacketCounter = 0;
    }

    boolean retrans = false;
    // Cleared once per packet, not per attempt, so a late ACK to an earlier attempt still counts.
    seenAck = false;
    while ( numberOfRetrans <= RETRANS_LIMIT ) {
      if ( retrans ) {
        cat.warn( "Retransmit no:" + numberOfRetrans );
      }
      sendPacket( data, retrans ); // wait on port

      // The test and the wait share the monitor the receive thread holds while setting seenAck, so
      // an ACK arriving between the write and the wait is not lost. Any wakeup without seenAck
      // counts as a failed attempt.
      synchronized ( receiveThread ) {
        // the receive thread sets seenAck and notifies while
        // holding its own monitor.
        if ( ! seenAck ) {
          //we are in a receiveThread.wait state now and will wakeup on 
          // notify or timeout.
          receiveThread.wait( ackTimeout );
        }
      }
      if ( seenAck ) {
        break;
      }
      numberOfRetrans++;
      retrans = true;
    }
    return seenAck;
  }

  /**
   * Writes one frame and does not wait. It uses the counter that send has already set.
   */
  protected void sendPacket( byte[] data, boolean isRetransmision )
   throws IOException {

    //build acp packet
    int dl = data.length;
    // Frame: SOH, counter, length high, length low, data, CRC high, CRC low. Three data bytes give
    // a nine byte frame. The length field holds 16 bits, so data must not exceed 65535 bytes.
    byte[] packet = new byte[dl + 6];
    packet[0] = SOH;
    packet[1] = transmitPacketCounter;
    if ( isRetransmision ) {
      // The counter stays the same for every attempt. Bit 7 lets the receiver spot a repeat whose
      // ACK was lost.
      packet[1] |= 0x80;
    }
    packet[2] = ( byte ) ( dl >> 8 );
    packet[3] = ( byte ) dl;
    System.arraycopy( data, 0, packet, 4, dl );
    // The CRC skips SOH and covers counter, length and data. Sent high byte first, it makes the
    // receiver's CRC over everything after SOH come out as zero.
    int crc = calcCRC( packet, 1, dl + 3, 0 );
    packet[dl + 4] = ( byte ) ( ( crc >> 8 ) & 0xff );
    packet[dl + 5] = ( byte ) ( crc & 0xff );
    /*
     * send packet
     */
    synchronized ( txLock ) {
      // the write method may block. We wait on txLock to prevent
      // that others are in queue while we wait on port
      os.write( packet );
    }
    if ( cat.isDebugEnabled() ) {
      cat.debug( "Send:" + ByteArray.toString( packet ) );
    }
  }

  /**
   * calculates crc.
   * old crc can be included
   *
   * @param data is the data to calculate crc on
   * @param off is offset of data
   * @param len is length of data to include in crc calculation
   * @param startValue is old crc
   *
   * @returns crc
   */
  private static int calcCRC( byte[] data, int off, int len,
   int startValue ) {
    // crcMachine is shared by all channels and both threads; crc16 only reads its table.
    return crcMachine.crc16( data, off, len, startValue );
  }

  /**
   * return the name of the com port.
   */
  public String getPortName( ) {
    return portId.getName( );
  }

  /**
   * Thread for receiving data. This thread is responsible for
   * receiving everything.
   * Further more the seenAck is set to true when an ACK-byte is
   * received.
   * <p>
   *
   */
  private static class ReceiveThread extends Thread
   implements SerialPortEventListener {

    private boolean stopped;
    // temporary buffer for receiving a packet header
    private byte[] headerBuffer;
    private byte[] trailerBuffer;
    /**
     * Monitor that serialEvent and doStop notify. run and readBytes wait on it for incoming bytes.
     */
    private Object waitingForData;
    private final AcpChannel channel;

    /**
     * constructor.
     *
     * @param channel is the Acp channel associeted with the thread
     */
    private ReceiveThread( AcpChannel channel ) {
      this.channel = channel;
      stopped = false;

      // The header after SOH holds the counter with retransmission flag, then length high and
      // length low.
      headerBuffer = new byte[3]; // packet header buffer
      trailerBuffer = new byte[2]; // packet trailer buffer
      waitingForData = new Object( );
    }

    /*
     * implement SeriealPortEventListener interface
     */
    public void serialEvent( SerialPortEvent event ) {
      if ( event.getEventType( ) == SerialPortEvent.DATA_AVAILABLE ) {
        synchronized ( waitingForData ) {
          try {
            // Notifies only when bytes are readable, so waiters are not woken by an empty event.
            if ( channel.is.available( ) > 0 ) {
              waitingForData.notify( );
            }
          } catch ( IOException ioe ) {
            // we assume an IOException only when port is
            // close. In that case nobody wants the event.
          }
        }
      }
    }

    /*
     * implement java.lang.Runnable interface
     */
    public void run( ) {
      try {
        channel.port.addEventListener( this );
        channel.port.notifyOnDataAvailable( true );
        while ( ! stopped ) {
          synchronized ( waitingForData ) {
            // The lock is held across the test and the wait, and notifiers take the same lock. A
            // notify between the test and the wait therefore cannot be missed.
            while ( ( channel.is.available( ) == 0 ) && ! stopped ) {
              waitingForData.wait( );
            }
          } // while

          if ( stopped ) {
            break;
          }

          // Any other byte outside a frame is logged and dropped. This skips the rest of a frame
          // whose start was missed.
          int b = channel.is.read( );
          if ( b < 0 ) {
            // should not return negative value, 
            if ( ! stopped ) {
              cat.error( "read returned error. Terminate reading" );
            }
            break;
          }

          if ( b == ACK ) {
            // This is the same monitor the sender waits on in send.
            synchronized ( this ) {
              /*
               * wake up a sender waiting for the ACK.
               */
              channel.seenAck = true;
              notify();
            }
          } else if ( b == SOH ) {
            receivePacket( ); // read packet
          } else {
            cat.warn( "reader thread got:" + b );
          }
        } // while
      } catch ( Exception e ) {
        // Closing the port during dispose makes reads fail, so that exception is expected and not
        // logged. Any exception ends the thread, and isClosed then reports true.
        if ( ! stopped ) {
          cat.warn( "Exception occured", e );
        }
      }
      cat.info( "Receive thread terminated" );
    } // run

    /**
     * stops thread.
     * notice that the thread may "live" for some time after
     * other threads considers it stopped.
     * a stopped thread can still be alive and active.
     */
    public void doStop( ) {
      stopped = true;
      // a lock is needed since this method may be called from
      // a different thread than the super object
      synchronized ( waitingForData ) { 
        // This wakes run or readBytes from their wait on waitingForData, and both then return.
        waitingForData.notify( );
      }
    }

    /*
     * cheching for stopped.
     */
    public boolean isStopped( ) {
      return !isAlive( );
    }


    /**
     * receive a packet.
     * the first SOH byte has already been read.
     * the rest of the packet is read, checked and acknowledged,
     * then delivered to the listener.
     *
     */
    private void receivePacket( )
     throws IOException, UnsupportedCommOperationException, InterruptedException {
      // read data and make packet
      byte[] data;
      int l = readBytes( headerBuffer );
      if ( l != 3 ) {
        cat.error( "received too few bytes to form packet headder" );
        return;
      }
      /*
       * here we have to check to see if the packet size exceeds the
       * maximal limit.
       * if so, we should discard the packet
       */
      int lengthOfAppData = ( headerBuffer[2] & 0xff ); //this bytes
      // The length is big-endian in header bytes 1 and 2: 0x01 0x2C gives 300.
      lengthOfAppData += ( ( headerBuffer[1] << 8 ) & 0xff00 ); // full packet data len

      if ( channel.checkForMaxPackageSize ) {
        if ( lengthOfAppData > channel.maxPackageSize ) {
          if ( cat.isInfoEnabled( ) ) {
            cat.info( "Max package size on " + channel.maxPackageSize + " exceeded " + lengthOfAppData );
          }
          // The frame is dropped without an ACK and without reading further. Its payload and CRC
          // bytes stay in the stream, and run reads them as loose bytes.
          return;
        }
      }

      /*
       *read the application bytes
       */
      int crc = calcCRC( headerBuffer, 0, 3, 0 );
      data = new byte[lengthOfAppData];
      long st = System.currentTimeMillis( );

      l = readBytes( data );
      // A short read, including one cut off by a stop, returns without sending an ACK.
      if ( l != lengthOfAppData ) {
        long sl = System.currentTimeMillis( );
        cat.error( "received too few bytes to form packet in " +
         ( sl - st ) +
         "ms. got:" +
         l +
         " exp:" +
         lengthOfAppData );
        return;
      }
      crc = calcCRC( data, 0, lengthOfAppData, crc );
      /*
       * process the last two crc bytes
       */
      l = readBytes( trailerBuffer );
      if ( l != 2 ) {
        cat.error( "received too few bytes to form packet tail" );
        return;
      }

    // Running the CRC over the received CRC bytes as well gives zero for an intact frame.
    crc = calcCRC( trailerBuffer, 0, 2, crc );
      ByteArray wholeMessage = null;
      // The frame copy is built only for debug logging or for the error report.
      if ( cat.isDebugEnabled() || ( crc != 0 ) ) {
        wholeMessage = new ByteArray( headerBuffer );
        wholeMessage.append( data );
        wholeMessage.append( trailerBuffer );
        if ( crc == 0 ) {
          cat.debug( "Received:" + wholeMessage );
        }
      }

      if ( crc != 0 ) {
        cat.error( "crc error. Received the following:" + wholeMessage );

        // if crc is wrong consume as long as buffer is not empty
        try {
          // Reading on until the line has been quiet for BYTE_TIMEOUT throws away the rest of the
          // garbled transmission. No ACK is sent, and run restarts after a gap rather than inside
          // a frame.
          boolean emptyInput = false;
          StringBuffer sb = new StringBuffer( 256 );
          while ( ! emptyInput ) {
            // byte available to read
            if ( channel.is.available( ) > 0 ) {
              sb.append( Integer.toHexString( channel.is.read( ) ) );
            } else { // nothing to read, check again in BYTE_TIMEOUT
              synchronized ( waitingForData ) {
                waitingForData.wait( BYTE_TIMEOUT );
              }
              // nothing to read even after timeout, buffer empty
              if ( channel.is.available( ) == 0 ) {
                emptyInput = true;
              }
            }
          }
          if ( cat.isDebugEnabled() ) {
            cat.debug( "discarded " + sb + " from Inputstream" );
          }
        } catch ( java.lang.InterruptedException ie ) {
          cat.error( "Interrupted while purging input buffer", ie );
        }

        return;
      }

      // The ACK goes out before delivery, so a slow listener cannot push it past the sender's
      // timeout. A duplicate retransmission is acknowledged too, because its first ACK was lost.
      synchronized ( channel.txLock ) {
        // the ACK must not be interleaved with an outgoing packet
        channel.os.write( ACK );
        channel.os.flush( );
        if ( cat.isDebugEnabled() ) {
          cat.debug( "send ack" );
        }
      }
      boolean retransFlag = ( ( headerBuffer[0] & 0x80 ) == 0x80 );
      // The mask drops the flag. lastReceivedPacketCounter starts at -1, which no masked value
      // equals, so the first packet is always delivered.
      byte count = ( byte ) ( headerBuffer[0] & 0x3f );
      // Only a packet flagged as a retransmission with the previous counter is dropped. An
      // unflagged packet with the same counter is delivered.
      if ( retransFlag && ( count == channel.lastReceivedPacketCounter ) ) {
        cat.warn( "discarding retransmission with packet counter same as last" );
      } else {
        if ( channel.listener == null ) {
          cat.error( "Received packet, but have no listener" );
        } else {
          try {
            // This runs on the receive thread, so no byte, ACKs included, is read until it
            // returns. Exceptions are caught so a failing listener does not end the thread.
            channel.listener.receivedApplicationPacket( data );
          } catch ( Exception e ) {
            cat.warn( "Exception while delivering received packet", e );
          }
        }
        // Recorded even when no listener is registered.
        channel.lastReceivedPacketCounter = count; // prevent packet replay
      }
    }

    /*
     * fills the buffer from the input stream.
     * returns the number of bytes read, which is less than the buffer
     * length if no data arrives within BYTE_TIMEOUT.
     */
    private int readBytes( byte[] b )
     throws InterruptedException, UnsupportedCommOperationException, IOException {

      int pos = 0;
      int remaining = b.length;
      // The timeout is per gap: any quiet spell of BYTE_TIMEOUT ends the read, however long the
      // whole read has taken. A zero-length buffer returns 0 at once.
      while ( remaining > 0 ) {
        /*
         * read as many bytes as are available, waiting up to
         * BYTE_TIMEOUT when none are available
         */
        int available = channel.is.available( );
        if ( available == 0 ) {
          synchronized ( waitingForData ) {
            // Checked again under the lock, because a byte that arrived before the lock was taken
            // has already had its notify.
            available = channel.is.available( );
            if ( available == 0 ) {
              waitingForData.wait( BYTE_TIMEOUT );
            }
          }
          available = channel.is.available( );
          if ( available == 0 ) {
            cat.error( "time out while reading" );
            // Returns the partial count; callers compare it with the expected length.
            return pos;
          }
        }
        if ( stopped ) {
          break;
        }

        // Never reads past the buffer, because later bytes belong to the next field.
        if ( available > remaining ) {
          available = remaining;
        }
        int n = channel.is.read( b, pos, available );
        if ( n <= 0 ) {
          cat.error( "read returned:" + n );
          break;
        }
        pos += n;
        remaining -= n;
      }
      return pos;
    } // readbytes
  } // ReceiveThread
} // AcpChannel
