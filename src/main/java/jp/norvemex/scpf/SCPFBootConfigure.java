package jp.norvemex.scpf;

import java.io.Serializable;

/**
 * One setting of boot.json ("settings" array).
 *
 * type     : 0 maintenance, 1 versionUp, 2 optin (terms of service), 3 campaign
 * platform : 0 Android, 1 iOS (skipped by this SDK)
 * mode     : 0 force, 1 once, 2 every time
 * start/end: unix time in seconds (optional)
 */
public class SCPFBootConfigure implements Serializable {
  private String id;
  private int type;
  private int platform;
  private int mode;
  /**
   * start and end hold unix seconds as strings and must be parsed before comparing.
   */
  private String start;
  private String end;
  private String title;
  private String body;
  private String url;
  /**
   * SCPFBootDataVersion must stay Serializable, or serializing this class fails with
   * NotSerializableException.
   */
  private SCPFBootDataVersion androidVersion;
  private SCPFBootDataVersion appVersion;

  public String getId() {
    return id;
  }

  public int getType() {
    return type;
  }

  public int getPlatform() {
    return platform;
  }

  public int getMode() {
    return mode;
  }

  public String getStart() {
    return start;
  }

  public String getEnd() {
    return end;
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  public String getUrl() {
    return url;
  }

  public SCPFBootDataVersion getAndroidVersion() {
    return androidVersion;
  }

  public SCPFBootDataVersion getAppVersion() {
    return appVersion;
  }
}
