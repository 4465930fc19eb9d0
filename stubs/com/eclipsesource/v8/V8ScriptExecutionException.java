// Stand-in for J2V8's V8ScriptExecutionException (com.eclipsesource.v8): an error thrown while JS ran.
package com.eclipsesource.v8;

public class V8ScriptExecutionException extends V8ScriptException {

	V8ScriptExecutionException(String fileName, int lineNumber, String jsMessage, String sourceLine) {
		super(fileName, lineNumber, jsMessage, sourceLine);
	}
}
