// Stand-in for the ZBar Android SDK (net.sourceforge.zbar): decoder configuration keys, numbered as
// ZBar's public API numbers them.
package net.sourceforge.zbar;

public class Config {

	public static final int ENABLE = 0;
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;

	private Config() {
	}
}
