package com.midavel.tools.reflection;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

public class ReflectionUtils {

    /**
     * Walks from actualClass up to the class that extends genericClass and returns the class given
     * there for the type parameter at parameterIndex. Type variables are followed down through the
     * intermediate subclasses, so an argument fixed only by a lower subclass is still found.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getGenericParameterClass(Class<?> actualClass, Class<?> genericClass, int parameterIndex) {
        // genericClass must be a proper superclass of actualClass. The walk below follows
        // getSuperclass only.
        if (!genericClass.isAssignableFrom(actualClass) || actualClass == genericClass) {
            throw new IllegalArgumentException(String.format("%s is not a subclass of %s",
                    actualClass.getName(), genericClass.getName()));
        }

        // Maps each type variable of a superclass to the type a subclass gave for it.
        Map<TypeVariable<?>, Type> resolved = new HashMap<>();
        Class<?> current = actualClass;
        while (true) {
            Type superType = current.getGenericSuperclass();
            Class<?> superClass = current.getSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] arguments = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] variables = superClass.getTypeParameters();
                for (int i = 0; i < arguments.length; i++) {
                    Type argument = arguments[i];
                    // An argument that is itself a variable already bound lower down is replaced
                    // by that binding. Take C extends B<String> and B<T> extends A<T>. At C, B's T
                    // becomes String; at B, A's T becomes that same String.
                    resolved.put(variables[i], resolved.containsKey(argument) ? resolved.get(argument) : argument);
                }
            }
            if (superClass == genericClass) {
                break;
            }
            current = superClass;
        }

        // An index outside genericClass's type parameters throws ArrayIndexOutOfBoundsException.
        Type type = resolved.get(genericClass.getTypeParameters()[parameterIndex]);
        if (type instanceof ParameterizedType) {
            // An argument such as List<String> gives the raw List.
            type = ((ParameterizedType) type).getRawType();
        }
        // A variable that no subclass fixed, or a wildcard or generic array, ends here.
        if (!(type instanceof Class)) {
            throw new IllegalStateException(String.format("type parameter %d of %s is not fixed by %s",
                    parameterIndex, genericClass.getName(), actualClass.getName()));
        }
        // The caller's T is not checked against the class that was found.
        return (Class<T>) type;
    }
}
