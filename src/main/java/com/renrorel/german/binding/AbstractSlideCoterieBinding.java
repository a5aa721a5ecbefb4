/*
 * Base binding for the slide-coterie item layout. It keeps a final reference to each of its eight
 * image and text views so that code using the item can reach them directly. The constructor takes
 * them in a fixed order, and no bindable variable is declared, so this binding carries views only.
 */
package com.renrorel.german.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class AbstractSlideCoterieBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView icCoteriePayIcon;

  @NonNull
  public final AppCompatImageView ivCoterieBorder;

  @NonNull
  public final AppCompatImageView ivCoterieIcon;

  @NonNull
  public final AppCompatImageView ivCoterieShadow;

  @NonNull
  public final AppCompatImageView ivSelectIcon;

  @NonNull
  public final AppCompatImageView shadow;

  @NonNull
  public final AppCompatTextView tvSlideBadge;

  @NonNull
  public final AppCompatTextView tvSlideTips;

  /**
   * Six parameters are image views and two are text views, so argument order is the only thing
   * tying each field to the right view.
   */
  protected AbstractSlideCoterieBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, AppCompatImageView icCoteriePayIcon, AppCompatImageView ivCoterieBorder,
      AppCompatImageView ivCoterieIcon, AppCompatImageView ivCoterieShadow,
      AppCompatImageView ivSelectIcon, AppCompatImageView shadow, AppCompatTextView tvSlideBadge,
      AppCompatTextView tvSlideTips) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icCoteriePayIcon = icCoteriePayIcon;
    this.ivCoterieBorder = ivCoterieBorder;
    this.ivCoterieIcon = ivCoterieIcon;
    this.ivCoterieShadow = ivCoterieShadow;
    this.ivSelectIcon = ivSelectIcon;
    this.shadow = shadow;
    this.tvSlideBadge = tvSlideBadge;
    this.tvSlideTips = tvSlideTips;
  }
}
