package dk.ralvenex.acp;

import java.io.File;
import java.nio.file.Files;

/**
 * A socat pty pair for tests: bytes written to one end come out of the other.
 */
public class SocatPair {
    public final String a;
    public final String b;
    private final Process socat;

    public SocatPair() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        a = dir + "/a";
        b = dir + "/b";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        for (int i = 0; i < 100 && !(new File(a).exists() && new File(b).exists()); i++) {
            Thread.sleep(50);
        }
    }

    public void close() {
        socat.destroy();
    }
}
