package jp.norvemex.scpf;

import java.io.Serializable;

/**
 * Version range of one boot.json setting (OS version or app version).
 * Each bound is optional; versions are compared as strings.
 */
public class SCPFBootDataVersion implements Serializable {
  /**
   * No serialVersionUID is declared, so adding a field breaks reading older serialized copies.
   */
  private String min;
  private String max;
  private String exclude;

  public String getMin() {
    return min;
  }

  public String getMax() {
    return max;
  }

  public String getExclude() {
    return exclude;
  }
}
