// Stand-in for the STS host program, which is not part of this project: it loads the driver
// through STSSerialProtocolLayerIF as the host does, opens it on the two ports and passes on
// what is typed, one command a line, printing what comes back.
package standin;

import dk.ixrefen.stsapi.STSIxrefenVersion;
import dk.ixrefen.stsapi.STSSerialProtocolLayer;
import dk.ralvenex.util.ByteArray;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sts.common.Versioned;
import sts.drivers.cardholder.STSSerialProtocolLayerIF;

public class Host {

    private static STSSerialProtocolLayerIF driver;
    private static int timeout = 30000;
    private static ExecutorService commands = Executors.newSingleThreadExecutor();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Host PINPAD_PORT READER_PORT BAUD");
            System.exit(2);
        }
        driver = new STSSerialProtocolLayer();
        int baud = Integer.parseInt(args[2]);
        driver.open(args[0], args[1], baud, baud);
        System.out.println("Driver open on " + args[0] + " and " + args[1]);
        try {
            readCommands(new BufferedReader(new InputStreamReader(System.in)));
        } finally {
            driver.close();
            System.exit(0);
        }
    }

    private static void readCommands(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("quit")) {
                    break;
                } else if (w[0].equals("amount")) {
                    driver.setAmount(Long.parseLong(w[1]));
                } else if (w[0].equals("cashback")) {
                    driver.setCashbackAmount(Long.parseLong(w[1]));
                } else if (w[0].equals("currency")) {
                    driver.setCurrencyCode(Integer.parseInt(w[1]));
                } else if (w[0].equals("type")) {
                    driver.setTransactionType(Integer.parseInt(w[1]));
                } else if (w[0].equals("pintry")) {
                    driver.setPinTryCounter(Boolean.valueOf(w[1]).booleanValue(), Integer.parseInt(w[2]));
                } else if (w[0].equals("synced")) {
                    System.out.println(driver.hasSyncedForFirstTime());
                } else if (w[0].equals("resetsynced")) {
                    driver.resetSynced();
                } else if (w[0].equals("interrupt")) {
                    driver.interruptTransportLayer();
                } else if (w[0].equals("debug")) {
                    if (w[1].equals("on") || w[1].equals("off")) {
                        driver.setDebugOn(w[1].equals("on"));
                    } else {
                        driver.setDebugOutputStream(new FileOutputStream(w[1]));
                    }
                } else if (w[0].equals("version")) {
                    Versioned v = new STSIxrefenVersion();
                    System.out.println(driver.getVersion() + " / " + v.getVersion());
                } else if (w[0].equals("timeout")) {
                    timeout = Integer.parseInt(w[1]);
                } else if (w[0].length() > 0) {
                    send(new ByteArray(line).getByteArray());
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Runs the commands in turn on a thread of their own, so that "interrupt" can be typed while
     * one waits.
     */
    private static void send(final byte[] apdu) {
        commands.execute(new Runnable() {
            public void run() {
                byte[] r = driver.protocolLayer(apdu, timeout);
                String text = "";
                if (r.length >= 2 && r[r.length - 2] == (byte) 0x8E && r[r.length - 1] == (byte) 0x80) {
                    text = " '" + new String(r, 0, r.length - 2) + "'";
                }
                System.out.println("<- " + ByteArray.toString(r) + text);
            }
        });
    }
}
