/*
 * Wraps a dotted name, which merges with a following argument group into a call.
 */
package wyvern.debug.lava.descriptor;

import wyvern.debug.lava.InputHandler;

/**
 * A name that followed a "."; with arguments it becomes a MethodDescriptor.
 */
public class ScopeDescriptor extends Descriptor implements Scopeable, Scoper {
	private final String name;

	public ScopeDescriptor(InputHandler handler, String name) {
		super(handler);
		this.name = name;
	}

	@Override
	public Descriptor scope(Scoper s) {
		// The new MethodDescriptor carries this name's keywords along.
		if (s instanceof ArgsDescriptor) {
			final MethodDescriptor md = new MethodDescriptor(handler, name, (ArgsDescriptor) s);
			md.applyKeywords(keywords);
			return md;
		}
		// Any other Scoper leaves the pair unmerged.
		return null;
	}

	@Override
	public String getScope() {
		return name;
	}
}
