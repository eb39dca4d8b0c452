package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * KONNECTライブラリ内部で使うユーティリティ
 */
final class Util {
	// MongoDBのObjectIdの長さ(16進数の文字数)
	private static final int MONGODB_ID_LENGTH = 24;
	// ObjectIdの先頭でUNIX時間(秒)を表す部分の長さ
	private static final int MONGODB_ID_TIME_LENGTH = 8;

	private Util() {}

	static List<String> convertJSONStringArray(JSONArray array) throws JSONException {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			ret.add(array.getString(i));
		}
		return ret;
	}

	static List<Integer> convertJSONIntegerArray(JSONArray array) throws JSONException {
		List<Integer> ret = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			ret.add(array.getInt(i));
		}
		return ret;
	}

	static List<Boolean> convertJSONBooleanArray(JSONArray array) throws JSONException {
		List<Boolean> ret = new ArrayList<Boolean>();
		for (int i = 0; i < array.length(); i++) {
			ret.add(array.getBoolean(i));
		}
		return ret;
	}

	/**
	 * 区切り文字で分割します
	 * @return 空文字列の場合は空の配列、nullの場合はnull
	 */
	static String[] split(String s, String sep) {
		if (s == null) return null;
		// Null and empty are kept apart. With separator ",", "a,,b" gives ["a", "", "b"] and "a,"
		// gives ["a", ""].
		if (s.isEmpty()) return new String[0];
		List<String> ret = new ArrayList<String>();
		int start = 0;
		int pos;
		// sep must be non-empty: with "" indexOf() keeps returning start and the loop never
		// advances.
		while ((pos = s.indexOf(sep, start)) >= 0) {
			ret.add(s.substring(start, pos));
			start = pos + sep.length();
		}
		ret.add(s.substring(start));
		return ret.toArray(new String[ret.size()]);
	}

	static String join(List<String> list, String sep) {
		if (list == null) return null;
		return join(list.toArray(new String[list.size()]), sep);
	}

	/**
	 * 区切り文字で連結します
	 * @return nullの場合はnull(split()で元に戻せる)
	 */
	static String join(String[] array, String sep) {
		if (array == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) sb.append(sep);
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * MongoDBのObjectIdから作成時間を取り出します
	 * @return UNIX時間(秒)
	 */
	static int extractUnixTimeFromMongoDbId(String objectId) {
		// The first 8 hex digits are the seconds; "5f5e1000" gives 1600000000. The cast keeps the
		// low 32 bits, so values from 0x80000000 up come out negative.
		return (int) Long.parseLong(objectId.substring(0, MONGODB_ID_TIME_LENGTH), 16);
	}

	/**
	 * 指定時間に作成されたObjectIdのうち最小のものを作成します(IDの大小比較用)
	 * @param unixSec UNIX時間(秒)
	 */
	static String createMongoDbIdFromUnixTime(int unixSec) {
		// %08x pads to 8 digits and 16 zeros follow, so 1600000000 becomes "5f5e1000" plus 16
		// zeros, which sorts below every other id of that second.
		StringBuilder sb = new StringBuilder(String.format("%08x", unixSec));
		while (sb.length() < MONGODB_ID_LENGTH) {
			sb.append('0');
		}
		return sb.toString();
	}

	static void executeOnMainThread(Runnable runnable) {
		FileLoadUtils.executeOnMainThread(runnable);
	}
}
