/*
 * Maps inflated layout views to their binding classes, and binding variable ids to names. A layout
 * resource id is first turned into a small local id through INTERNAL_LAYOUT_ID_LOOKUP, and then
 * the view's tag string is checked against the one expected tag before the matching binding is
 * built. getLayoutId runs the other way, from tag to resource id, through InnerLayoutIdLookup.
 * convertBrIdToString names variable ids through InnerBrLookup, and collectDependencies adds the
 * base-adapters mapper as a dependency.
 */
package com.renrorel.german;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.renrorel.german.binding.ActivityAreaFeedBindingImpl;
import com.renrorel.german.binding.ItemHomeSlideCoterieBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppDataBinderMapper extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means the
   * layout is not handled here.
   */
  private static final int LAYOUT_ACTIVITYAREAFEED = 1;

  private static final int LAYOUT_ITEMHOMESLIDECOTERIE = 2;

  // Maps layout resource ids to the local ids used in getDataBinder
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_area_feed, LAYOUT_ACTIVITYAREAFEED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_slide_coterie, LAYOUT_ITEMHOMESLIDECOTERIE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.activity_area_feed gives 1, while an unknown layout gives 0 and the
    // method falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A known layout without a tag raises RuntimeException instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYAREAFEED: {
          // Only this exact tag is accepted; any other tag on a known layout throws
          // IllegalArgumentException.
          if ("layout/activity_area_feed_0".equals(tag)) {
            return new ActivityAreaFeedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_area_feed is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMESLIDECOTERIE: {
          if ("layout/item_home_slide_coterie_0".equals(tag)) {
            return new ItemHomeSlideCoterieBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_slide_coterie is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked: a missing tag throws, and otherwise the method still
      // returns null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Null and unknown tags both give 0, the same not-found value the resource-id lookup uses.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids with no entry give null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new DataBinderMapperImpl());
    return result;
  }

  /**
   * The map is filled when this nested class is first used, which is on the first getLayoutId
   * call.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/activity_area_feed_0", R.layout.activity_area_feed);
      sKeys.put("layout/item_home_slide_coterie_0", R.layout.item_home_slide_coterie);
    }
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "hide");
      // Id 2 is the one ActivityAreaFeedBindingImpl uses in setVariable and in
      // notifyPropertyChanged for the Partition.
      sKeys.put(2, "partition");
    }
  }
}
