/*
 * Builds a store-page link from the package name read from JSON key package_app and reports
 * whether it differs from the running package.
 */
package com.music.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class AppUpdateModel {
  private static final String FORMAT_LINK_APP = "https://play.google.com/store/apps/details?id=";
  @SerializedName("package_app")
  private final String pkgName;

  public AppUpdateModel (String pkgName) {
    this.pkgName = pkgName;
  }

  public String getLinkApp () {
    return FORMAT_LINK_APP + pkgName;
  }

  public String getPkgName () {
    return pkgName;
  }

  /**
   * The result is true when the names differ, including null against non-null, and false when both
   * are null.
   */
  public boolean isNeedUpdateApp (String currentPkg) {
    return !Objects.equals(pkgName, currentPkg);
  }

}
