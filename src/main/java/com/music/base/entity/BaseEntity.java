/*
 * A base for entities with an id: subclasses supply the id, name and image accessors, getArtWork
 * returns the image unless overridden, and equality rests on the id alone.
 */
package com.music.base.entity;

import android.content.Context;

public abstract class BaseEntity implements AppEntity {

  public abstract void setId(long id);

  public abstract String getName();

  public abstract void setName(String name);

  public abstract String getImg();

  public abstract void setImg(String img);

  public String getShareStr(Context mContext) {
    return null;
  }

  public String getArtWork(String urlHost) {
    return getImg();
  }

  public abstract long getId();

  /**
   * Hashes the id alone, as equals compares the id alone.
   */
  public int hashCode() {
    return Long.valueOf(getId()).hashCode();
  }

  public boolean equals(Object other) {
    if (other instanceof BaseEntity) {
      // An id of 0 counts as unset, so such an entity equals nothing, not even itself.
      return getId() != 0 && (getId() == ((BaseEntity) other).getId());
    }

    return false;
  }
}
