/*
 * Describes one deployable app. The JSON constructor fills every field through parseModel, using
 * BaseModel's defaulting getters. The Parcelable pair, writeToParcel and the private Parcel
 * constructor reached through CREATOR, copies the same fields through a Parcel. Both sequences
 * must keep one order: three longs, the status int, a one-element boolean array, then ten strings.
 * The reason is that Parcel values are read back by position, not by name.
 */
package de.symetix.deployplus.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DeployPlusApp extends BaseModel implements Parcelable {

  /**
   * Android looks up this static field to rebuild instances from a Parcel. createFromParcel
   * delegates to the private Parcel constructor, and newArray only allocates an array of nulls.
   */
  public static final Creator<DeployPlusApp> CREATOR = new Parcelable.Creator<DeployPlusApp>() {
    public DeployPlusApp createFromParcel(Parcel in) {
      return new DeployPlusApp(in);
    }

    public DeployPlusApp[] newArray(int size) {
      return new DeployPlusApp[size];
    }
  };

  /**
   * These are the meanings of the status field. parseModel copies the JSON status integer without
   * checking it against these values, so an absent status reads as 0, which is STATUS_EXPIRED.
   */
  public static final int STATUS_EXPIRED = 0;
  public static final int STATUS_PROVISIONED = 1;
  public static final int STATUS_UNPROVISIONED = 2;

  private long id;
  private long filesize;
  private long buildNumber;
  private int status;
  private boolean updateAvailable;

  private String icon;
  private String name;
  private String filename;
  private String type;
  private String version;
  private String minOSVersion;
  private String deployComment;
  private String url;
  private String dateModified;
  private String dateExpiring;

  /**
   * Public constructor with JSONObject
   * 
   * @param pJSON
   *          The JSONObject containing the model data
   */
  public DeployPlusApp(JSONObject pJSON) {
    // A null or empty pJSON is accepted: every field then takes its default, giving 0 for the
    // numbers, false for updateAvailable and "" for each string.
    parseModel(pJSON);
  }

  @Override
  public int describeContents() {
    // Zero declares that the flattened data holds no file descriptors.
    return 0;
  }

  /**
   * Writes the fixed sequence that the private Parcel constructor reads back. Reordering, adding
   * or removing a write here without the same change there shifts every later value into the wrong
   * field.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write all long values
    dest.writeLong(this.id);
    dest.writeLong(this.filesize);
    dest.writeLong(this.buildNumber);

    // Write all integers
    dest.writeInt(status);

    // Write the booleans
    dest.writeBooleanArray(new boolean[]{this.updateAvailable});

    // Write the strings
    dest.writeString(this.icon);
    dest.writeString(this.name);
    dest.writeString(this.filename);
    dest.writeString(this.type);
    dest.writeString(this.version);
    dest.writeString(this.minOSVersion);
    dest.writeString(this.deployComment);
    dest.writeString(this.url);
    dest.writeString(this.dateModified);
    dest.writeString(this.dateExpiring);
  }

  /**
   * Reads the values in exactly the order and types that writeToParcel wrote them. Strings come
   * back as written, including null if a setter stored one.
   */
  private DeployPlusApp(Parcel in) {

    // Read all long values
    this.id = in.readLong();
    this.filesize = in.readLong();
    this.buildNumber = in.readLong();

    // Read all integer values
    this.status = in.readInt();

    // Read all boolean values
    boolean[] b = new boolean[1];
    // readBooleanArray requires the array length to match the written length. The single element
    // here matches the one-element array written in writeToParcel, and a different size fails at
    // runtime.
    in.readBooleanArray(b);
    this.updateAvailable = b[0];

    // Read all String values
    this.icon = in.readString();
    this.name = in.readString();
    this.filename = in.readString();
    this.type = in.readString();
    this.version = in.readString();
    this.minOSVersion = in.readString();
    this.deployComment = in.readString();
    this.url = in.readString();
    this.dateModified = in.readString();
    this.dateExpiring = in.readString();
  }

  /**
   * Keys mirror the field names, except the icon, which is read from iconAndroid. Calling this
   * again overwrites every field, so keys absent from the new object reset their fields to
   * defaults rather than keeping the old values.
   */
  @Override
  public void parseModel(JSONObject pJSON) {
    this.id = getLong(pJSON, "id");
    this.filesize = getLong(pJSON, "filesize");
    this.buildNumber = getLong(pJSON, "buildNumber");

    this.status = getInt(pJSON, "status");

    // An integer is accepted here as well: 1 gives true and 0 gives false, through BaseModel's
    // fallback.
    this.updateAvailable = getBoolean(pJSON, "updateAvailable");

    this.icon = getString(pJSON, "iconAndroid");
    this.name = getString(pJSON, "name");
    this.filename = getString(pJSON, "filename");
    this.type = getString(pJSON, "type");
    this.version = getString(pJSON, "version");
    this.minOSVersion = getString(pJSON, "minOSVersion");
    this.deployComment = getString(pJSON, "deployComment");
    this.url = getString(pJSON, "url");
    this.dateModified = getString(pJSON, "dateModified");
    this.dateExpiring = getString(pJSON, "dateExpiring");
  }

  public long getBuildNumber() {
    return buildNumber;
  }

  public void setBuildNumber(long buildNumber) {
    this.buildNumber = buildNumber;
  }

  public String getDateExpiring() {
    return dateExpiring;
  }

  public void setDateExpiring(String dateExpiring) {
    this.dateExpiring = dateExpiring;
  }

  public String getDateModified() {
    return dateModified;
  }

  public void setDateModified(String dateModified) {
    this.dateModified = dateModified;
  }

  public String getDeployComment() {
    return deployComment;
  }

  public void setDeployComment(String deployComment) {
    this.deployComment = deployComment;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public long getFilesize() {
    return filesize;
  }

  public void setFilesize(long filesize) {
    this.filesize = filesize;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getMinOSVersion() {
    return minOSVersion;
  }

  public void setMinOSVersion(String minOSVersion) {
    this.minOSVersion = minOSVersion;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getStatus() {
    return status;
  }

  /**
   * Any int is stored and later written to the parcel as is. Nothing here limits it to the STATUS_
   * constants.
   */
  public void setStatus(int status) {
    this.status = status;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isUpdateAvailable() {
    return updateAvailable;
  }

  /**
   * This changes only this instance. The value reaches a Parcel only if writeToParcel runs after
   * it.
   */
  public void setUpdateAvailable(boolean updateAvailable) {
    this.updateAvailable = updateAvailable;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
