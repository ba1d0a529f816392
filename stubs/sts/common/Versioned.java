// Stand-in for the STS host program's interface sts.common.Versioned (the host is not part of this
// project): what the host calls on a versioned part.
package sts.common;

public interface Versioned {
	public String getVersion();
}
