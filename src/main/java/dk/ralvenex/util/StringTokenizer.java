package dk.ralvenex.util;

/**
* A tokenizer that returns an empty string for an empty field between two delimiters.
*/
public class StringTokenizer {
	private String delim;
	private java.util.StringTokenizer javaStringTokenizer;
	// A delimiter ended the last field and nothing follows it: one empty field is left.
	private boolean emptyLast;

	public StringTokenizer(String str,String delim) {
		this.delim = delim;
		// Delimiters come back as tokens, so a delimiter straight after another means an empty
		// field: "a,,b" gives "a", "", "b".
		javaStringTokenizer = new java.util.StringTokenizer(str,delim,true);
	}

	/**
	* Get's the next token, returns "" if the field is empty
	*/
	public String nextToken() {
		return nextToken(delim);
	}

	public String nextToken(String newDelim) {
		delim = newDelim;
		if(emptyLast) {
			emptyLast = false;
			return "";
		}
		String s = javaStringTokenizer.nextToken(newDelim);
		if(s.length() == 1 && delim.indexOf(s.charAt(0)) != -1) {
			emptyLast = !javaStringTokenizer.hasMoreTokens();
			return "";
		}
		// Consumes the delimiter that ends this field.
		if(javaStringTokenizer.hasMoreTokens()) {
			javaStringTokenizer.nextToken();
			emptyLast = !javaStringTokenizer.hasMoreTokens();
		}
		return s;
	}

	public boolean hasMoreTokens() {
		return emptyLast || javaStringTokenizer.hasMoreTokens();
	}

}
