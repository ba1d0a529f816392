/*
 * Callback interface receiving an application packet as an ApplicationPacket object.
 */
package dk.ralvenex.acp;

public interface IApplicationServiceListener {
	public void receivedApplicationPacket(ApplicationPacket p);
}
