/*
 * Wraps a single nullable group name and parcels it as one string. toString gives the name, or an
 * empty string when it is null.
 */
package com.music.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.music.base.entity.AppEntity;

public final class GroupModel implements AppEntity, Parcelable {
  private String name;

  public GroupModel() {
    // Delegates to the one-argument constructor, so the name starts as null.
    this(null);
  }

  public GroupModel (String name) {
    this.name = name;
  }

  public String getName () {
    return name;
  }

  public void setName (String name) {
    this.name = name;
  }

  @Override
  public String toString () {
    // A null name prints as "" rather than "null", which matters wherever toString is used as
    // display text.
    return name != null ? name : "";
  }

  public static final Parcelable.Creator<GroupModel> CREATOR = new Creator();

  public int describeContents () {
    return 0;
  }

  @Override
  public void writeToParcel (final Parcel out, final int flags) {
    out.writeString(name);
  }

  public static final class Creator implements Parcelable.Creator<GroupModel> {

    @Override
    public GroupModel createFromParcel (Parcel in) {
      // Reads back the one string written by writeToParcel.
      return new GroupModel(in.readString());
    }

    @Override
    public GroupModel[] newArray (int size) {
      return new GroupModel[size];
    }
  }

}
