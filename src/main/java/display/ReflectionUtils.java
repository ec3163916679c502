/*
 * Resolves classes by name and looks up public methods by reflection, remembering both results.
 * loadClass first checks primitiveClasses, which starts with the one-letter primitive descriptors
 * and then also keeps every class it loads by name. loadClassOrNull and isClassAvailable turn a
 * load failure into null or false. getCachedMethod keys a per-class map by method name plus the
 * argument string from buildSignature, and setCause uses it to call initCause reflectively.
 */
package display;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Utility class for dealing with reflection.
 */
public final class ReflectionUtils {

	/**
	 * Maps descriptor letters to primitive types; loadClass also adds each class it loads, so a
	 * later lookup of the same name skips Class.forName.
	 */
	private static HashMap primitiveClasses = new HashMap();

	// Uniqued cache of method signature (strings) to Method
	// objects. Map of class -> (map of string -> method).

	private static HashMap methodCache = new HashMap();

	static {
		primitiveClasses.put("Z", Boolean.TYPE);
		primitiveClasses.put("B", Byte.TYPE);
		primitiveClasses.put("S", Short.TYPE);
		primitiveClasses.put("I", Integer.TYPE);
		primitiveClasses.put("J", Long.TYPE);
		primitiveClasses.put("C", Character.TYPE);
		primitiveClasses.put("F", Float.TYPE);
		primitiveClasses.put("D", Double.TYPE);
	}
	
	public static final boolean isClassAvailable(String className) {
		boolean available = false;
		Class cls = loadClassOrNull(className);
		if (cls != null) {
			available = true;
		}
		return available;
	}	
	
	public static final Method getCachedMethod(Class cls, String methodName,
			Class[] args) {
		if (cls == null) {
			return null;
		}
		SecurityException se = null;
		Method method = null;
		HashMap clsMethods;
		if (!methodCache.containsKey(cls)) {
			clsMethods = new HashMap();
			methodCache.put(cls, clsMethods);
		} else {
			clsMethods = (HashMap) methodCache.get(cls);
		}
		// For example, getCachedMethod(c, "f", {int.class, String.class}) is keyed as
		// "f(ILjava.lang.String;)".
		String signature = methodName + buildSignature(args);
		if (!clsMethods.containsKey(signature)) {
			try {
				method = cls.getMethod(methodName, args);
			} catch (NoSuchMethodException nsme) {
			} catch (SecurityException e) {
				se = e;
			}
			// A null result is stored as well, so a missing method is remembered and later calls
			// return null without retrying; after a SecurityException null is also stored, so only
			// the first call rethrows it.
			clsMethods.put(signature, method);
		} else {
			method = (Method) clsMethods.get(signature);
		}
		if (se != null) {
			throw se;
		} else {
			return method;
		}
	}

	/**
	 * Build string representation of signature of args.
	 */
	private static String buildSignature(Class[] args) {
		if (args == null || args.length == 0) {
			return "()";
		}
		int count = args.length;
		StringBuffer signature = new StringBuffer("(");
		for (int i = 0; i < count; i++) {
			Class arg = args[i];
			// Null entries are skipped, so {null, int.class} and {int.class} give the same key
			// "(I)".
			if (arg == null) {
				continue;
			}
			if (arg.isPrimitive()) {
				if (arg == Boolean.TYPE) {
					signature.append("Z");
				} else if (arg == Byte.TYPE) {
					signature.append("B");
				} else if (arg == Short.TYPE) {
					signature.append("S");
				} else if (arg == Integer.TYPE) {
					signature.append("I");
				} else if (arg == Long.TYPE) {
					signature.append("J");
				} else if (arg == Character.TYPE) {
					signature.append("C");
				} else if (arg == Float.TYPE) {
					signature.append("F");
				} else if (arg == Double.TYPE) {
					signature.append("D");
				} else {
					throw new IllegalStateException("Unknown primitive type: "
							+ arg);
				}
			} else if (arg.isArray()) {
				// Array classes need no wrapping because getName already returns a descriptor such
				// as "[I".
				signature.append(arg.getName());
			} else {
				signature.append("L");
				signature.append(arg.getName());
				signature.append(";");
			}
		}
		signature.append(")");
		return signature.toString();
	}

	public static final void setCause(Throwable parent, Throwable cause) {
		// initCause is looked up with a single Throwable parameter; any failure when invoking it,
		// such as a cause that is already set, is swallowed.
		Class[] argTypes = { loadClassOrNull("java.lang.Throwable") };

		Method m = ReflectionUtils.getCachedMethod(parent.getClass(),
				"initCause", argTypes);
		if (m != null) {
			try {
				Object[] args = { cause };
				m.invoke(parent, args);
			} catch (Exception ignored) {
			}
		}
	}

	public static Class loadClassOrNull(String name) {
		Class cls = null;
		try {
			cls = loadClass(name);
		} catch (ClassNotFoundException e) {
		} catch (LinkageError e) {
			// If there is a linkage error, then the
			// class probably isn't supported, so return
			// null.
		}
		return cls;
	}

	public static Class loadClass(String name) throws ClassNotFoundException {
		Class cls = null;
		// Primitive letters such as "I" come from the map; ClassFormatError and a
		// NullPointerException from a null name are rethrown as ClassNotFoundException so callers
		// handle one exception type.
		if (!primitiveClasses.containsKey(name)) {
			try {
				cls = Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw e;
			} catch (ClassFormatError e) {
				Throwable t = e;
				ClassNotFoundException cnf = new ClassNotFoundException(t
						.toString(), t);
				throw cnf;
			} catch (NullPointerException e) {
				Throwable t = e;
				ClassNotFoundException cnf = new ClassNotFoundException(t
						.toString(), t);
				throw cnf;
			}
			primitiveClasses.put(name, cls);
		} else {
			cls = (Class) primitiveClasses.get(name);
		}
		if (cls == null) {
			throw new ClassNotFoundException("Could not load class " + name
					+ " earlier");
		}
		return cls;
	}

}
