// Stand-in for J2V8's V8ScriptCompilationException (com.eclipsesource.v8): a syntax error in a script.
package com.eclipsesource.v8;

public class V8ScriptCompilationException extends V8ScriptException {

	V8ScriptCompilationException(String fileName, int lineNumber, String jsMessage, String sourceLine) {
		super(fileName, lineNumber, jsMessage, sourceLine);
	}
}
