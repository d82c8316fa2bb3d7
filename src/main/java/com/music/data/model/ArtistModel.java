/*
 * Holds one artist record (id, name, image path, view count), parcels it in a fixed field order
 * and rebuilds it through Creator. getArtWork expands a relative image path under a caller-given
 * host and writes the result back into img.
 */
package com.music.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.music.base.entity.BaseEntity;

public final class ArtistModel extends BaseEntity implements Parcelable {
  private long id;
  private String name;
  private String img;
  private long views;

  public ArtistModel (long id, String name, String img, long views) {
    this.id = id;
    this.name = name;
    this.img = img;
    this.views = views;
  }

  public static final Parcelable.Creator<ArtistModel> CREATOR = new Creator();

  public long getId() {
    return id;
  }

  public String getImg() {
    return img;
  }

  public String getName() {
    return name;
  }

  public long getViews() {
    return views;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setImg(String img) {
    this.img = img;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setViews(long views) {
    this.views = views;
  }

  public int describeContents () {
    return 0;
  }

  @Override
  public void writeToParcel (final Parcel out, final int flags) {
    // The write order is long, string, string, long, the same order the four-argument constructor
    // reads in createFromParcel; change both together.
    out.writeLong(id);
    out.writeString(name);
    out.writeString(img);
    out.writeLong(views);
  }

  @Override
  public String getArtWork (String urlHost) {
    // Null, empty or http-prefixed paths are returned as they are. For example, host H/ and "a
    // b.png" become H/uploads/artists/a%20b.png, and that value is stored through setImg.
    if (getImg() != null && !getImg().isEmpty() && !getImg().startsWith("http")) {
      setImg(urlHost + "uploads/artists/" + getImg().replaceAll("\\s+", "%20"));
    }
    return getImg();
  }

  public static final class Creator implements Parcelable.Creator<ArtistModel> {

    @Override
    public ArtistModel createFromParcel (Parcel in) {
      return new ArtistModel(in.readLong(), in.readString(), in.readString(), in.readLong());
    }

    @Override
    public ArtistModel[] newArray (int size) {
      return new ArtistModel[size];
    }
  }

}
