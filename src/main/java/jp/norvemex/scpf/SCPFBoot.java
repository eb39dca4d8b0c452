package jp.norvemex.scpf;

import java.util.ArrayList;
import java.util.Date;

public class SCPFBoot {
  private ArrayList<SCPFBootConfigure> versionUps = new ArrayList<SCPFBootConfigure>();
  private ArrayList<SCPFBootConfigure> maintenances = new ArrayList<SCPFBootConfigure>();
  private ArrayList<SCPFBootConfigure> campaigns = new ArrayList<SCPFBootConfigure>();

  private ArrayList<SCPFBootConfigure> optins = new ArrayList<SCPFBootConfigure>();

  public ArrayList<SCPFBootConfigure> getVersionUps() {
    return versionUps;
  }

  public void setVersionUps(ArrayList<SCPFBootConfigure> versionUp) {
    this.versionUps = versionUp;
  }

  public ArrayList<SCPFBootConfigure> getMaintenances() {
    return maintenances;
  }

  public void setMaintenances(ArrayList<SCPFBootConfigure> maintenance) {
    this.maintenances = maintenance;
  }

  public ArrayList<SCPFBootConfigure> getCampaigns() {
    return campaigns;
  }

  public void setCampaigns(ArrayList<SCPFBootConfigure> campaign) {
    this.campaigns = campaign;
  }

  public ArrayList<SCPFBootConfigure> getOptins() {
    return optins;
  }

  public void setOptins(ArrayList<SCPFBootConfigure> optin) {
    this.optins = optin;
  }

  public SCPFBootConfigure getVersionUp(String currentOSVersion, String currentAppVersion) {
    if (versionUps.size() > 0) {
      for (int i=0; i<versionUps.size(); i++) {
        if (this.canGetConfigure(versionUps.get(i), currentOSVersion, currentAppVersion)) {
          if (this.inEventDate(versionUps.get(i).getStart(),versionUps.get(i).getEnd())) {
            return versionUps.get(i);
          }
        }
      }
    } else {
      return null;
    }
    return null;
  }

  public SCPFBootConfigure getMaintenance() {
    if (maintenances.size() > 0) {
      for (int i=0; i<maintenances.size(); i++) {
        if (this.inEventDate(maintenances.get(i).getStart(),maintenances.get(i).getEnd())) {
          return maintenances.get(i);
        }
      }
    } else {
      return null;
    }
    return null;
  }

  public SCPFBootConfigure getOptin() {
    if (optins.size() > 0) {
      for (int i=0; i<optins.size(); i++) {
        if (this.inEventDate(optins.get(i).getStart(), optins.get(i).getEnd())) {
          if (this.isOptUp(optins.get(i).getId())) {
            return optins.get(i);
          }
        }
      }
    } else {
      return null;
    }
    return null;
  }

  public boolean isOptUp(String optVersion) {
    String agreeString = SCPFNotificationAPI.sharedPreferences.agreedOptinArray().get();
    if(!agreeString.isEmpty()) {
      String[] arr = agreeString.split(";");
      if (arr.length > 0) {
        for (int i = 0; i < arr.length; i++) {
          if (optVersion.equals(arr[i].toString())) {
            return false;
          }
        }
      }
    }

    return true;
  }

  public SCPFBootConfigure getCampaign(String currentOSVersion, String currentAppVersion) {
    if (campaigns.size() > 0) {
      for (int i=0; i<campaigns.size(); i++) {
        if (this.canGetConfigure(campaigns.get(i), currentOSVersion, currentAppVersion)) {
          if (this.inEventDate(campaigns.get(i).getStart(), campaigns.get(i).getEnd())) {
            return campaigns.get(i);
          }
        }
      }
    } else {
      return null;
    }
    return null;
  }

  private boolean canGetConfigure(SCPFBootConfigure configure, String currentOSVersion,
                                  String currentAppVersion) {
    SCPFBootDataVersion version = null;
    boolean checkApp = false, checkOS = false;
    version = configure.getAndroidVersion();
    if (version == null) {
      checkOS = true;
    } else {
      if ((version.getMin() != null && compareVersion(version.getMin(), currentOSVersion) > 0)
          || (version.getMax() != null && compareVersion(version.getMax(), currentOSVersion) < 0)
          || (version.getExclude() != null && compareVersion(version.getExclude(), currentOSVersion) == 0)) {
        return false;
      } else {
        checkOS = true;
      }
    }
    version = configure.getAppVersion();
    if (version == null) {
      checkApp = true;
    } else {
      if ((version.getMin() != null && compareVersion(version.getMin(), currentAppVersion) > 0)
          || (version.getMax() != null && compareVersion(version.getMax(), currentAppVersion) < 0)
          || (version.getExclude() != null && compareVersion(version.getExclude(), currentAppVersion) == 0)) {
        return false;
      } else {
        checkApp = true;
      }
    }
    if (checkApp && checkOS) return true;
    return false;
  }

  private int compareVersion(String a, String b) {
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      String sa = i < pa.length ? pa[i].trim() : "0";
      String sb = i < pb.length ? pb[i].trim() : "0";
      int c;
      try {
        c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
      } catch (NumberFormatException e) {
        c = sa.compareTo(sb);
      }
      if (c != 0) return c;
    }
    return 0;
  }

  private boolean inEventDate(String start, String end) {
    Date currentDate = new Date();
    if (start == null) {
      if (end != null) {
        try {
          if (currentDate.getTime() <= Long.parseLong(end)*1000) {
            return true;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        // neither start nor end is set.
        return true;
      }
    } else if (end == null){
      try {
        if (currentDate.getTime() >= Long.parseLong(start)*1000) {
          return true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      try {
        if (currentDate.getTime() >= Long.parseLong(start)*1000 && currentDate.getTime() <= Long.parseLong(end)*1000) {
          return true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return false;
  }
}
