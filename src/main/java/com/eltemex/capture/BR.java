/*
 * Gives each data-binding property name a fixed integer id, counting up from 0.
 * DataBinderMapperImpl's InnerBrLookup maps these same ids back to their names, so the two tables
 * must change together.
 */
package com.eltemex.capture;

public class BR {
  /**
   * Id 0, _all, is the data-binding id that stands for every property at once rather than one
   * named property.
   */
  public static final int _all = 0;

  public static final int titleTextColor = 1;

  public static final int showZoom = 2;

  public static final int buttonText = 3;

  public static final int buttonGravity = 4;

  public static final int album = 5;

  public static final int selectedNumber = 6;

  public static final int isVideo = 7;

  public static final int media = 8;

  public static final int textColor = 9;

  public static final int uri = 10;

  public static final int showDuration = 11;

  public static final int buttonBackground = 12;

  public static final int selectedAlbum = 13;

  public static final int toolbarColor = 14;

  public static final int showButton = 15;

  public static final int background = 16;

  public static final int backButtonColor = 17;

  public static final int isSelected = 18;

  public static final int selectType = 19;

  public static final int buttonTextColor = 20;

  public static final int text = 21;

  public static final int items = 22;
}
