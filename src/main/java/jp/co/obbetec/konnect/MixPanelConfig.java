/*
 * Constant name "Disable" paired with a null Mixpanel token.
 */
package jp.co.obbetec.konnect;

class MixPanelConfig {
	public static final String NAME = "Disable"; //$NON-NLS-1$
	public static final String TOKEN = null;
}
