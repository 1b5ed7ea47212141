package wyvern.debug.lava.descriptor;

/**
 * Something a Scopeable can absorb; getScope names it.
 */
public interface Scoper {
	String getScope();
}
