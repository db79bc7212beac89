/*
 * Holds the app, build, ios number, timestamp and udid of one call, and toJson renders them as a
 * JSON object string. Set the fields before calling toJson, because unset ints and longs render as
 * 0.
 */
package de.symetix.deployplus;

public class DeployPlusCall {

  private String app;
  private int build;
  private int ios;
  private long timestamp;
  private String udid;

  public String getApp() {
    return app;
  }

  public void setApp(String app) {
    this.app = app;
  }

  public int getBuild() {
    return build;
  }

  public void setBuild(int build) {
    this.build = build;
  }

  public int getIos() {
    return ios;
  }

  public void setIos(int ios) {
    this.ios = ios;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getUdid() {
    return udid;
  }

  public void setUdid(String udid) {
    this.udid = udid;
  }

  /**
   * Generate Json String of the object
   * 
   * @return The JSON String for the object
   */
  public String toJson() {
    String json = "";

    // Keys are written in the order udid, ios, timestamp, app, build, with only the two strings
    // quoted. For example, udid abc, ios 7, timestamp 5, app x and build 3 give
    // {"udid":"abc","ios":7,"timestamp":5,"app":"x","build":3}. A null udid or app is written as
    // the quoted text null.
    json += "\"udid\":" + "\"" + udid + "\"";
    json += ",\"ios\":" + ios;
    json += ",\"timestamp\":" + timestamp;
    json += ",\"app\":" + "\"" + app + "\"";
    json += ",\"build\":" + build;

    // Wrap the string up
    json = "{" + json + "}";

    return json;
  }
}
