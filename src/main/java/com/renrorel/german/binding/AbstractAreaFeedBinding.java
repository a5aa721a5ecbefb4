/*
 * Base binding for the area-feed screen. It holds one final reference to each resolved view of
 * that layout and the bindable Partition that the screen shows. A subclass passes the views to the
 * constructor in a fixed parameter order and implements setPartition to store the value and
 * schedule a rebind. Callers read the public view fields directly instead of finding views by id.
 */
package com.renrorel.german.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.renrorel.german.model.Partition;
import com.renrorel.german.ui.home.coterie.feed.TopicViewPager;
import com.renrorel.german.widget.DESView;
import com.renrorel.german.widget.DividerView;
import com.renrorel.german.widget.FloatDESView;
import com.renrorel.german.widget.LabelFrame;
import com.renrorel.german.widget.VpSwipeRefreshLayout;

public abstract class AbstractAreaFeedBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout AreaInfoLayout;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final AppCompatTextView areaDesc;

  @NonNull
  public final AppCompatImageView areaImage;

  @NonNull
  public final AppCompatTextView areaName;

  @NonNull
  public final VpSwipeRefreshLayout areaRefresh;

  @NonNull
  public final DESView desView;

  @NonNull
  public final AppCompatImageView fab;

  @NonNull
  public final RelativeLayout fabLayout;

  @NonNull
  public final AppCompatImageView fabShadow;

  @NonNull
  public final FrameLayout fb;

  @NonNull
  public final TopicViewPager feedsViewPager;

  @NonNull
  public final FloatDESView floatDesView;

  @NonNull
  public final RecyclerView headerRecyclerView;

  @NonNull
  public final RelativeLayout labelLayout;

  @NonNull
  public final RecyclerView labelRecycleView;

  @NonNull
  public final AppCompatImageView labelUp;

  @NonNull
  public final RelativeLayout labelUpLayout;

  @NonNull
  public final LabelFrame multiFlowLayout;

  /**
   * shadowImage is the one view whose state executeBindings in the implementation sets from the
   * Partition; it has no entry in that class's id table.
   */
  @NonNull
  public final AppCompatImageView shadowImage;

  /**
   * rootLayout is the layout root, at slot 0 of the resolved view array.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final View shadowMaskAll;

  @NonNull
  public final DividerView tabLabelDivider;

  /**
   * The implementation's setPartition writes this field and its executeBindings reads it; it stays
   * null until a Partition is set, and setting null is allowed.
   */
  @Bindable
  protected Partition mPartition;

  /**
   * Several parameters share a type (five RelativeLayout or AppCompatImageView pairs), so swapping
   * two arguments still compiles but wires the wrong views. _localFieldCount is the number of
   * observed objects; ActivityAreaFeedBindingImpl passes 1, for the Partition.
   */
  protected AbstractAreaFeedBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, LinearLayout AreaInfoLayout, AppBarLayout appbar,
      AppCompatTextView areaDesc, AppCompatImageView areaImage, AppCompatTextView areaName,
      VpSwipeRefreshLayout areaRefresh, DESView desView, AppCompatImageView fab,
      RelativeLayout fabLayout, AppCompatImageView fabShadow, FrameLayout fb,
      TopicViewPager feedsViewPager, FloatDESView floatDesView, RecyclerView headerRecyclerView,
      RelativeLayout labelLayout, RecyclerView labelRecycleView, AppCompatImageView labelUp,
      RelativeLayout labelUpLayout, LabelFrame multiFlowLayout, AppCompatImageView shadowImage,
      RelativeLayout rootLayout, View shadowMaskAll, DividerView tabLabelDivider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.AreaInfoLayout = AreaInfoLayout;
    this.appbar = appbar;
    this.areaDesc = areaDesc;
    this.areaImage = areaImage;
    this.areaName = areaName;
    this.areaRefresh = areaRefresh;
    this.desView = desView;
    this.fab = fab;
    this.fabLayout = fabLayout;
    this.fabShadow = fabShadow;
    this.fb = fb;
    this.feedsViewPager = feedsViewPager;
    this.floatDesView = floatDesView;
    this.headerRecyclerView = headerRecyclerView;
    this.labelLayout = labelLayout;
    this.labelRecycleView = labelRecycleView;
    this.labelUp = labelUp;
    this.labelUpLayout = labelUpLayout;
    this.multiFlowLayout = multiFlowLayout;
    this.shadowImage = shadowImage;
    this.rootLayout = rootLayout;
    this.shadowMaskAll = shadowMaskAll;
    this.tabLabelDivider = tabLabelDivider;
  }

  /**
   * Implementations register for Partition changes, store the value and request a rebind.
   */
  public abstract void setPartition(@Nullable Partition partition);
}
