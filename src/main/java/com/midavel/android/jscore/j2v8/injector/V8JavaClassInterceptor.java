package com.midavel.android.jscore.j2v8.injector;

/**
 * Adds its own script to the JS constructor generated for an injected class.
 */
public interface V8JavaClassInterceptor {

	/**
	 * Script appended to the body of the generated constructor, after the Java object is bound.
	 */
	String getConstructorScriptBody();
}
