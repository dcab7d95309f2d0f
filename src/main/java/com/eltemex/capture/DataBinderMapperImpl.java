/*
 * Resolves data-binding layouts and property ids for this module and chains to library mappers.
 * Both getDataBinder overloads check the layout id against an empty table, so they return null for
 * every layout id, and binding creation falls to the mappers returned by collectDependencies.
 * getLayoutId and convertBrIdToString read two static tables. Layout tags map to nothing and
 * always yield 0, while property ids map back to the names declared in BR.
 */
package com.eltemex.capture;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, and this table is empty, so every layout id
    // takes this early return.
    if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0) {
      return null;
    }
    Object tagObj = view.getTag();
    if (tagObj == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty views array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0) {
      return null;
    }
    Object tagObj = views[0].getTag();
    if (tagObj == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives null from the HashMap, and unboxing that would throw, so the null check
    // turns it into 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id with no entry, for example 23 or -1.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 2 matches the two dependency mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new gun0912.tedimagepicker.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Keys 0 through 22 must match the constants in BR, and capacity 24 exceeds the 23 entries put
     * here.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(24);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "titleTextColor");
      sKeys.put(2, "showZoom");
      sKeys.put(3, "buttonText");
      sKeys.put(4, "buttonGravity");
      sKeys.put(5, "album");
      sKeys.put(6, "selectedNumber");
      sKeys.put(7, "isVideo");
      sKeys.put(8, "media");
      sKeys.put(9, "textColor");
      sKeys.put(10, "uri");
      sKeys.put(11, "showDuration");
      sKeys.put(12, "buttonBackground");
      sKeys.put(13, "selectedAlbum");
      sKeys.put(14, "toolbarColor");
      sKeys.put(15, "showButton");
      sKeys.put(16, "background");
      sKeys.put(17, "backButtonColor");
      sKeys.put(18, "isSelected");
      sKeys.put(19, "selectType");
      sKeys.put(20, "buttonTextColor");
      sKeys.put(21, "text");
      sKeys.put(22, "items");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
