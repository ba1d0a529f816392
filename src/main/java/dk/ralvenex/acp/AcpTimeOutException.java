/*
 * An exception for a wait on a response that timed out, always carrying one fixed message.
 */
package dk.ralvenex.acp;

import dk.ralvenex.util.BaseException;

public class AcpTimeOutException extends BaseException {

  public AcpTimeOutException( ) {
    super( "Timeout waiting for response" );
  }

}
