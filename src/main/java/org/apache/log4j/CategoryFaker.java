/*
 * Keeps the process-wide debug switch and output stream that Category reads on each log call; they
 * start as off and System.out, and every accessor synchronizes on the class.
 */
package org.apache.log4j;

import java.io.FileOutputStream;
import java.io.PrintStream;

// Holds the shared debug switch and output stream used by Category.
public class CategoryFaker {
	
	private static PrintStream out = System.out;
	private static boolean debug = false;
	
	static synchronized boolean isDebug(){
		return debug;
	}

	static synchronized PrintStream getOutputPrintStream() {
		return out;
	}
	
	/**
	 * Null restores System.out; otherwise the file is wrapped in a PrintStream without autoflush.
	 */
	public synchronized static void setDebugOutputStream(FileOutputStream  out) {
		if ( out == null ) {
			CategoryFaker.out = System.out;
		} else {
			CategoryFaker.out = new PrintStream(out);			
		}
	}

	public synchronized static void setDebugOn(boolean debuging) {
		debug = debuging;
	}
}
