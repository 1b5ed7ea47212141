package wyvern.debug.lava.descriptor;

import wyvern.debug.lava.InputHandler;

/**
 * A method name with its arguments; getScope returns the name.
 */
public class MethodDescriptor extends Descriptor implements Scoper {
	private final String name;
	final ArgsDescriptor args;

	public MethodDescriptor(InputHandler handler, String name, ArgsDescriptor args) {
		super(handler);
		this.name = name;
		this.args = args;
	}

	@Override
	public String getScope() {
		return name;
	}

	@Override
	public String toString() {
		return name + args;
	}
}
