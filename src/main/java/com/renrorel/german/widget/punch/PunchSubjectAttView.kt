/*
 * Shows up to five attachment items in a five-column grid and turns a tap on the grid into a tap
 * on its surroundings. A gesture detector sees every touch. When it reports a single tap,
 * onTouchEvent notifies the optional callback and clicks the view two levels up; any other event
 * goes to the RecyclerView. Items go through a MoreAdapter that is built and attached on the first
 * setItems call.
 */
package com.renrorel.german.widget.punch

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.dp2px
import com.renrorel.german.widget.ItemSpaceDecoration
import com.renrorel.german.widget.card.AudioAttachmentHolder
import com.renrorel.german.widget.card.FileAttachmentHolder2
import com.renrorel.german.widget.card.ImageAttachmentHolder2
import com.renrorel.german.widget.card.MoreAttachmentHolder
import com.renrorel.german.widget.card.PunchDetailCardItem
import com.werb.library.MoreAdapter

class PunchSubjectAttView : RecyclerView {

    private val gestureDetector: GestureDetectorCompat

    private var parentCallback: TouchCallback? = null

    constructor(context: Context) : super(context) {
        // Five columns match the column count handed to ItemSpaceDecoration, which gets a 6 dp
        // gap, and each constructor repeats this same setup.
        layoutManager = GridLayoutManager(context, 5)
        addItemDecoration(ItemSpaceDecoration(dp2px(context, 6f), 5))
        val detector = object : GestureDetector.SimpleOnGestureListener() {
            // Returning true makes gestureDetector.onTouchEvent report true for the up event of a
            // single tap, which onTouchEvent treats as a tap.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }
        }
        gestureDetector = GestureDetectorCompat(context, detector)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutManager = GridLayoutManager(context, 5)
        addItemDecoration(ItemSpaceDecoration(dp2px(context, 6f), 5))
        val detector = object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }
        }
        gestureDetector = GestureDetectorCompat(context, detector)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layoutManager = GridLayoutManager(context, 5)
        addItemDecoration(ItemSpaceDecoration(dp2px(context, 6f), 5))
        val detector = object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }
        }
        gestureDetector = GestureDetectorCompat(context, detector)
    }

    fun setParentCallback(parentCallback: TouchCallback) {
        this.parentCallback = parentCallback
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // A tap is consumed here, so the RecyclerView never receives that up event, and the
        // callback runs before the click.
        if (gestureDetector.onTouchEvent(e)) {
            parentCallback?.onTap()
            // The grandparent is clicked only when it is a View; otherwise nothing is clicked.
            val parent: View? = parent?.parent as? View
            parent?.performClick()
            return true
        }
        return super.onTouchEvent(e)
    }

    /**
     * Until setItems first runs, the view has no adapter attached.
     */
    private val adapter: MoreAdapter by lazy {
        MoreAdapter().apply {
            register(ImageAttachmentHolder2::class.java)
            register(AudioAttachmentHolder::class.java)
            register(FileAttachmentHolder2::class.java)
            register(PunchDetailCardItem::class.java)
            register(MoreAttachmentHolder::class.java)
            attachTo(this@PunchSubjectAttView)
        }
    }

    fun setItems(list: List<Any>) {
        adapter.removeAllData()
        // only the first five items are shown
        list.forEach {
            // For example, with seven distinct items, indices 0 to 4 are loaded and indices 5 and
            // 6 are dropped.
            if (list.indexOf(it) <= 4) {
                adapter.loadData(it)
            }
        }

    }

    companion object {
        interface TouchCallback {
            fun onTap()
        }
    }
}
