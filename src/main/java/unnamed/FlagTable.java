/*
 * Holds a fixed public table of four byte flags, each 0 or 1.
 */
package unnamed;

public final class FlagTable {
	public static final byte[] values = {
		1,
		1,
		0,
		1 };
}
