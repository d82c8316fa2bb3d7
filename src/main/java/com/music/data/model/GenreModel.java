/*
 * Holds one genre (id, name, image path) and parcels it as long, string, string, rebuilt through
 * the three-argument constructor in Creator. getArtWork expands a relative image path under a
 * caller-given host and stores the result, so calling it changes img.
 */
package com.music.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.music.base.entity.BaseEntity;

public final class GenreModel extends BaseEntity implements Parcelable {
  /**
   * The unique ID for a genre
   */
  private long id;
  /**
   * The name of a genre
   */
  private String name;
  private String img;

  public GenreModel (long id, String name, String img) {
    this.id = id;
    this.name = name;
    this.img = img;
  }

  public static final Parcelable.Creator<GenreModel> CREATOR = new Creator();


  public long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getImg() {
    return img;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setImg(String img) {
    this.img = img;
  }

  public int describeContents () {
    return 0;
  }

  @Override
  public void writeToParcel (final Parcel out, final int flags) {
    // This order must match the constructor's argument order as createFromParcel reads it.
    out.writeLong(id);
    out.writeString(name);
    out.writeString(img);
  }

  @Override
  public String getArtWork (String urlHost) {
    // Null, empty or http-prefixed values are returned unchanged. Otherwise whitespace runs become
    // %20: host H/ and "hip hop.jpg" yield H/uploads/genres/hip%20hop.jpg.
    if (getImg() != null && !getImg().isEmpty() && !getImg().startsWith("http")) {
      setImg(urlHost + "uploads/genres/" + getImg().replaceAll("\\s+", "%20"));
    }
    return getImg();
  }

  public static final class Creator implements Parcelable.Creator<GenreModel> {

    @Override
    public GenreModel createFromParcel (Parcel in) {
      return new GenreModel(in.readLong(), in.readString(), in.readString());
    }

    @Override
    public GenreModel[] newArray (int size) {
      return new GenreModel[size];
    }
  }

}
