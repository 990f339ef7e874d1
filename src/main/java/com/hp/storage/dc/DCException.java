package com.hp.storage.dc;

/**
 * Exception class for Data Collection.
 * <br>When an error occurs, this class instance will trickle up the stack.
 * <br>For purposes of reporting errors, this class will leave a trail where
 * <br>the error occurred.
 * 
 */
public class DCException extends Exception {

	/**
	 * Fields are set only by the constructor; no setters exist.
	 */
	private int nErrCode;
	private String sClassname;
	private String sMethod;
	private String sText;
	/**
	 * Link to the exception this one continues; null ends the chain that TraceBack walks.
	 */
	private DCException previous = null;
	private String sep = "\n";

	/**
	 * Creates an instance of the DCException class.
	 * 
	 * @param nErrCode_in the error code to associate with the error
	 * @param sClassname_in the name of the class in which the error occurred
	 * @param sMethod_in the method name in which the error occurred
	 * @param sText_in error text to be recorded for the error message
	 * @param previous_in a DCException to continue the error sequence
	 */
	public DCException(int nErrCode_in, String sClassname_in, String sMethod_in, String sText_in, DCException previous_in) {
		nErrCode = nErrCode_in;
		sClassname = sClassname_in;
		sMethod = sMethod_in;
		sText = sText_in;
		previous = previous_in;
	}

	/**
	 * Returns a string that reconstructs the stack trace represented by the series
	 * of chained DCException instances.
	 * 
	 * @return String containing error stack trace
	 */
	public String TraceBack() {
		// Walks from this instance through each previous link, so this exception is level 1 and
		// the earliest one is printed last.
		int nLevel = 0;
		DCException de = this;
		String sTexts = line("Calling sequence (top to bottom");
		while (de != null) {
			nLevel++;
			sTexts += line("---level " + nLevel + "--------------------");
			sTexts += line("Class/Method: " + de.sClassname + "/" + de.sMethod);
			sTexts += line("Id : " + de.nErrCode);
			sTexts += line("Message  : " + de.sText);
			de = de.previous;
		}
		return sTexts;
	}

	/**
	 * Returns the error code for this instance of the DCException class.
	 * 
	 * @return the error code for this instance
	 */
	public int getErrCode() {
		return nErrCode;
	}

	/**
	 * Returns the error text for this instance of the DCException class.
	 * 
	 * @return the error text for this instance
	 */
	public String getText() {
		return sText;
	}

	/**
	 * Appends sep so each TraceBack entry sits on its own line, including the last.
	 */
	private String line(String sTxt) {
		return (sTxt + sep);
	}

}
