package wyvern.debug.lava.descriptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import wyvern.debug.lava.InputHandler;

/**
 * A class: arguments construct it, a definition declares a variable of it, a method is called
 * statically, a scope names a static field or a nested class.
 */
public class ClassDescriptor extends Descriptor implements Scopeable {
	private final Class<?> c;

	public ClassDescriptor(InputHandler handler, String name) throws ClassNotFoundException {
		super(handler);
		this.c = handler.getClassFor(name);
	}

	/**
	 * With "import" among the keywords, the class is imported under its simple name.
	 */
	ClassDescriptor(InputHandler handler, Class<?> c, List<String> keywords) {
		super(handler);
		this.c = c;
		applyKeywords(keywords);
		if (hasKeyword("import")) handler.addImport(c.getSimpleName(), c);
	}

	@Override
	public Descriptor scope(Scoper s) {
		if (s instanceof ArgsDescriptor) {
			return construct((ArgsDescriptor) s);
		} else if (s instanceof VariableDefinitonDescriptor) {
			final VarDescriptor var = VarDescriptor.createStrongReferenced(handler, null, c);
			handler.addVar(var, s.getScope());
			return var;
		} else if (s instanceof MethodDescriptor) {
			final MethodDescriptor md = (MethodDescriptor) s;
			// "new Outer.Inner()"; without such a nested class it is a static call after all
			final Class<?> nested = hasKeyword("new") ? nested(md.getScope()) : null;
			if (nested != null) return new ClassDescriptor(handler, nested, keywords).construct(md.args);
			final Method m = findMethod(c, md.getScope(), md.args.getArgArray());
			if (m == null || !Modifier.isStatic(m.getModifiers())) {
				throw new RuntimeException("Method not found " + c.getName() + "." + md);
			}
			return invokeMethod(m, null, md.args);
		} else if (s instanceof ScopeDescriptor) {
			try {
				final Field f = c.getField(s.getScope());
				if (Modifier.isStatic(f.getModifiers())) return new VarDescriptor(handler, null, f);
			} catch (NoSuchFieldException e) {
				// may still be a nested class
			}
			final Class<?> nested = nested(s.getScope());
			if (nested == null) throw new RuntimeException("Field not found " + c.getName() + "." + s.getScope());
			return new ClassDescriptor(handler, nested, keywords);
		}
		return null;
	}

	VarDescriptor construct(ArgsDescriptor args) {
		final Constructor<?> con = find(c.getConstructors(), null, args.getArgArray());
		if (con == null) throw new RuntimeException("Constructor not found " + c.getName() + args);
		try {
			return VarDescriptor.createStrongReferenced(handler, con.newInstance(args.getValues()), c);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private Class<?> nested(String name) {
		try {
			return handler.getClassFor(c.getName() + "$" + name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
