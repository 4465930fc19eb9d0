// Stand-in for J2V8's V8ResultUndefined (com.eclipsesource.v8): a value asked for was undefined.
package com.eclipsesource.v8;

public class V8ResultUndefined extends V8RuntimeException {

	V8ResultUndefined() {
	}
}
