/*
 * Holds the arguments of one parenthesized call group in the order they were added. getValues
 * feeds them to reflective constructor and method calls, and getArgArray to overload matching. The
 * scope string is the rendered values.
 */
package wyvern.debug.lava.descriptor;

import java.util.ArrayList;
import java.util.List;

import wyvern.debug.lava.InputHandler;

/**
 * The arguments of one parenthesized group.
 */
public class ArgsDescriptor extends Descriptor implements Scoper {
	private final List<VarDescriptor> args = new ArrayList<VarDescriptor>();

	public ArgsDescriptor(InputHandler handler) {
		super(handler);
	}

	public void addArg(VarDescriptor arg) {
		args.add(arg);
	}

	/**
	 * Keeps the order of addArg, which must match parameter order.
	 */
	public VarDescriptor[] getArgArray() {
		return args.toArray(new VarDescriptor[args.size()]);
	}

	public Object[] getValues() {
		final Object[] values = new Object[args.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = args.get(i).getValue();
		}
		return values;
	}

	@Override
	public String getScope() {
		// The scope name is the rendered value list, such as "(1, x)".
		return toString();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("(");
		for (VarDescriptor arg : args) {
			if (sb.length() > 1) sb.append(", ");
			sb.append(arg.getValue());
		}
		return sb.append(')').toString();
	}
}
