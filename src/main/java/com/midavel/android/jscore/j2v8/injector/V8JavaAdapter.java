package com.midavel.android.jscore.j2v8.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holder of the annotation that marks which members of an injected Java class are visible to JS.
 */
public final class V8JavaAdapter {

	/**
	 * Never instantiated. The annotation is kept at runtime because the proxies find exported
	 * members by reflection.
	 */
	private V8JavaAdapter() {
	}

	/**
	 * On a public method: callable from JS under the method's name. On a public V8Property field:
	 * a JS property of the same name on the bound object.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD, ElementType.FIELD})
	public @interface jsexport {
	}
}
