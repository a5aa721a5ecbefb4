package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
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
import com.werb.library.link.LayoutID
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.search_view_holder.*
import org.greenrobot.eventbus.EventBus

@LayoutID(R.layout.search_view_holder)
class SearchViewHolder(containerView: View) : MoreViewHolder<SearchKeyword>(containerView) {

    /**
     * Both context properties cast the same view context, so this holder only works when inflated
     * inside a FragmentActivity.
     */
    private val context: Context = containerView.context

    private val activity = containerView.context as FragmentActivity

    override fun bindData(data: SearchKeyword, payloads: List<Any>) {
        // An empty keyword leaves whatever text the field already holds.
        if (data.keyword.isNotEmpty())
            searchEdit.setText(data.keyword)
        // Starts hidden; the layout listener below turns it on once the keyboard is measured as
        // open.
        searchEdit.isCursorVisible = false

        disposable?.dispose()
        searchEdit.searchTextChanges().subscribe(object : Observer<String> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                // Tying the subscription to the activity ends it with the activity even if unBindData
                // never runs.
                d.bindToActivityLifecycle(activity)
                // Kept so unBindData can end the subscription when this holder is released.
                disposable = d
            }

            override fun onNext(s: String) {
                // Clearing the field posts a distinct event rather than a keyword event with an
                // empty string.
                if (s.isNotEmpty())
                    EventBus.getDefault().post(SearchKeyWordEvent(s))
                else
                    EventBus.getDefault().post(SearchKeyEmptyEvent())
            }

            override fun onError(e: Throwable) {
            }

        })

        // Show the cursor only while the soft keyboard is open
        val rootView = (context as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // Each bind replaces the previous listener on the root view.
        layoutListener?.let { rootView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = android.graphics.Rect()
                rootView.getWindowVisibleDisplayFrame(r)
                val screenHeight = rootView.rootView.height
                // Example: a 2000 px root view with a 1300 px visible frame gives 700 px, read as
                // keyboard open.
                val keypadHeight = screenHeight - r.height()
                // The 100 dp threshold keeps small gaps such as system bars from counting as an
                // open keyboard.
                searchEdit.isCursorVisible = keypadHeight > dp2px(context, 100F)
            }

        }.also { layoutListener = it })
    }

    private var disposable: Disposable? = null

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Disposes the latest subscription; earlier ones are disposed when the holder is bound
     * again.
     */
    override fun unBindData() {
        super.unBindData()
        disposable?.dispose()
    }
}
