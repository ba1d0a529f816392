/*
 * Callback interface for receiving an application packet as raw bytes.
 */
package dk.ralvenex.acp;

public interface IAcpChannelListener {
    public void receivedApplicationPacket(byte[] channelPacket);
}
