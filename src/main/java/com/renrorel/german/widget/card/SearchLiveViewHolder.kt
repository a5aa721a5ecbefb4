package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.searchTextWatcher as searchTextChanges
import com.renrorel.german.model.SearchKeyword
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.werb.library.MoreViewHolder
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.search_live_view_holder.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.search_live_view_holder)
class SearchLiveViewHolder(containerView: View): MoreViewHolder<SearchKeyword>(containerView) {


    private val context: Context = containerView.context
    private val activity = containerView.context as FragmentActivity

    @MoreInject("textChange")
    var textChangeListener: ((s: String) -> Unit)? = null

    private var textDisposable: Disposable? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun bindData(data: SearchKeyword, payloads: List<Any>) {
        // An empty keyword leaves whatever text the field already holds.
        if (data.keyword.isNotEmpty()) searchEdit.setText(data.keyword)
        searchEdit.isCursorVisible = false
        // A rebind ends the previous subscription first: its end clears the field's editor-action
        // listener, so it must run before the new one is set.
        textDisposable?.dispose()
        searchEdit.searchTextChanges().subscribe(object : Observer<String> {
            override fun onComplete() {

            }

            override fun onSubscribe(d: Disposable) {
                // The subscription is tied to the activity lifecycle, and kept so a rebind can
                // dispose it.
                textDisposable = d
                d.bindToActivityLifecycle(activity)
            }

            override fun onNext(t: String) {
                textChangeListener?.invoke(t)
            }

            override fun onError(e: Throwable) {
            }

        })

        // Every bind replaces the previous global layout listener and text subscription, so a
        // recycled holder keeps only one of each.
        val rootView = (context as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        layoutListener?.let { rootView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        // the cursor is shown only while the soft keyboard covers part of the window
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val r = Rect()
                rootView.getWindowVisibleDisplayFrame(r)
                // The part of the root view lying outside the visible frame is treated as keyboard
                // height. For example, a 2000 px root with a 1200 px visible frame gives 800.
                val heightDiff = rootView.rootView.height - r.height()
                // A 100dp threshold keeps small insets such as the navigation bar from counting as
                // an open keyboard.
                searchEdit.isCursorVisible = heightDiff > context.dp2px(100f)
            }
        }.also { layoutListener = it })
    }
}
