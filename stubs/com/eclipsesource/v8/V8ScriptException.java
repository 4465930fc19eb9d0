// Stand-in for J2V8's V8ScriptException (com.eclipsesource.v8): a JS error with its position.
package com.eclipsesource.v8;

public abstract class V8ScriptException extends V8RuntimeException {

	private final String fileName;
	private final int lineNumber;
	private final String jsMessage;
	private final String sourceLine;

	V8ScriptException(String fileName, int lineNumber, String jsMessage, String sourceLine) {
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.jsMessage = jsMessage;
		this.sourceLine = sourceLine;
	}

	/**
	 * The text of the line the error happened on, or null when it is not known.
	 */
	public String getSourceLine() {
		return sourceLine;
	}

	@Override
	public String getMessage() {
		// J2V8's message also holds the source line with a caret marker under it.
		return fileName + ":" + lineNumber + ": " + jsMessage;
	}
}
