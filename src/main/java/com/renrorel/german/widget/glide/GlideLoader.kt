/*
 * A thin entry over Glide.with. Three overloads pick the lifecycle owner, and the remaining names
 * are aliases that return the same RequestManager as with.
 */
package com.renrorel.german.widget.glide

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Glide 请求入口：按 Context、Fragment 或 View 取得 RequestManager，请求随其生命周期取消
 */
object GlideLoader {

    fun with(context: Context): RequestManager = Glide.with(context)

    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)

    fun with(view: View): RequestManager = Glide.with(view)

    /**
     * Aliases by argument type: the Context names map to with(Context) and the View names map to
     * with(View).
     */
    fun get(context: Context) = with(context)

    fun load(context: Context) = with(context)

    fun load(view: View) = with(view)

    fun bind(view: View) = with(view)

    fun select(view: View) = with(view)

    fun requestFor(view: View) = with(view)

    fun requestBuilder(context: Context) = with(context)
}
