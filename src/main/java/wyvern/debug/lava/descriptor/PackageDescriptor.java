package wyvern.debug.lava.descriptor;

import wyvern.debug.lava.InputHandler;

/**
 * A name that is neither a class nor a variable, read as a package. A scope on it yields the
 * class of that name if there is one, else a longer package.
 */
public class PackageDescriptor extends Descriptor implements Scopeable {
	private final String name;

	public PackageDescriptor(InputHandler handler, String name) {
		super(handler);
		this.name = name;
	}

	@Override
	public Descriptor scope(Scoper s) {
		if (s instanceof ScopeDescriptor) {
			final String sub = name + "." + s.getScope();
			final Class<?> c = classFor(sub);
			if (c != null) return new ClassDescriptor(handler, c, keywords);
			final PackageDescriptor pd = new PackageDescriptor(handler, sub);
			pd.applyKeywords(keywords);
			return pd;
		} else if (s instanceof MethodDescriptor) {
			// "new java.util.ArrayList()": the method name is the class name
			final String sub = name + "." + s.getScope();
			final Class<?> c = classFor(sub);
			if (c == null) throw new RuntimeException("Class not found: " + sub);
			return new ClassDescriptor(handler, c, keywords).construct(((MethodDescriptor) s).args);
		}
		throw new RuntimeException("Class not found: " + name);
	}

	private Class<?> classFor(String name) {
		try {
			return handler.getClassFor(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
