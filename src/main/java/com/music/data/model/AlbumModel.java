/*
 * Holds one album record (id, name, image path, artist, view count) and sends it across components
 * as a Parcel, with Creator rebuilding it through the five-argument constructor. getArtWork turns
 * a relative image path into a full address under a caller-given host and stores that address back
 * into img, so the call changes the object.
 */
package com.music.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.music.base.entity.BaseEntity;

public final class AlbumModel extends BaseEntity implements Parcelable {
  private long id;
  private String name;
  private String img;
  private String artist;
  private long views;

  public AlbumModel (long id, String name, String img, String artist, long views) {
    this.id = id;
    this.name = name;
    this.img = img;
    this.artist = artist;
    this.views = views;
    // strArtist starts as a copy of artist, but a later setArtist call does not change it.
    this.strArtist = artist;
  }

  public static final Parcelable.Creator<AlbumModel> CREATOR = new Creator();

  public String getArtist() {
    return artist;
  }

  public long getId() {
    return id;
  }

  public String getImg() {
    return img;
  }

  public String getName() {
    return name;
  }

  public String getStrArtist() {
    return strArtist;
  }

  /**
   * The field is not parceled and is transient, so any serializer that honors the modifier skips
   * it; after unparceling, the constructor fills it from artist again.
   */
  private transient String strArtist;

  public long getViews() {
    return views;
  }

  public void setArtist(String artist) {
    this.artist = artist;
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

  public void setStrArtist(String strArtist) {
    this.strArtist = strArtist;
  }

  public void setViews(long views) {
    this.views = views;
  }

  public int describeContents () {
    return 0;
  }

  @Override
  public void writeToParcel (final Parcel out, final int flags) {
    // The write order (long, string, string, string, long) must match the read order in
    // createFromParcel, or values land in the wrong fields.
    out.writeLong(id);
    out.writeString(name);
    out.writeString(img);
    out.writeString(artist);
    out.writeLong(views);
  }

  @Override
  public String getArtWork (String urlHost) {
    // A null, empty or http-prefixed path comes back unchanged. Otherwise each run of whitespace
    // becomes one %20, so host H/ with "my  cover.jpg" gives H/uploads/albums/my%20cover.jpg. A
    // later call leaves it alone only if the host itself starts with http.
    if (getImg() != null && !getImg().isEmpty() && !getImg().startsWith("http")) {
      setImg(urlHost + "uploads/albums/" + getImg().replaceAll("\\s+", "%20"));
    }
    return getImg();
  }

  public static final class Creator implements Parcelable.Creator<AlbumModel> {

    @Override
    public AlbumModel createFromParcel (Parcel in) {
      return new AlbumModel(in.readLong(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    @Override
    public AlbumModel[] newArray (int size) {
      return new AlbumModel[size];
    }
  }

}
