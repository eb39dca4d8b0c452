/*
 * Static helpers for the service. They format and parse the current or a given time with fixed
 * Japan-locale patterns, read and write whole files, raw resources and assets, and query device
 * state such as Wi-Fi, Bluetooth, GPS, mock location and the package version. Some helpers keep
 * state in static fields. initialize must run before getVersionName() or readBinaryFromResource.
 * The Wi-Fi manager is fetched on first use and then reused by isWifiEnabled, setWifiEnabled and
 * getConnectedApName. The locale key from getLocaleId selects one entry from a JSON object of
 * per-language strings. Most I/O failures are logged and turned into an empty string, null or
 * false instead of being thrown.
 */
package jp.co.garrebex.knavi.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import jp.co.garrebex.knavi.service.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is common utility.
 */
public class Util {

	/**
	 * Log tag used by every log call in this class.
	 */
	public static final String TAG = Util.class.getSimpleName();

	/** 日時表示 */
	private static final String DATETIME_PATTERN_LONG = "yyyy-MM-dd HH:mm:ss.SSS";
	/** 日時文字列連続表示 */
	private static final String DATETIME_PATTERN_SHORT = "yyyyMMddHHmmssSSS";
	/** 日付表示 */
	private static final String DATE_PATTERN_LONG = "yyyy-MM-dd";
	/** 時間表示 */
	private static final String TIME_PATTERN_MIDDLE = "HH:mm:ss";
	/** 短い時間表示 */
	private static final String TIME_PATTERN_SHORT = "HH:mm";
	/** RequestIdパターン */ 
	private static final String REQUEST_ID_PREFIX = "yyyyMMddHHmmss";

	/**
	 * Also used for parsing: decodeDateTimeString accepts only this pattern, so a string from
	 * getDateTimeStringLong turns back into a Calendar to the millisecond.
	 */
	private static final SimpleDateFormat sSimpleDateFormatLong = new SimpleDateFormat(
			DATETIME_PATTERN_LONG, Locale.JAPAN);
	/**
	 * Produces 17 digits with no separators, so strings of equal length sort lexically in time
	 * order.
	 */
	private static final SimpleDateFormat sSimpleDateFormatShort = new SimpleDateFormat(
			DATETIME_PATTERN_SHORT, Locale.JAPAN);
	/**
	 * Only second precision (14 digits), so calls within the same second return the same prefix.
	 */
	private static final SimpleDateFormat sRequestIdPrefix = new SimpleDateFormat(
			REQUEST_ID_PREFIX, Locale.JAPAN);
	private static final SimpleDateFormat sDateLongFormat = new SimpleDateFormat(
			DATE_PATTERN_LONG, Locale.JAPAN);
	private static final SimpleDateFormat sTimeMiddleFormat = new SimpleDateFormat(
			TIME_PATTERN_MIDDLE, Locale.JAPAN);
	private static final SimpleDateFormat sTimeShortFormat = new SimpleDateFormat(
			TIME_PATTERN_SHORT, Locale.JAPAN);
	
	/** Android言語コード */
	public static final String LANG_JA="ja";
	/**
	 * getLocaleId returns this key for Chinese in the regions it lists, and getLocaledValue looks
	 * it up in its JSON input.
	 */
	public static final String LANG_ZH_TW="zh-tw";
	public static final String LANG_KO="ko";
	public static final String LANG_EN="en";
	
	/**
	 * Set only by initialize. getVersionName() and readBinaryFromResource dereference it, so they
	 * throw NullPointerException if initialize was never called.
	 */
	protected static Context sContext = null; 
	/**
	 * Overwritten on every isBleEnabled call.
	 */
	protected static BluetoothManager sBluetoothManager = null;
	/**
	 * Filled on first use by setWifiEnabled or isWifiEnabled. getConnectedApName reads it only
	 * after isWifiEnabled has filled it.
	 */
	protected static WifiManager sWifiManager = null;
	
	/**
	 * A later call replaces the stored context for all helpers that use it.
	 */
	public static void initialize(Context context){
		sContext = context;
	}

	/**
	 * 指定されたパッケージのバージョンコードを取得する
	 *
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(),e);
		}
		return versionCode;
	}

	/**
	 * 指定されたパッケージのバージョン文字列(AndroidManifest.xmlのversionName属性)を取得する
	 * @param context アプリケーションコンテキスト
	 * @return パッケージのバージョン文字列
	 */
	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Stays "" when the package lookup fails.
		String versionName = "";

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(),e);
		}

		return versionName;
	}
	/**
	 * Uses the context stored by initialize.
	 */
	public static String getVersionName() {
		return getVersionName(sContext);
	}
	/**
	 * Blocks the calling thread: plays the default ringtone, sleeps span milliseconds, then stops
	 * it. Returns at once if no ringtone is available. An interrupt only logs and stops the sound
	 * early.
	 */
	public static void doRingtone(Context context, int span){
			Log.d(TAG, "PlaySound♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪♪");
			try {
		        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		        if (ringtone == null) { return; }
		        ringtone.play();
		        try {
		            long time = span;
		            Thread.sleep(time);
		        } catch(InterruptedException e) {
					Log.e(TAG, e.getMessage(), e);
		        }
		        // Reached after an interrupt too, so the sound does not keep playing.
		        ringtone.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage(), e);
			}
	}
	/**
	 * ローカルIPを取得します。
	 * 
	 * @return ローカルIP文字列
	 */
	public static String getLocalIpAddress(Context context) {
		String strIPAddess = "";
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		// getIpAddress packs the IPv4 address with the first octet in the low byte, so shifting by
		// 0, 8, 16 and 24 yields the octets in dotted order; for example 0x0100A8C0 becomes
		// 192.168.0.1.
		strIPAddess
			= ( ipAddress >>  0 & 0xff) + "." +
			( ipAddress >>  8 & 0xff) + "." +
			( ipAddress >> 16 & 0xff) + "." +
			( ipAddress >> 24 & 0xff);

		Log.v("IP Address",strIPAddess);

		//0.0.0.0の場合はrawIPアドレスを参照してみる
		if(strIPAddess.equals("0.0.0.0")) {
		    strIPAddess = getIPAddress();
		}
		return strIPAddess;
	}

    private static String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();
                        if ("127.0.0.1".equals(ip) || "0.0.0.0".equals(ip)) continue;
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
			Log.e(TAG, e.getMessage(), e);
        }
        return "127.0.0.1";
    }

    /**
	 * 要求キー用のプレフィックスを取得します。
	 *
	 * @return 日時文字列
	 */
	public static String getRequestIdPrefix() {
		// A new Date is taken on each call, so the result is the current time.
		Date date = new Date();
		return sRequestIdPrefix.format(date);
	}
	/**
	 * 日付文字列（短）を取得します。
	 * 
	 * @return 日時文字列
	 */
	public static String getDateTimeStringShort() {
		Date date = new Date();
		return sSimpleDateFormatShort.format(date);
	}

	/**
	 * 日付文字列（短）を取得します。
	 * 
	 * @return 日時文字列
	 */
	public static String getDateTimeStringShort(Date date) {
		return sSimpleDateFormatShort.format(date);
	}
	/**
	 * 日付文字列（長）を取得します。
	 * 
	 * @return 日時文字列
	 */
	public static String getDateTimeStringLong() {
		Date date = new Date();
		long datetime = date.getTime();
		// Format accepts a Number as milliseconds since the epoch, so this gives the same text as
		// formatting the Date itself.
		return sSimpleDateFormatLong.format(Long.valueOf(datetime));
	}

	/**
	 * 日付文字列（長）を取得します。
	 * 
	 * @param date 日付
	 * @return 日時文字列
	 */
	public static String getDateTimeStringLong(Date date) {
		return sSimpleDateFormatLong.format(date);
	}

	/**
	 * 日付文字列（長）を取得します。
	 * 
	 * @param date 日付(long)
	 * @return 日時文字列
	 */
	public static String getDateTimeStringLong(long date) {
		// The long is autoboxed and read as milliseconds since the epoch.
		return sSimpleDateFormatLong.format(date);
	}

	/**
	 * 日付文字列（長）を取得します。
	 * 
	 * @param date 日付
	 * @return 日付時文字列
	 */
	public static String getDateStringLong(Date date) {
		return sDateLongFormat.format(date);
	}

	/**
	 * 日付文字列（長）を取得します。
	 * 
	 * @return 日付文字列
	 */
	public static String getDateStringLong() {
		return getDateStringLong(new Date());
	}

	/**
	 * 24-hour time with seconds and no date, e.g. 8 characters.
	 */
	public static String getTimeStringMiddle(Date date) {
		return sTimeMiddleFormat.format(date);
	}

	/**
	 * 時刻文字列（短）を取得します。
	 * 
	 * @param date 日付
	 * @return 時刻文字列
	 */
	public static String getTimeStringShort(Date date) {
		// 24-hour hours and minutes only, 5 characters.
		return sTimeShortFormat.format(date);
	}

	/**
	 * 日付文字列Calendarに変換します。
	 * 
	 * @param dateTimeString 日付文字列
	 * @return Calendar変換後日時
	 */
	public static Calendar decodeDateTimeString(String dateTimeString) {
		// Returns null when the string does not match the long pattern, for example when
		// milliseconds are missing, so callers must check for null.
		Calendar calendar = null;
		try {
			Date tmpDate = sSimpleDateFormatLong.parse(dateTimeString);
			Date date = new Date(tmpDate.getTime());
			// The Calendar uses the default time zone and locale.
			calendar = Calendar.getInstance();
			calendar.setTime(date);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return calendar;
	}
	
	/**
	 * ローカルBSSIDを取得します。
	 * 
	 * @return ローカルBSSID文字列
	 */
	public static String getLocalBssid(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getBSSID();
	}
	
	/**
	 * ローカルMacAddressを取得します。
	 * 
	 * @param omitColon ':"を抜く場合にtrue
	 * @return ローカルMacAddress文字列
	 */
	public static String getLocalMacAddress(Context context, boolean omitColon) {
		// With omitColon the 17-character colon form becomes 12 hex characters.
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String strMacAddess = wifiInfo.getMacAddress();
		if(omitColon){
			strMacAddess = strMacAddess.replaceAll(":", "");
		}
		return strMacAddess;
	}

	public static boolean isMockLocationAllowed(Context context) {
		try {
			// Reads the secure setting "mock_location". Only the value 1 counts as allowed, and a
			// missing setting is logged and treated as false.
			int isMokLocationAllowed = Settings.Secure.getInt(context.getContentResolver(), "mock_location");

			boolean mockLocationAllowed = (1 == isMokLocationAllowed);
			return mockLocationAllowed;
		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return false;
	}

	/**
	 * テキストファイルを読み込む.
	 *
	 * @param path   "/"を含むファイルのフルパス。
	 */
	public static String readTextFile(Context context, String path) {
		// Returns "" when the file is missing or reading fails. Bytes are decoded with the
		// platform default charset by ByteArrayOutputStream.toString().
		StringBuffer sb = new StringBuffer("");

		try {
			// ファイル読み込み
			File file = new File(path);
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int size = 0;
			while ((size = in.read(buf)) != -1) bytes.write(buf, 0, size);
			in.close();
			sb.append(bytes.toString());
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return sb.toString();
	}

	/**
	 * Copies the whole file through channels. The output is created or truncated, and exceptions
	 * reach the caller after both channels are closed in finally.
	 */
	public static void copyTransfer(String in, String out) throws IOException {
		FileChannel inChannel = new FileInputStream( in ).getChannel();
	    FileChannel outChannel = new FileOutputStream( out ).getChannel();
	    try{
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    } finally {
	        inChannel.close();
	        outChannel.close();
	    }
	}

	/**
	 * Returns the text after the last dot without the dot, e.g. "a.tar.gz" gives "gz". Null input
	 * or a path with no dot gives "".
	 */
	public static String getSuffix(String path) {
		if (path == null)	{ return ""; }
		int pos = path.lastIndexOf(".");

		if (pos != -1)	{
			return path.substring(pos + 1);
		}
		return "";
	}

	/**
	 * Keeps everything up to and including the last dot and appends extension, e.g. ("a.txt",
	 * "png") gives "a.png". Returns null for null input or a path with no dot.
	 */
	public static String chageExtension(String src, String extension) {
		if (src != null) {
			String path = src;
			int pos = path.lastIndexOf(".");
			if (pos != -1)	{
				path = path.substring(0, pos + 1) + extension;
				return path;
			}
		}
		return null;
	}
	// 保存
	public static boolean writeBinaryFile(byte[] src, String path) {
		// A null array returns false without touching the file. An existing file is overwritten.
		if (src != null) {
			FileOutputStream out;

			try {
				File file = new File(path);
				out = new FileOutputStream(file);
				out.write(src);
				out.close();
				return true;
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return false;
	}

	// 読み込み
	public static byte[] readBinaryFile(String path){
		// Reads the whole file into memory in 1024-byte chunks. An empty file gives an empty
		// array, and a missing file or read error gives null.
		try{
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				while(true){
					int len = in.read(buff);
					if (-1 == len) { break; }
					out.write(buff, 0, len);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}
	// リソースから読み込み
	public static byte[] readBinaryFromResource(int resourceId){
		try{
			// Depends on the context stored by initialize. An unknown resourceId throws
			// Resources.NotFoundException, which the IOException catch does not handle.
			Resources res = sContext.getResources();
			DataInputStream in = new DataInputStream(new BufferedInputStream(res.openRawResource(resourceId)));
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				while(true){
					int len = in.read(buff);
					if (-1 == len) { break; }
					out.write(buff, 0, len);
				}
				byte[] ret = out.toByteArray();
				Log.e(TAG, "readBinaryFromResource : " + ret.length + " bytes");
	
				return ret;
			} finally {
				in.close();
			}

		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * GPSが有効かどうかをチェックします。
	 * @param context アプリケーションコンテキスト
	 * @return GPSが有効な場合はtrue。そうでない場合はfalse。
	 */
	public static boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// True only when the GPS provider is enabled.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * BLEが有効かどうかをチェックします。
	 * @param context アプリケーションコンテキスト
	 * @return BLEが有効な場合はtrue。そうでない場合はfalse。
	 */
	public static boolean isBleEnabled(Context context) {
		// Returns false when the device has no Bluetooth adapter.
		sBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = sBluetoothManager.getAdapter();
		return (null != bluetoothAdapter)? bluetoothAdapter.isEnabled(): false;
	}
	
	/**
	 * WiFi設定を行います。
	 * @param context アプリケーションコンテキスト
	 * @param enable 有効設定の可否
	 * @return 設定の成否
	 * @throws NullPointerException WifiManagerが取得できなかった場合にスローされます。
	 */
	public static boolean setWifiEnabled(Context context, boolean enable) throws NullPointerException {
		// Only the first non-null manager is kept, so later context arguments are ignored.
		if(null == sWifiManager) {
			sWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		}
		return sWifiManager.setWifiEnabled(enable);
	}

	public static boolean isWifiEnabled(Context context) throws NullPointerException {
		if(null == sWifiManager) {
			sWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		}
		// isScanAlwaysAvailableはAPI 18以降から有効。
		boolean result = sWifiManager.isWifiEnabled();
		// With the radio off on API 18 and later, the result is still true when scan-always is
		// available, so true here can mean only that scanning is possible.
		if(false == result && Build.VERSION.SDK_INT >= 18) {
			result = sWifiManager.isScanAlwaysAvailable();			
		}
		Log.d(TAG, "isWifiEnabled : " + result);
		return result;
	}

	/**
	 * 接続中のAP名を取得します。
	 * WiFiが有効でない場合は、nullが応答されます。
	 * @param context アプリケーションコンテキスト
	 * @return AP名
	 */
	public static String getConnectedApName(Context context) {
		// Three outcomes: null when isWifiEnabled is false, "" when no connection info exists, and
		// otherwise the SSID.
		String result = null;
		if(false == isWifiEnabled(context)) {
			result = null;
		} else {
			// sWifiManager is non-null here because isWifiEnabled has just filled it.
			WifiInfo info = sWifiManager.getConnectionInfo();
			if (info == null) {
				result = "";
			} else {
				result = info.getSSID();
			}
		}

		return result;
	}

	public static File[] getFileList(String dirPath, final String filterStr) {

		File dir = new File(dirPath);
		// A null or empty filter becomes "*", which accepts every entry.
		final String finalFilterPattern = (null == filterStr || "".equals(filterStr))? "*": filterStr;
		
		// フィルタを作成（"*"は全ファイル対象）
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Case-sensitive suffix match: ".log" accepts "a.log" but not "a.LOG". Directories
				// with a matching name are included, and listFiles returns null when dirPath is
				// not a readable directory.
				return "*".equals(finalFilterPattern) || filename.endsWith(finalFilterPattern);
			}
		};
		File[] files = dir.listFiles(filter);
		return files;
	}

	public static int deleteFiles(String targetPath, final String extension) {
		File existsFile = new File(targetPath);
		File[] fileLists  = existsFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String str) {
				// Only the file name is lowercased, so extension must be lowercase to match:
				// ".jpg" matches "A.JPG", while ".JPG" matches nothing.
				return (str.toLowerCase().endsWith(extension));
			}
		});
		int ret = 0;
		if (fileLists == null) { return ret; }
		for(File one : fileLists){
			Log.d(TAG, "delete " + one.getPath());
			one.delete();
			// Counts each matched entry whether or not delete succeeded.
			++ret;
		}
		return ret;
	}
	
	public static String getLocaleId() {
		String languageCode = "";
		String countryCode = "";
		
		Locale locale = Locale.getDefault();
		languageCode = locale.getLanguage();
		countryCode = locale.getCountry();
		
		String key;
		
		// 初期は、現在の言語コードをそのまま設定
		key = languageCode;
		
		// 中国の場合は、国別コードも条件に加える
		if(languageCode.equals("zh") && countryCode.equals("CN")){
			// zh with CN, TW, HK, MO or SG all map to "zh-tw". Other languages keep their bare
			// code, e.g. en_US gives "en", and zh with another or no country gives "zh".
			key = "zh-tw";
		}else if(languageCode.equals("zh") && countryCode.equals("TW")){
			key = "zh-tw";
		}else if(languageCode.equals("zh") && countryCode.equals("HK")){
			key = "zh-tw";
		}else if(languageCode.equals("zh") && countryCode.equals("MO")){
			key = "zh-tw";
		}else if(languageCode.equals("zh") && countryCode.equals("SG")){
			key = "zh-tw";
		}
		
		return key;
	}

	/**
	 * Assetsにあるファイルを読み込みます。
	 * 
	 * @param context context
	 * @param fileName assets以下のパス
	 * @return
	 */
	public static String loadJsonAsset(Context context, String fileName) {

		// Reads the asset line by line and ends each line with "\n", using the platform default
		// charset. Any exception is printed and the lines read so far are kept.
		String ret = "";

		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = context.getAssets().open(fileName);

			reader = new BufferedReader(new InputStreamReader(is));
			String str;

			while ((str = reader.readLine()) != null) {
				ret += str + "\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An empty or unreadable asset yields "{}", so a JSON parser receives an empty object.
		if (ret.equals("")) {
			ret = "{}";
		}

		return ret;
	}

	/**
	 *  キャンペーンコードを生成します。
	 */
	public static String generateCampaignCode(Context context) {

		// Splits the ANDROID_ID into 4-character hex chunks, sums them, keeps the low 16 bits and
		// pads to 5 digits. For example, "0001000200030004" gives 1+2+3+4=10, which becomes
		// "00010". Characters past the last full chunk are ignored, and 0xFFFF (65535) still fits
		// in 5 digits.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		int sum = 0;
		for (int i = 0; i < id.length() / 4; i++) {
			String x = id.substring(i * 4, i * 4 + 4);
			sum += Integer.parseInt(x, 16);
		}
		sum = (sum & 0xFFFF);

		return String.format("%05d", sum);
	}

	/**
	 * 言語毎に設定された値を返します。（多言語マップに使用します。）
	 *
	 * @param value{"en":"aaa", "ja":"ああああ","zh-tw":"あああ", "ko":"あああ"}
	 * @return languageに従い多言語文字列化対象の文字列を返す。
	 */
	public static String getLocaledValue(String value){

		try {
			// Tries the key from getLocaleId first, then "en". For example, '{"en":"A","ja":"B"}'
			// gives "B" under ja and "A" under ko. If neither key exists or the input is not JSON,
			// the input is returned unchanged.
			String languageCode = getLocaleId();

			JSONObject joValue = new JSONObject(value);
			if (joValue.has(languageCode)) {
				// 現在言語が存在する場合は、現在言語の値を
				value = joValue.getString(languageCode);
			} else if (joValue.has(Locale.ENGLISH.getLanguage())) {
				value = joValue.getString(Locale.ENGLISH.getLanguage());
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return value;
	}



}
