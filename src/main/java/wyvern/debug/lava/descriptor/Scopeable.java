package wyvern.debug.lava.descriptor;

/**
 * Absorbs the Scoper to its right. A null result means the pair does not merge.
 */
public interface Scopeable {
	Descriptor scope(Scoper s);
}
