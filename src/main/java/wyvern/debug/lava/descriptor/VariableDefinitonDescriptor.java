/*
 * Holds a variable name and gives it back as its scope, so the name can pick a field when a
 * VarDescriptor is scoped.
 */
package wyvern.debug.lava.descriptor;

import wyvern.debug.lava.InputHandler;

public class VariableDefinitonDescriptor extends Descriptor implements Scoper {
	private String name;

	public VariableDefinitonDescriptor(InputHandler handler, String name) {
		super(handler);
		this.name = name;
	}

	@Override
	public String getScope() {
		return name;
	}
	
	@Override
	public String toString() {
		return "Def: " + name;
	}
}
