package dk.ralvenex.util;

import java.util.Timer;

/**
 * This class can be used if there is a need for the same <code>Timer</code>
 * in several classes. Within this class an <code>Timer</code> is created,
 * which can then be used by other classes.
 * The <code>Timer</code> is accessed statically.
 *
 * @see java.util.Timer
 */

public class CommonTimer {
    /**
     * Not instantiable. All tasks share the one Timer thread, so a long task delays the others.
     */
    private CommonTimer() {}

    /**
     * The timer that will be used across the different clients within
     * a context.
     */
    public static Timer timer = new Timer();
}
