/*
 * Concrete binding for the area-feed layout. The public constructor resolves the views into a
 * 23-slot array, using sViewsWithIds for views that have ids, passes them to the base class and
 * marks everything dirty. Setting or changing the Partition sets a dirty bit and requests a
 * rebind. executeBindings later reads and clears the bits and pushes partition.hide() into
 * shadowImage. mDirtyFlags is only touched under synchronized(this), so a bit set between the read
 * and the clear is not lost.
 */
package com.renrorel.german.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.renrorel.german.R;
import com.renrorel.german.model.Partition;
import com.renrorel.german.ui.home.coterie.feed.TopicViewPager;
import com.renrorel.german.widget.DESView;
import com.renrorel.german.widget.DividerView;
import com.renrorel.german.widget.FloatDESView;
import com.renrorel.german.widget.LabelFrame;
import com.renrorel.german.widget.VpSwipeRefreshLayout;

public class ActivityAreaFeedBindingImpl extends AbstractAreaFeedBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    // Each value is the view's slot in the bindings array. Slots 0 (rootLayout) and 1
    // (shadowImage) have no id entry, which is why the numbering starts at 2.
    sViewsWithIds.put(R.id.areaImage, 2);
    sViewsWithIds.put(R.id.shadowMaskAll, 3);
    sViewsWithIds.put(R.id.areaRefresh, 4);
    sViewsWithIds.put(R.id.appbar, 5);
    sViewsWithIds.put(R.id.AreaInfoLayout, 6);
    sViewsWithIds.put(R.id.areaName, 7);
    sViewsWithIds.put(R.id.areaDesc, 8);
    sViewsWithIds.put(R.id.headerRecyclerView, 9);
    sViewsWithIds.put(R.id.labelLayout, 10);
    sViewsWithIds.put(R.id.desView, 11);
    sViewsWithIds.put(R.id.tabLabelDivider, 12);
    sViewsWithIds.put(R.id.multiFlowLayout, 13);
    sViewsWithIds.put(R.id.labelRecycleView, 14);
    sViewsWithIds.put(R.id.labelUpLayout, 15);
    sViewsWithIds.put(R.id.labelUp, 16);
    sViewsWithIds.put(R.id.feedsViewPager, 17);
    sViewsWithIds.put(R.id.floatDesView, 18);
    sViewsWithIds.put(R.id.fabLayout, 19);
    sViewsWithIds.put(R.id.fab_shadow, 20);
    sViewsWithIds.put(R.id.fb, 21);
    sViewsWithIds.put(R.id.fab, 22);
  }

  public ActivityAreaFeedBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 23 is the array size, covering slots 0 through 22.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
  }
  private ActivityAreaFeedBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 1 is the number of observed objects; local slot 0 in updateRegistration is the
    // Partition.
    super(bindingComponent, root, 1
        , (LinearLayout) bindings[6]
        , (AppBarLayout) bindings[5]
        , (AppCompatTextView) bindings[8]
        , (AppCompatImageView) bindings[2]
        , (AppCompatTextView) bindings[7]
        , (VpSwipeRefreshLayout) bindings[4]
        , (DESView) bindings[11]
        , (AppCompatImageView) bindings[22]
        , (RelativeLayout) bindings[19]
        , (AppCompatImageView) bindings[20]
        , (FrameLayout) bindings[21]
        , (TopicViewPager) bindings[17]
        , (FloatDESView) bindings[18]
        , (RecyclerView) bindings[9]
        , (RelativeLayout) bindings[10]
        , (RecyclerView) bindings[14]
        , (AppCompatImageView) bindings[16]
        , (RelativeLayout) bindings[15]
        , (LabelFrame) bindings[13]
        , (AppCompatImageView) bindings[1]
        , (RelativeLayout) bindings[0]
        , (View) bindings[3]
        , (DividerView) bindings[12]
        );
    // The two views without id entries have their tags cleared once resolved, and setRootTag
    // stores this binding on the root so it can be found from that view.
    this.shadowImage.setTag(null);
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Schedules a first bind, so shadowImage gets a value even before any setPartition call.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // This sets the extra bit 0x2 and replaces any pending bits. Because executeBindings tests
        // the mask 0x3, this bit alone is enough to trigger the update.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // This stays true from construction or a Partition change until executeBindings clears the
        // flags.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // 2 is the binding id of the partition variable
    if (2 == variableId) {
      // A non-Partition value throws ClassCastException; any other id returns false so the caller
      // knows this layout lacks that variable.
      setPartition((Partition) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setPartition(@Nullable Partition Partition) {
    // Observes the new Partition in local slot 0, so its change events reach onFieldChange.
    updateRegistration(0, Partition);
    this.mPartition = Partition;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
        // Only slot 0 is observed, so every other local id is ignored.
        case 0 :
            return onPartitionChanged((Partition) object, fieldId);
    }
    return false;
  }
  private boolean onPartitionChanged(Partition Partition, int fieldId) {
      // 0 is the id for a change of any property
      switch (fieldId) {
        // Changes with any other field id return false and set no bit.
        case 0: {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // The flags are copied and cleared under the lock, so a change arriving after this point
      // sets fresh bits and leads to another pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    boolean partitionHide = false;
    Partition partition = mPartition;

    // After construction the flags are 0x2, and 0x2 & 0x3 = 2; with no partition, partitionHide
    // stays false and shadowImage receives false. After setPartition(p), where p.hide() is true,
    // the flags hold 0x1, so true is passed.
    if ((dirtyFlags & 0x3L) != 0 && partition != null) {
        partitionHide = partition.hide();
    }
    if ((dirtyFlags & 0x3L) != 0) {
        com.renrorel.german.model.databinding.ImageViewBindings.setHidePartition(this.shadowImage, partitionHide);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): partition
    flag mapping end*/
}
