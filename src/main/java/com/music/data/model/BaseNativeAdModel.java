/*
 * Abstract holder whose subclasses release ad resources in onDestroyAds.
 */
package com.music.data.model;

public abstract class BaseNativeAdModel {

  public abstract void onDestroyAds ();

}
