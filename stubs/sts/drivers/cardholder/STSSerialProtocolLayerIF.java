// Stand-in for the STS host program's driver interface (the host is not part of this project):
// the methods the host calls on a cardholder driver plug-in.
package sts.drivers.cardholder;

import java.io.FileOutputStream;

public interface STSSerialProtocolLayerIF {
	public String getVersion();
	public void open(String com1, String com2, int baud1, int baud2) throws Exception;
	public void close();
	public byte[] protocolLayer(byte[] command, int timeout);
	public void interruptTransportLayer();
	public boolean hasSyncedForFirstTime();
	public void resetSynced();
	public void setAmount(long amount);
	public void setCashbackAmount(long cashbackAmount);
	public void setCurrencyCode(int code);
	public void setTransactionType(int type);
	public void setPinTryCounter(boolean firstAttempt, int retriesLeft);
	public void setDebugOutputStream(FileOutputStream out);
	public void setDebugOn(boolean debuging);
}
