/*
 * Describes one package entry: id, name, image, uri, API key, an int m3u flag, a version code and
 * a sha1 value, each mapped from a JSON key. The same eight fields travel through a Parcel in
 * constructor order, and Creator rebuilds the object by reading them back in that order.
 * getShareStr and toString build text from these fields.
 */
package com.music.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.music.base.entity.BaseEntity;

public final class PackageModel extends BaseEntity implements Parcelable {
  @SerializedName("id")
  private long id;
  @SerializedName("name")
  private String name;
  @SerializedName("img")
  private String img;
  @SerializedName("uri")
  private String uri;
  @SerializedName("api_key")
  private String apiKey;

  /**
   * Argument order (long, four strings, two ints, string) is the order createFromParcel reads the
   * values, so reordering parameters breaks unparceling.
   */
  public PackageModel(long id, String name, String img, String uri, String apiKey, int isM3u, int versionCode, String sha1) {
    this.id = id;
    this.name = name;
    this.img = img;
    this.uri = uri;
    this.apiKey = apiKey;
    this.isM3u = isM3u;
    this.versionCode = versionCode;
    this.sha1 = sha1;
  }

  /**
   * These fields are declared after the constructor but are still set by it, so the declaration
   * position has no effect.
   */
  @SerializedName("is_m3u")
  private int isM3u;
  @SerializedName("version_code")
  private int versionCode;
  @SerializedName("sha1")
  private String sha1;

  public final String getApiKey() {
    return this.apiKey;
  }

  public long getId() {
    return this.id;
  }

  public String getImg() {
    return this.img;
  }

  public String getName() {
    return this.name;
  }

  public final String getSha1() {
    return this.sha1;
  }

  /**
   * Each part is appended only when it is non-empty. Name "Pop" with uri "u" gives "Pop\nu", a
   * null name gives just "u", and both empty gives "".
   */
  public String getShareStr (Context mContext) {
    StringBuilder builder = new StringBuilder();
    if (!TextUtils.isEmpty(this.getName())) {
      builder.append(this.getName()).append("\n");
    }

    if (!TextUtils.isEmpty(this.uri)) {
      builder.append(this.uri);
    }
    return builder.toString();
  }

  public final String getUri() {
    return this.uri;
  }

  public final int getVersionCode() {
    return this.versionCode;
  }

  /**
   * Returns the raw int stored from is_m3u, not a boolean.
   */
  public final int isM3u() {
    return this.isM3u;
  }

  public final void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setImg(String img) {
    this.img = img;
  }

  public final void setM3u(int isM3u) {
    this.isM3u = isM3u;
  }

  public void setName(String name) {
    this.name = name;
  }

  public final void setSha1(String sha1) {
    this.sha1 = sha1;
  }

  public final void setUri(String uri) {
    this.uri = uri;
  }

  public final void setVersionCode(int versionCode) {
    this.versionCode = versionCode;
  }

  public String toString() {
    // Prints all eight fields, including apiKey and sha1, in declaration order.
    return "PackageModel(id=" + this.getId() + ", name=" + this.getName() + ", img=" + this.getImg() + ", uri=" + this.uri + ", apiKey=" + this.apiKey + ", isM3u=" + this.isM3u + ", versionCode=" + this.versionCode + ", sha1=" + this.sha1 + ")";
  }

  public static final Parcelable.Creator<PackageModel> CREATOR = new Creator();

  public int describeContents () {
    return 0;
  }


  @Override
  public void writeToParcel (final Parcel out, final int flags) {
    // The write order long, string ×4, int, int, string must stay in step with the reads in
    // createFromParcel.
    out.writeLong(this.id);
    out.writeString(this.name);
    out.writeString(this.img);
    out.writeString(this.uri);
    out.writeString(this.apiKey);
    out.writeInt(this.isM3u);
    out.writeInt(this.versionCode);
    out.writeString(this.sha1);
  }

  public static final class Creator implements Parcelable.Creator<PackageModel> {

    @Override
    public PackageModel createFromParcel (Parcel in) {
      // Reads the values in the same order writeToParcel wrote them and passes them straight to
      // the eight-argument constructor.
      return new PackageModel(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(),
          in.readInt(), in.readInt(), in.readString());
    }

    @Override
    public PackageModel[] newArray (int size) {
      return new PackageModel[size];
    }
  }
}
