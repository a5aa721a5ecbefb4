/*
 * Extension forms that rename Glide calls. url and source start a Drawable request on a
 * RequestManager, and the other forms pass the RequestBuilder along until showTo loads it into an
 * ImageView.
 */
package com.renrorel.german.widget.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.Transformation

/*
 * The GlideMan-style chain some screens write on GlideLoader:
 * `GlideLoader.load(view).url(u).addTransformation(t).placeHolder(res).showTo(view)`.
 */

fun RequestManager.url(url: String?): RequestBuilder<Drawable> = load(url)

fun RequestBuilder<Drawable>.addTransformation(transformation: Transformation<Bitmap>): RequestBuilder<Drawable> =
    transform(transformation)

/**
 * The placeholder resource shows in the view until the image arrives.
 */
fun RequestBuilder<Drawable>.placeHolder(resourceId: Int): RequestBuilder<Drawable> = placeholder(resourceId)

fun RequestBuilder<Drawable>.showTo(view: ImageView) {
    // into starts the request; nothing loads before this call.
    into(view)
}

/** Loads a drawable resource. */
fun RequestManager.source(resourceId: Int): RequestBuilder<Drawable> = load(resourceId)

/** Loads a url. */
fun RequestManager.source(url: String?): RequestBuilder<Drawable> = load(url)

/** No cross-fade or other animation when the image arrives. */
fun RequestBuilder<Drawable>.noAnimate(): RequestBuilder<Drawable> = dontAnimate()
