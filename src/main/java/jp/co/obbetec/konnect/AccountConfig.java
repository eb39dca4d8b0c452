/*
 * Holds an account's push notification settings and converts them to and from org.json objects.
 * fromJson fills every field and uses defaults for absent keys. toJson writes only the fields that
 * are non-null, so values left null through the setters are left out of the output.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アカウントの設定項目
 */
public class AccountConfig {
	/**
	 * Boxed types let null mean "not set", and toJson uses that to skip the key.
	 */
	private Boolean pushEnabled;
	private Boolean pushMessageBody;
	private Boolean pushBadge;
	private Long pushPauseTime;
	private Integer pushPauseSec;

	/**
	 * Absent keys give pushEnabled, pushMessageBody and pushBadge the value true and both pause
	 * values 0, so a parsed config has no null fields.
	 */
	static AccountConfig fromJson(JSONObject json) {
		AccountConfig ret = new AccountConfig();
		ret.pushEnabled = json.optBoolean("pushEnabled", true);
		ret.pushMessageBody = json.optBoolean("pushMessageBody", true);
		ret.pushBadge = json.optBoolean("pushBadge", true);
		ret.pushPauseTime = json.optLong("pushPauseTime", 0L);
		ret.pushPauseSec = json.optInt("pushPauseSec", 0);
		return ret;
	}

	/**
	 * Each value is written as its string form rather than as a JSON number or boolean: for
	 * example pushPauseSec 30 becomes the JSON string "30" and true becomes "true".
	 */
	void  toJson(JSONObject json) throws JSONException {
		if (pushEnabled != null) json.put("pushEnabled", "" + pushEnabled);
		if (pushMessageBody != null) json.put("pushMessageBody", "" + pushMessageBody);
		if (pushBadge != null) json.put("pushBadge", "" + pushBadge);
		if (pushPauseTime != null) json.put("pushPauseTime", "" + pushPauseTime);
		if (pushPauseSec != null) json.put("pushPauseSec", "" + pushPauseSec);
	}

	/**
	 * プッシュによる通知が有効かどうかを返します
	 */
	public Boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(Boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	/**
	 * プッシュメッセージが最新のメッセージ本文を伝えるかどうかを返します
	 */
	public Boolean isPushMessageBody() {
		return pushMessageBody;
	}

	public void setPushMessageBody(Boolean pushMessageBody) {
		this.pushMessageBody = pushMessageBody;
	}

	/**
	 * プッシュ通知が未読件数をアプリアイコンのバッジとして表示するかどうかを返します
	 */
	public Boolean isPushBadge() {
		return pushBadge;
	}

	public void setPushBadge(Boolean pushBadge) {
		this.pushBadge = pushBadge;
	}

	/**
	 * プッシュ通知停止中の停止期限をUnixタイムで返します
	 */
	public Long getPushPauseTime() {
		return pushPauseTime;
	}

	public void setPushPauseTime(Long pushPauseTime) {
		this.pushPauseTime = pushPauseTime;
	}

	/**
	 * プッシュ通知停止中の停止秒数を返します
	 */
	public Integer getPushPauseSec() {
		return pushPauseSec;
	}

	public void setPushPauseSec(Integer pushPauseSec) {
		this.pushPauseSec = pushPauseSec;
	}
}
