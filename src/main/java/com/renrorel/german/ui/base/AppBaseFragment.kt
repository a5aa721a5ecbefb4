package com.renrorel.german.ui.base

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.LiveDataBus
import com.renrorel.german.common.ui.fragment.CommonFragment
import com.renrorel.german.common.event.Register
import com.renrorel.german.network.RxLifeCycleObserver
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.OnLoadMoreListener

/**
 * Base fragment that wires paging and pull-to-refresh callbacks, a per-instance
 * RxLifeCycleObserver and the global loading flag.
 */
open class AppBaseFragment : CommonFragment(), LoadMoreCallbacks {

    /**
     * Reset to 1 in onCreate, so a recreated fragment starts paging from the first page.
     */
    open var page = 1
    open var pageTag: String = ""
    open var pullEnabled: Boolean = true
    open var isLoadingPage: Boolean = false

    override fun onPageRequest(page: Int) {
        super.onPageRequest(page)
    }

    private fun createLifeCycleObserver(): RxLifeCycleObserver {
        // Keyed by hashCode(), so the same key must be passed to RxLifeCycleObserver.remove in
        // onDestroyView.
        return RxLifeCycleObserver.getOrCreate(this.javaClass, hashCode().toString())
    }

    open fun createGradientDrawable(colors: IntArray): Drawable {
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }

    /**
     * Lazy so the listener reads pullEnabled and isLoadingPage live; subclasses can override
     * these before first use.
     */
    open val loadMoreListener by lazy {
        object : OnLoadMoreListener() {

            /**
             * 静默请求触发回调 true 请求，false 不请求
             */
            override fun hasMore(): Boolean {
                return pullEnabled
            }

            override fun isLoading(): Boolean = isLoadingPage

            override fun handleScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                onScrolled2(recyclerView, dx, dy)
                onScrolled(recyclerView, dx, dy)
            }

            override fun handleScrollState(newState: Int) {
                onScrollStateChanged(newState)
            }

            fun onPageRequest(page: Int) {
                // Qualified call routes to the fragment's own onPageRequest rather than recursing
                // into the listener.
                this@AppBaseFragment.onPageRequest(page)
            }

            override fun onLoadMore(v: View) {
                onRefresh2()
            }
        }
    }


    open fun onScrolled2(recyclerView: RecyclerView?, dx: Int, dy: Int) {

    }

    open fun onRefresh2() {

    }

    /** The scroll callback under the name some fragments override; the load-more listener calls it after [onScrolled2]. */
    open fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
    }

    /** The scroll-state callback of the load-more listener. */
    open fun onScrollStateChanged(newState: Int) {
    }

    /** [pullEnabled] under the name some fragments read and set. */
    var isPullEnabled: Boolean
        get() = pullEnabled
        @JvmName("setIsPullEnabled") set(value) {
            pullEnabled = value
        }

    /** The event-bus registration as some fragments override it: [getEventRegister] falls back to it. */
    open fun getRegister(): Register = super.getRegisterType()

    /** The event-bus registration as some fragments override it; [getRegisterType] returns it. */
    open fun getEventRegister(): Register = getRegister()

    override fun getRegisterType(): Register = getEventRegister()

    /** A view of this fragment's layout by id (the synthetic-views cache some fragments override). */
    open fun findViewCached(id: Int): View? = view?.findViewById(id)

    /** Drops the views [findViewCached] keeps (none here). */
    open fun clearFindViewCache() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = 1
        pageTag = ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logDebug("onCreateView", "AppBaseFragment onCreateView")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        logDebug("onViewCreated", "AppBaseFragment onViewCreated")
        // Observer is added before forcing CREATED so it receives that state change.
        lifecycle.addObserver(createLifeCycleObserver())
        (lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logDebug("onActivityCreated", "AppBaseFragment onActivityCreated")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        logDebug("onViewStateRestored", "AppBaseFragment onViewStateRestored")
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        logDebug("onDestroyView", "AppBaseFragment onDestroyView")
        // Disposes this view's subscriptions only: the fragment itself lives on, as its view may come back from the back stack.
        createLifeCycleObserver().onDestroy()
        // Works only if getOrCreate returns the same instance for this class and hashCode key.
        lifecycle.removeObserver(createLifeCycleObserver())
        RxLifeCycleObserver.remove(hashCode().toString())
        com.calnonex.koala.koalahttp.KoalaHttpClient.getInstance().cancel(this)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clears the global loading flag so a spinner shown by this fragment does not outlive it.
        loading(false)
        super.onDestroy()
    }

    /** The loading indicator under the name many fragments call: [loading]. */
    open fun showLoading(show: Boolean) = loading(show)

    protected open fun loading(isLoading: Boolean, forceShow: Boolean = true) {
        LiveDataBus.post("global_loading", isLoading)
    }
}
