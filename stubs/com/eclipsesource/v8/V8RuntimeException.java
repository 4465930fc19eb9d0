// Stand-in for J2V8's V8RuntimeException (com.eclipsesource.v8).
package com.eclipsesource.v8;

public class V8RuntimeException extends RuntimeException {

	V8RuntimeException() {
	}

	V8RuntimeException(String message) {
		super(message);
	}
}
