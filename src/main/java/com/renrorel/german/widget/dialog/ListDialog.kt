/*
 * Shows a screen-wide, bottom-anchored dialog whose content is a RecyclerView driven by a
 * MoreAdapter that the caller fills. The caller takes the adapter and optionally sets a title
 * before the view is created. createContentView then applies padding, an optional background and
 * the layout manager, which defaults to a vertical LinearLayoutManager. It then registers and
 * attaches the adapter, adds any item decoration and shows the title only when one was set.
 */
package com.renrorel.german.widget.dialog

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.isVisibility as visibleIf
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.werb.library.MoreAdapter

class ListDialog : BaseFragmentDialog() {
    /**
     * JvmName renames the generated getter to adapter so it does not clash in JVM signature with
     * the explicit getAdapter() below.
     */
    @get:JvmName("adapter") var adapter = MoreAdapter()
    private var paddingLeft: Int = 0
    /**
     * Only the top padding has a non-zero default (10dp); these padding, background, layout
     * manager and decoration fields are not written anywhere in this class, so createContentView
     * uses their defaults.
     */
    private var paddingTop: Int = MyApp.instance.dp2px(10f)
    private var paddingRight: Int = 0
    private var paddingBottom: Int = 0
    private var backgroundResId: Int? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var title: String? = null

    init {
        width = MyApp.instance.getScreenWidth()
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
    }

    fun getAdapter(): MoreAdapter = adapter

    /** The list's adapter under the name many callers use. */
    fun onPageError(): MoreAdapter = adapter

    fun setTitle(title: String?) {
        this.title = title
    }

    override fun createContentView(
        inflater: LayoutInflater,
        parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val contentView: View = inflater.inflate(R.layout.layout_list_dialog, parent, false)
        contentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

        backgroundResId?.let { res ->
            contentView.background = resources.getDrawable(res)
        }

        val recyclerView: RecyclerView = contentView.findViewById(R.id.recyclerView)
        val listDialogTitle: AppCompatTextView = contentView.findViewById(R.id.listDialogTitle)
        recyclerView.layoutManager =
            layoutManager ?: LinearLayoutManager(attachedContext, RecyclerView.VERTICAL, false)

        // Runs on every createContentView, so a recreated view registers and attaches the same
        // adapter instance again, keeping the data already loaded into it.
        adapter.userSoleRegister()
        adapter.attachTo(recyclerView)

        itemDecoration?.let {
            recyclerView.addItemDecoration(it)
        }

        // The title view keeps its layout-defined visibility unless a title was set.
        title?.let {
            listDialogTitle.visibleIf(true)
            listDialogTitle.text = it
        }

        return contentView
    }

    /**
     * Extension usable only inside ListDialog: appends a Division built with 10dp, then a Line, in
     * that order, so the spacer item comes before the line item.
     */
    fun MoreAdapter.loadLine() {
        loadData(
            Division(
                0, MyApp.instance.dp2px(10f)
            )
        )
        loadData(Line(1, 0))
    }


    companion object {
        /**
         * create and newInstance both return a new ListDialog with no arguments bundle.
         */
        fun create(): ListDialog {
            val fragment = ListDialog()
            return fragment
        }
        fun newInstance() = create()
    }

}
