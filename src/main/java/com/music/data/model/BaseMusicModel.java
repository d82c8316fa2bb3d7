/*
 * Abstract base for playable items. Subclasses supply the artist, the song, the play link and the
 * player choice. A transient duration holds a runtime value, and the live-radio and offline flags
 * default to false.
 */
package com.music.data.model;

import android.content.Context;

import com.music.base.entity.BaseEntity;

public abstract class BaseMusicModel extends BaseEntity {

  public abstract String getArtist();

  public abstract String getSong();

  public abstract String getLinkToPlay (Context mContext, String subtitle);

  public abstract boolean isUseExoPlayer ();

  /**
   * The duration is transient and set only through setDuration, so it is runtime state rather than
   * a stored field.
   */
  private transient long duration;

  public final long getDuration() {
    return this.duration;
  }

  public final void setDuration(long duration) {
    this.duration = duration;
  }

  public boolean isLiveRadio () {
    return false;
  }

  public boolean isOfflineModel () {
    return false;
  }

}
