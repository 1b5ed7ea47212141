/*
 * Applies a binary operator to the descriptors on either side.
 */
package wyvern.debug.lava.descriptor;

import wyvern.debug.lava.InputHandler;

/**
 * Only "=" is supported; it returns its left side, so assignments chain.
 */
public class OperatorDescriptor extends Descriptor {
	private final String operator;

	public OperatorDescriptor(InputHandler handler, String operator) {
		super(handler);
		this.operator = operator;
	}

	public Descriptor scope(Descriptor l, Descriptor r) {
		// Only a pair of VarDescriptors qualifies; the right side's current value is copied into
		// the left.
		if ("=".equals(operator) && l instanceof VarDescriptor && r instanceof VarDescriptor) {
			((VarDescriptor) l).setValue(((VarDescriptor) r).getValue());
			return l;
		}
		// Any other operator or operand kind is rejected here.
		throw new RuntimeException("Cannot apply " + operator + " to " + l + " and " + r);
	}
}
