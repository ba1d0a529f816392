package dk.ralvenex.acp;

import dk.ralvenex.util.BaseException;
import dk.ralvenex.util.LimitedQueue;

import java.util.Vector;

import org.apache.log4j.Category;

/**
 * The application layer on top of an AcpChannel.
 * <p>
 * Each frame the channel receives is parsed into an ApplicationPacket. A response that a sender
 * waits for is handed to it at once. Every packet, responses included, is also queued for the
 * listeners, which an event thread of the service's own calls. The listeners may block, while
 * the channel's receive thread goes on reading responses and ACKs.
 * <p>
 * Only one command is sent and answered at a time per service.
 */
public class ApplicationService implements IAcpChannelListener {

  private static final Category cat = Category.getInstance( ApplicationService.class );

  /**
   * The wait for a response when the caller gives none, in ms.
   */
  private static final long DEFAULT_TIMEOUT = 5000;

  /**
   * Packets waiting for the listeners. A full queue drops the packet.
   */
  private static final int EVENT_QUEUE_SIZE = 100;

  private AcpChannel channel;
  private ICommandMapper mapper;
  private Vector listeners = new Vector( );
  private LimitedQueue events = new LimitedQueue( EVENT_QUEUE_SIZE );
  private Thread eventThread;
  private volatile boolean stopped = false;

  /*
   * held for a whole exchange, so exchanges do not interleave
   */
  private Object exchangeLock = new Object( );

  /*
   * SYNCRON(responseLock): the command number a sender waits for, -1 for none, and its response
   */
  private Object responseLock = new Object( );
  private int awaitedCommandNumber = -1;
  private ApplicationPacket response;

  /**
   * constructor. Registers as the channel's listener and starts the event thread.
   *
   * @param channel the channel to send and receive on
   * @param mapper names the commands in the log
   */
  public ApplicationService( AcpChannel channel, ICommandMapper mapper ) {
    this.channel = channel;
    this.mapper = mapper;
    channel.addListener( this );
    eventThread = new Thread( ) {
      public void run( ) {
        deliverEvents( );
      }
    };
    eventThread.setName( "EV:" + channel.getPortName( ) );
    eventThread.setDaemon( true );
    eventThread.start( );
  }

  public void addListener( IApplicationServiceListener listener ) {
    listeners.add( listener );
  }

  /**
   * sends a command and waits for its response, as long as the default timeout.
   */
  public ApplicationPacket sendAndReceiveApplicationPacket( ApplicationPacket cmd )
   throws BaseException {
    return sendAndReceiveApplicationPacket( cmd, DEFAULT_TIMEOUT );
  }

  /**
   * sends a command and waits for the response with the same command number.
   *
   * @param cmd the command
   * @param timeout the longest wait for the response in ms
   * @return the response
   * @throws BaseException when the command is not ACKed or the send fails
   * @throws AcpTimeOutException when no response comes within the timeout
   */
  public ApplicationPacket sendAndReceiveApplicationPacket( ApplicationPacket cmd, long timeout )
   throws BaseException {
    synchronized ( exchangeLock ) {
      synchronized ( responseLock ) {
        awaitedCommandNumber = cmd.getCommandNumber( );
        response = null;
      }
      try {
        if ( cat.isDebugEnabled( ) ) {
          cat.debug( "Send " + mapper.getCommandName( cmd.getCommandNumber( ) ) + " " + cmd );
        }
        if ( ! channel.send( cmd.getBytes( ) ) ) {
          throw new BaseException( "No ACK for " + mapper.getCommandName( cmd.getCommandNumber( ) ) );
        }
        long end = System.currentTimeMillis( ) + timeout;
        synchronized ( responseLock ) {
          while ( response == null ) {
            long left = end - System.currentTimeMillis( );
            if ( left <= 0 ) {
              throw new AcpTimeOutException( );
            }
            responseLock.wait( left );
          }
          return response;
        }
      } catch ( BaseException be ) {
        throw be;
      } catch ( Exception e ) {
        throw new BaseException( "Exchange failed for " + mapper.getCommandName( cmd.getCommandNumber( ) ), e );
      } finally {
        synchronized ( responseLock ) {
          awaitedCommandNumber = -1;
        }
      }
    }
  }

  /**
   * called by the channel's receive thread with each frame.
   */
  public void receivedApplicationPacket( byte[] channelPacket ) {
    ApplicationPacket ap = new ApplicationPacket( channelPacket );
    if ( cat.isDebugEnabled( ) ) {
      cat.debug( "Received " + mapper.getCommandName( ap.getCommandNumber( ) ) + " " + ap );
    }
    if ( ap.isResponse( ) ) {
      synchronized ( responseLock ) {
        if ( ap.getCommandNumber( ) == awaitedCommandNumber ) {
          response = ap;
          responseLock.notifyAll( );
        }
      }
    }
    if ( ! events.add( ap ) ) {
      cat.warn( "Event queue full, dropped " + ap );
    }
  }

  /**
   * the event loop: hands each queued packet to every listener.
   */
  private void deliverEvents( ) {
    try {
      while ( ! stopped ) {
        ApplicationPacket ap = ( ApplicationPacket ) events.remove( );
        if ( ap == null ) {
          continue;
        }
        for ( int i = 0; i < listeners.size( ); i++ ) {
          try {
            ( ( IApplicationServiceListener ) listeners.get( i ) ).receivedApplicationPacket( ap );
          } catch ( Exception e ) {
            cat.warn( "Exception in listener", e );
          }
        }
      }
    } catch ( InterruptedException ie ) {
      // dispose ends the loop
    }
  }

  /**
   * ends the event thread and disposes the channel.
   */
  public void dispose( ) {
    stopped = true;
    eventThread.interrupt( );
    channel.dispose( );
  }
}
