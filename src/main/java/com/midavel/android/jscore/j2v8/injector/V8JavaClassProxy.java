package com.midavel.android.jscore.j2v8.injector;

import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.V8Property;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JS side of an injected Java class. As a callback it is the native constructor that the
 * generated JS constructor applies to each new object: it creates the Java object and binds it to
 * that object. Only members marked with @jsexport are visible to JS.
 */
public class V8JavaClassProxy implements JavaCallback {

	private final Class<?> classy;
	private final V8JavaClassInterceptor interceptor;
	private final J2V8BaseContext baseContext;

	public V8JavaClassProxy(Class<?> classy, V8JavaClassInterceptor interceptor, J2V8BaseContext baseContext) {
		this.classy = classy;
		this.interceptor = interceptor;
		this.baseContext = baseContext;
	}

	public V8JavaClassInterceptor getInterceptor() {
		return interceptor;
	}

	public List<V8JavaStaticMethodProxy> getStaticMethods() {
		List<V8JavaStaticMethodProxy> proxies = new ArrayList<>();
		// One proxy per exported static method name, holding all its overloads.
		for (Map.Entry<String, List<Method>> entry : exportedMethods(true).entrySet()) {
			proxies.add(new V8JavaStaticMethodProxy(entry.getKey(), entry.getValue()));
		}
		return proxies;
	}

	/**
	 * Puts the exported methods of the Java object on the JS object and creates its exported
	 * V8Property fields there (undefined until set). Returns an id of the binding.
	 */
	public String attachJavaObjectToJsObject(final Object javaObject, V8Object jsObject) {
		// One callback per name; the overload is chosen per call from the arguments.
		for (Map.Entry<String, List<Method>> entry : exportedMethods(false).entrySet()) {
			final List<Method> overloads = entry.getValue();
			jsObject.registerJavaMethod(new JavaCallback() {
				@Override
				public Object invoke(V8Object receiver, V8Array parameters) {
					return V8JavaObjectUtils.invoke(overloads, javaObject, parameters);
				}
			}, entry.getKey());
		}

		try {
			// V8Property's constructor is not public, so it is opened by reflection.
			Constructor<V8Property> propertyConstructor = V8Property.class.getDeclaredConstructor(V8Object.class, String.class);
			propertyConstructor.setAccessible(true);
			// getFields yields public fields, inherited ones included. The type must be exactly
			// V8Property; subclasses are not bound.
			for (Field field : classy.getFields()) {
				if (field.isAnnotationPresent(jsexport.class) && field.getType() == V8Property.class
						&& !Modifier.isStatic(field.getModifiers())) {
					field.set(javaObject, propertyConstructor.newInstance(jsObject, field.getName()));
				}
			}
		} catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
		// For example "com.example.Foo@1b6d3586". Identity hashes can collide, so two live objects
		// may get the same id.
		return classy.getName() + "@" + Integer.toHexString(System.identityHashCode(javaObject));
	}

	/**
	 * Called for `new Name(...)` in JS, with the new object as receiver: constructs the Java class
	 * with (this context, JS arguments) and binds it to the receiver.
	 */
	@Override
	public Object invoke(V8Object receiver, V8Array parameters) {
		// Null parameters mean a call without arguments.
		Object[] args = new Object[parameters == null ? 0 : parameters.length()];
		for (int i = 0; i < args.length; i++) {
			args[i] = parameters.get(i);
		}
		try {
			attachJavaObjectToJsObject(construct(args), receiver);
			// Returns null; the generated JS constructor keeps the receiver as the new object.
			return null;
		} finally {
			// The handles are released even when construction fails, so the Java object must not
			// keep any V8Value it was given.
			for (Object arg : args) {
				if (arg instanceof V8Value) ((V8Value) arg).release();
			}
		}
	}

	private Object construct(Object[] args) {
		for (Constructor<?> constructor : classy.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			// The first parameter must accept this context.
			if (types.length == 0 || !types[0].isAssignableFrom(baseContext.getClass())) continue;
			try {
				// (context, Object...) receives all JS arguments and (context) receives none;
				// other shapes are skipped. getConstructors has no set order, so when both exist
				// either may be used.
				if (types.length == 2 && constructor.isVarArgs()) {
					return constructor.newInstance(baseContext, args);
				}
				if (types.length == 1) return constructor.newInstance(baseContext);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getTargetException();
				// The cause's message is passed on so that JS sees the constructor's own error.
				throw new RuntimeException(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		throw new IllegalStateException("No JS constructor in " + classy.getName());
	}

	/**
	 * Public @jsexport methods by name, leaving out the bridge methods javac adds for generic and
	 * covariant overrides (they carry the annotation too).
	 */
	private Map<String, List<Method>> exportedMethods(boolean statics) {
		Map<String, List<Method>> methods = new LinkedHashMap<>();
		// getMethods includes inherited public methods.
		for (Method method : classy.getMethods()) {
			if (method.isBridge() || !method.isAnnotationPresent(jsexport.class)
					|| Modifier.isStatic(method.getModifiers()) != statics) {
				continue;
			}
			List<Method> overloads = methods.get(method.getName());
			if (overloads == null) {
				overloads = new ArrayList<>();
				methods.put(method.getName(), overloads);
			}
			overloads.add(method);
		}
		return methods;
	}
}
