/*
 * Version constants; VERSION is joined at compile time as "1.1." followed by COMMIT.
 */
package jp.co.obbetec.konnect;

class KONNECTVersion {
	public static final int MAJOR = 1;
	public static final int MINOR = 1;
	public static final String COMMIT = "${81da699}";
	public static final String VERSION = MAJOR + "." + MINOR + "." + COMMIT;

	private KONNECTVersion() { }
}
