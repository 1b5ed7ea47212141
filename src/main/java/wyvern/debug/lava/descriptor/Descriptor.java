package wyvern.debug.lava.descriptor;

import java.lang.invoke.MethodType;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import wyvern.debug.lava.InputHandler;

/**
 * Base of all descriptors. keywords holds the keywords seen earlier in the line.
 */
public abstract class Descriptor {
	protected final InputHandler handler;
	protected List<String> keywords = new ArrayList<String>();

	public Descriptor(InputHandler handler) {
		this.handler = handler;
	}

	public static boolean isKeyword(String s) {
		return "new".equals(s) || "import".equals(s);
	}

	public void applyKeywords(List<String> keywords) {
		// copied, since the caller's list keeps growing for the rest of the line
		this.keywords = new ArrayList<String>(keywords);
	}

	protected boolean hasKeyword(String keyword) {
		return keywords.contains(keyword);
	}

	/**
	 * Public methods only, inherited ones included. Returns null when nothing matches.
	 */
	protected static Method findMethod(Class<?> c, String name, VarDescriptor[] args) {
		return find(c.getMethods(), name, args);
	}

	/**
	 * A null name matches any candidate. Arguments are matched first without boxing, then with it.
	 */
	protected static <T extends Executable> T find(T[] candidates, String name, VarDescriptor[] args) {
		for (int pass = 0; pass < 2; pass++) {
			for (T e : candidates) {
				if ((name == null || name.equals(e.getName())) && fits(e.getParameterTypes(), args, pass == 1)) {
					return e;
				}
			}
		}
		return null;
	}

	private static boolean fits(Class<?>[] params, VarDescriptor[] args, boolean boxing) {
		if (params.length != args.length) return false;
		for (int i = 0; i < params.length; i++) {
			if (!boxing && params[i].isPrimitive() != args[i].getType().isPrimitive()) return false;
			final Object value = args[i].getValue();
			if (value == null) {
				if (params[i].isPrimitive()) return false;
			} else if (!MethodType.methodType(params[i]).wrap().returnType().isInstance(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null target calls a static method. An exception thrown by the method is rethrown unchecked.
	 */
	protected VarDescriptor invokeMethod(Method m, VarDescriptor target, ArgsDescriptor args) {
		try {
			final Object result = m.invoke(target == null ? null : target.getValue(), args.getValues());
			return VarDescriptor.createStrongReferenced(handler, result, m.getReturnType());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}
}
