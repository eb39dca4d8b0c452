/*
 * Thin static wrapper around one WifiManager captured by initialize. Every other method
 * dereferences that field, so they throw NullPointerException until initialize has run.
 */
package jp.co.garrebex.knavi.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * WiFi関連ユーティリティ
 */
public class WifiUtil {

	private static WifiManager sWifiManager = null;
	
	public static void initialize(Context context) throws NullPointerException{
		sWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	@SuppressLint("NewApi")
	public static boolean isWifiEnabled() throws NullPointerException{
		boolean result = sWifiManager.isWifiEnabled();
		return result;
	}
	public static boolean setWifiEnabled(boolean enable) throws NullPointerException{
		return sWifiManager.setWifiEnabled(enable);
	}
	public static WifiInfo getConnectionInfo() throws NullPointerException{
		return sWifiManager.getConnectionInfo();
	}
	public static String getConnectionSSID() throws NullPointerException{
		WifiInfo info = getConnectionInfo();
		// Fetches the connection info twice and returns null only when the first fetch is null.
		return (info == null)? null: sWifiManager.getConnectionInfo().getSSID();
	}
	public static boolean startScan(){
		return sWifiManager.startScan();
	};
	public static List<ScanResult> getScanResults(){
		// Returns the results of the last completed scan; startScan only requests a new one.
		return sWifiManager.getScanResults();
	};
}
