/*
 * Reflective helpers to read and write fields, call methods and construct objects by name, with
 * setAccessible used to reach non-public members. Field and method lookups search the runtime
 * class and then each superclass, while constructor lookup checks only the class itself. Arguments
 * are matched by their runtime types in two passes: first with boxed values treated as primitives,
 * then as their wrapper classes. Checked reflective failures are rethrown wrapped in
 * RuntimeException.
 */
package iOS.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {
	
	/**
	 * Climbs the hierarchy one class per missed lookup, so a subclass field hides a same-named
	 * superclass field. Returns null after Object, whose superclass is null.
	 */
	private static Field findField(Class<?> cls, String name) {
		while (true) {
			try {
				return cls == null ? null : cls.getDeclaredField(name);
			}
			catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
			}
		}
	}
	
	/**
	 * Returns the first matching method in the declared order of the nearest class that has one.
	 * Because getDeclaredMethods has no defined order, two overloads that both fit may be picked
	 * either way.
	 */
	private static Method findMethod(Class<?> cls, String name, Class<?>[] types) {
		Method[] methods;
		Class<?>[] paramTypes;
		boolean matchParams;
		while (cls != null) {
			methods = cls.getDeclaredMethods();
			for (Method m : methods) {
				if (!m.getName().equals(name))
					continue;
				matchParams = true;
				paramTypes = m.getParameterTypes();
				if (paramTypes.length != types.length)
					continue;
				for (int i = 0, c = paramTypes.length; i < c; ++i) {
					// A null argument fits any non-primitive parameter. Otherwise the parameter
					// must accept the argument type exactly or as a supertype, without primitive
					// widening. For example, int.class fits an int parameter but not Integer or
					// Object, and Integer.class fits Integer, Number or Object but not int.
					if (types[i] == null ? !paramTypes[i].isPrimitive() : paramTypes[i].isAssignableFrom(types[i])) continue;
					matchParams = false;
					break;
				}
				if (matchParams)
					return m;
			}
			cls = cls.getSuperclass();
		}
		return null;
	}
	
	/**
	 * Matches the argument types in the same way as findMethod, but only among the constructors
	 * declared by cls itself.
	 */
	private static Constructor<?> findConstructor(Class<?> cls, Class<?>[] types) {
		Constructor<?>[] ctors = cls.getDeclaredConstructors();
		Class<?>[] paramTypes;
		boolean matchParams;
		for (Constructor<?> c : ctors) {
			matchParams = true;
			paramTypes = c.getParameterTypes();
			if (paramTypes.length != types.length)
				continue;
			for (int i = 0, cnt = paramTypes.length; i < cnt; ++i) {
				if (types[i] == null ? !paramTypes[i].isPrimitive() : paramTypes[i].isAssignableFrom(types[i])) continue;
				matchParams = false;
				break;
			}
			if (matchParams)
				return c;
		}
		return null;
	}
	
	/**
	 * Returns val so the call can be used as an expression. A null obj fails with
	 * NullPointerException from getClass, which is not wrapped.
	 */
	public static Object set(Object obj, String field, Object val) {
		try {
			Field f = findField(obj.getClass(), field);
			if (f == null)
				throw new RuntimeException(new NoSuchFieldException(field));
			f.setAccessible(true);
			f.set(obj, val);
		}
		catch (SecurityException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return val;
	}
	
	public static Object get(Object obj, String field) {
		try {
			Field f = findField(obj.getClass(), field);
			if (f == null)
				throw new RuntimeException(new NoSuchFieldException(field));
			f.setAccessible(true);
			// Primitive field values come back boxed.
			return f.get(obj);
		}
		catch (SecurityException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object invoke(Object obj, String method, Object... args) {
		try {
			Method m = findMethod(obj.getClass(), method, getTypes(args));
			if (m == null)
				m = findMethod(obj.getClass(), method, getTypes(args, false));
			if (m == null)
				throw new RuntimeException(new NoSuchMethodException(method));
			m.setAccessible(true);
			return m.invoke(obj, args);
		}
		catch (SecurityException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e) {
			// Wrapped as is rather than unwrapped to its cause, so the target's exception is two
			// levels down.
			throw new RuntimeException(e);
		}
	}
	
	private static Class<?>[] getTypes(Object[] args) {
		return getTypes(args, true);
	}
	
	/**
	 * Maps each argument to the class used for matching; a null argument maps to null, which
	 * findMethod and findConstructor treat as fitting any reference parameter.
	 */
	private static Class<?>[] getTypes(Object[] args, boolean withPrimitives) {
		Class<?>[] types = new Class<?>[args.length];
		Object o;
		for (int i = 0; i < args.length; ++i) {
			o = args[i];
			if (withPrimitives) {
				if (o instanceof Boolean)
					types[i] = boolean.class;
				else if (o instanceof Long)
					types[i] = long.class;
				else if (o instanceof Integer)
					types[i] = int.class;
				else if (o instanceof Short)
					types[i] = short.class;
				else if (o instanceof Byte)
					types[i] = byte.class;
				else if (o instanceof Character)
					types[i] = char.class;
				else if (o instanceof Double)
					types[i] = double.class;
				else if (o instanceof Float)
					types[i] = float.class;
				else
					types[i] = o == null ? null : o.getClass();
			}
			else {
				types[i] = o == null ? null : o.getClass();
			}
		}
		return types;
	}
	
	public static Object create(String className, Object... args) {
		try {
			// A class name that cannot be found is rethrown as a RuntimeException wrapping
			// ClassNotFoundException.
			return create(Class.forName(className), args);
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object create(Class<?> cls, Object... args) {
		try {
			Constructor<?> ctor = findConstructor(cls, getTypes(args));
			if (ctor == null)
				ctor = findConstructor(cls, getTypes(args, false));
			if (ctor == null)
				throw new RuntimeException(new NoSuchMethodException(cls.getName()));
			// Allows private constructors to be used. An abstract class still fails, with a
			// wrapped InstantiationException.
			ctor.setAccessible(true);
			return ctor.newInstance(args);
		}
		catch (SecurityException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
		catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
	
}
