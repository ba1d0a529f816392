/*
 * Translates a numeric command number into a readable command name.
 */
package dk.ralvenex.acp;

public interface ICommandMapper {
	public String getCommandName(int commandNumber);
}
