package jp.co.garrebex.knavi.service;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.co.garrebex.knavi.service.log.Log;

/**
 * SNTPクライアント (RFC 4330).
 * NTPサーバへ時刻を問い合わせ、端末時計とのずれを補正したNTP時刻を求める.
 */
public class SntpClient {
	public static final String TAG = SntpClient.class.getSimpleName();

	/** NTPポート番号 */
	private static final int NTP_PORT = 123;
	/** NTPパケット長 */
	private static final int NTP_PACKET_SIZE = 48;
	/** NTPバージョン */
	private static final int NTP_VERSION = 3;
	/** モード : クライアント */
	private static final int NTP_MODE_CLIENT = 3;
	/** モード : サーバ */
	private static final int NTP_MODE_SERVER = 4;

	/**
	 * Each timestamp field is 8 bytes, big-endian: 32-bit seconds since 1900, then a 32-bit
	 * fraction of a second.
	 */
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	/** 1900年1月1日から1970年1月1日までの秒数 */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	/** 応答時点のNTP時刻（ミリ秒） */
	private long mNtpTime;

	/**
	 * NTPサーバへ時刻を問い合わせる.
	 * @param host NTPサーバのホスト名
	 * @param timeout タイムアウト（ミリ秒）
	 * @return 成功した場合はtrue
	 */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

			// LI = 0, VN = 3, Mode = 3 (client)
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			// The send time comes from the wall clock, and the round trip is measured with
			// monotonic elapsedRealtime, so a wall-clock change mid-request cannot skew the
			// receive time.
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			// The server copies this transmit stamp into its originate field, which is read back
			// below as T1.
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			// The request buffer is reused, so every read below sees only response bytes.
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			int mode = buffer[0] & 0x7;
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			if (response.getLength() < NTP_PACKET_SIZE || mode != NTP_MODE_SERVER || transmitTime <= 0) {
				Log.e(TAG, "requestTime : invalid response from " + host);
				return false;
			}
			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);

			// 時計のずれ = ((T2 - T1) + (T3 - T4)) / 2
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			// Example: T1=1000, T2=1600, T3=1610, T4=1100 give an offset of (600+510)/2=555 and an
			// NTP time of 1655.
			mNtpTime = responseTime + clockOffset;
			Log.d(TAG, "requestTime : offset=" + clockOffset + "ms");
		} catch (Exception e) {
			Log.e(TAG, "requestTime : failed " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/**
	 * 直前の問い合わせで得たNTP時刻を取得する.
	 * @return NTP時刻（ミリ秒）
	 */
	public long getNtpTime() {
		// The value is fixed at the last successful response and is 0 before any. It does not
		// advance by itself.
		return mNtpTime;
	}

	private long read32(byte[] buffer, int offset) {
		// Unsigned big-endian read. Only the top byte needs the long cast, so values above
		// 0x7FFFFFFF stay positive.
		return ((long) (buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
				| ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}

	/**
	 * NTPタイムスタンプ（1900年起点の秒 + 小数部）をミリ秒に変換して読む.
	 */
	private long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		// The fraction is in units of 1/2^32 s, so 0x80000000 becomes 500 ms.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
	}

	/**
	 * ミリ秒をNTPタイムスタンプとして書き込む.
	 */
	private void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L + OFFSET_1900_TO_1970;
		long fraction = ((time % 1000L) << 32) / 1000L;
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) (seconds & 0xFF);
			seconds >>>= 8;
		}
		for (int i = 7; i >= 4; i--) {
			buffer[offset + i] = (byte) (fraction & 0xFF);
			fraction >>>= 8;
		}
	}
}
