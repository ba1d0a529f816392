/*
 * Returns one shared Category for every class, and each level method from fatal to debug passes to
 * one private writer. That writer prints the message, plus any throwable's stack trace, only while
 * CategoryFaker's debug flag is on. It writes to CategoryFaker's stream and uses System.out when
 * that stream is null. isInfoEnabled and isDebugEnabled both report that same flag, so levels are
 * never filtered apart.
 */
package org.apache.log4j;

// Minimal stand-in for log4j's Category; messages are printed only when CategoryFaker has debug on.
public class Category {
	static Category instance = new Category();
	
	/**
	 * The class argument is ignored, so loggers obtained by different classes are the same object.
	 */
	public static Category getInstance( Class clz ) {
		return instance;
	}
	
	
	private void logit(Object msg, Throwable t ) {
		if ( CategoryFaker.isDebug() ) {
			if (CategoryFaker.getOutputPrintStream() == null ) {
				System.out.println( msg );
				if ( t != null ) {
					t.printStackTrace();
				}
			} else {
				CategoryFaker.getOutputPrintStream().println( msg );
				if ( t != null ) {
					t.printStackTrace(CategoryFaker.getOutputPrintStream());
				}
			}
			
		}	
	}
	
	
	public void fatal( Object msg ) {
		logit( msg, null );
	}
	
	public void fatal( Object msg, Throwable t ) {
		logit( msg, t );
	
	}
	
	public void error( Object msg ) {
		logit( msg, null );
	}
	
	public void error( Object msg, Throwable t ) {
		logit( msg, t );
	}
	
	public void warn( Object msg ) {
		logit( msg, null );
	}
	
	public void warn( Object msg, Throwable t ) {
		logit( msg, t );
	
	}
	
	public void info( Object msg ) {
		logit( msg, null );
	}
	
	public void info( Object msg, Throwable t ) {
		logit( msg, t );
	
	}
	
	public void debug( Object msg ) {
		logit( msg, null );
	}
	
	public void debug( Object msg, Throwable t ) {
		logit( msg, t );
	
	}

	public boolean isInfoEnabled() {
		return CategoryFaker.isDebug();
	}
	
	public boolean isDebugEnabled() {
		return CategoryFaker.isDebug();
	}
}
