package jp.norvemex.scpf;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SCPFBootArray implements Serializable {
  @SerializedName("settings")
  ArrayList<SCPFBootConfigure> bootDataArr;
  @SerializedName("appId")
  private String id;
  @SerializedName("updatedAt")
  private String udateAt;

  public ArrayList<SCPFBootConfigure> getSetting(){
    return this.bootDataArr;
  }

  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }
  public String getUdateAt() {
    return udateAt;
  }
  public void setUdateAt(String udateAt) {
    this.udateAt = udateAt;
  }
}
