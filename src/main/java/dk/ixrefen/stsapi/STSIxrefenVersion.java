/*
 * Reports a fixed version string through Versioned's getVersion method.
 */
package dk.ixrefen.stsapi;

import sts.common.Versioned;

public class STSIxrefenVersion implements Versioned{
	public static String version = "Ixrefen 1.0 09/01/2006";
	public String getVersion() {
		return version;
	}
}
