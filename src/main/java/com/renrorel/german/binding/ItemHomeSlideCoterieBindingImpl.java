/*
 * Binding for the slide-coterie item layout with no variables. It resolves the root and eight
 * id-bearing views into the base fields and otherwise tracks only whether the first bind has run.
 * setVariable stores nothing, onFieldChange ignores every change, and executeBindings only clears
 * the dirty flags, so binding changes no view.
 */
package com.renrorel.german.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrorel.german.R;

public class ItemHomeSlideCoterieBindingImpl extends AbstractSlideCoterieBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    // These are slots 1 to 8; slot 0 is the ConstraintLayout root, held in mboundView0.
    sViewsWithIds.put(R.id.shadow, 1);
    sViewsWithIds.put(R.id.ivSelectIcon, 2);
    sViewsWithIds.put(R.id.ivCoterieIcon, 3);
    sViewsWithIds.put(R.id.ivCoterieShadow, 4);
    sViewsWithIds.put(R.id.icCoteriePayIcon, 5);
    sViewsWithIds.put(R.id.tvSlideTips, 6);
    sViewsWithIds.put(R.id.ivCoterieBorder, 7);
    sViewsWithIds.put(R.id.tvSlideBadge, 8);
  }
  @NonNull
  private final ConstraintLayout mboundView0;

  public ItemHomeSlideCoterieBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private ItemHomeSlideCoterieBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 0 local fields, since no object is observed.
    super(bindingComponent, root, 0
        , (AppCompatImageView) bindings[5]
        , (AppCompatImageView) bindings[7]
        , (AppCompatImageView) bindings[3]
        , (AppCompatImageView) bindings[4]
        , (AppCompatImageView) bindings[2]
        , (AppCompatImageView) bindings[1]
        , (AppCompatTextView) bindings[8]
        , (AppCompatTextView) bindings[6]
        );
    this.mboundView0 = (ConstraintLayout) bindings[0];
    // The root's tag is cleared once it is resolved, and setRootTag then stores this binding on
    // the root view.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // This single bit keeps hasPendingBindings true until executeBindings clears it.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Returns true for every id and ignores the value, unlike the area-feed binding, which returns
    // false for unknown ids.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Clearing the flags is the only work here, since no variable feeds any view.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
