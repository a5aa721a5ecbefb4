/*
 * Shows one folder of the gallery MediaPickHelper read and keeps its cells in step with the shared
 * selection. The folder arrives by PickFinishEvent. Whenever the selection changes, whether from a
 * tap here through the activity or from the preview through PickPreviewEvent, showDir rebuilds the
 * whole list from selectedPaths and a PickImageEvent is posted. A preview that returns RESULT_OK
 * finishes the picker with its result.
 */
package com.renrorel.german.ui.common.photopicker.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.common.event.Register
import com.renrorel.german.common.ui.fragment.CommonFragment
import com.renrorel.german.extension.dp2px
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.PickPhotoActivity
import com.renrorel.german.ui.common.photopicker.PickPhotoPreviewActivity
import com.renrorel.german.ui.common.photopicker.adapter.CameraViewHolder
import com.renrorel.german.ui.common.photopicker.adapter.GridViewHolder
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.data.GridCamera
import com.renrorel.german.ui.common.photopicker.data.PhotoBean
import com.renrorel.german.ui.common.photopicker.data.PickPhotoModel
import com.renrorel.german.ui.common.photopicker.event.PickFinishEvent
import com.renrorel.german.ui.common.photopicker.event.PickImageEvent
import com.renrorel.german.ui.common.photopicker.event.PickPreviewEvent
import com.renrorel.german.ui.common.photopicker.helper.MediaPickHelper
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.pick_fragment_grid.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The picker's grid: the items of one folder, the camera cell first when the picker offers it.
 * Tapping an item's corner picks it; tapping the item opens the preview when the picker allows it.
 */
class GridFragment : CommonFragment() {

    /**
     * Created in onViewCreated; showDir uses it, which is why showDir checks for a view first.
     */
    private lateinit var adapter: MoreAdapter
    /**
     * Empty until the first successful PickFinishEvent, and kept when the view is made again so
     * that onViewCreated can show the folder once more.
     */
    private var dirName = ""

    companion object {
        /**
         * Request code of the preview, matched in onActivityResult.
         */
        private const val previewRequest = 0x2706
    }

    /**
     * Null when the fragment is detached or hosted by another activity; callers then do nothing.
     */
    private val pickActivity: PickPhotoActivity? get() = activity as? PickPhotoActivity

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pick_fragment_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Falls back to 4 columns when no mode has been set yet.
        val spanCount = GlobalData.Store.currentModel()?.spanCount ?: 4
        val spacing = requireContext().dp2px(PhotoPickerKeys.PhotoPickerRequestCodes.itemSpacing.toFloat())
        recyclerView.layoutManager = GridLayoutManager(context, spanCount)
        // The decoration needs the same column count as the layout manager to place each cell's
        // spacing.
        recyclerView.addItemDecoration(SpacingDecoration(spanCount, spacing))
        adapter = MoreAdapter()
        val listener = ItemClickListener()
        // One listener serves both cell types and tells them apart by the data at the tapped
        // position.
        adapter.register(RegisterItem(R.layout.pick_item_camera_layout, CameraViewHolder::class.java, listener))
        adapter.register(RegisterItem(R.layout.pick_item_grid_layout, GridViewHolder::class.java, listener))
        adapter.attachTo(recyclerView)
        // the gallery may have been read before this view was made
        if (dirName.isNotEmpty()) showDir()
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    private fun showDir() {
        // Without a view there is no list to fill; dirName is still kept, and onViewCreated calls
        // this again.
        if (view == null) return
        val selected = MediaPickHelper.selectedPaths()
        val items = mutableListOf<Any>()
        val mode = GlobalData.Store.mode
        // Null in video mode, so the camera cell then depends on the mode alone.
        val photoModel = GlobalData.Store.currentModel() as? PickPhotoModel
        // Video mode always gets the camera cell first; gallery mode gets it only when showCamera
        // is on.
        if (mode == GlobalData.Mode.video || photoModel?.showCamera == true) {
            // Mode is null only when no builder has set it, and the cell then acts as the gallery
            // one.
            items.add(GridCamera(mode ?: GlobalData.Mode.gallery))
        }
        MediaPickHelper.currentDirMedia()?.photosByDir()?.get(dirName)?.forEach {
            // Select state is worked out again from the shared path list on every call. With
            // selected [a, b], b gets select true and selectIndex 2, and an unselected item gets
            // -1 + 1 = 0.
            it.select = selected.contains(it.path)
            it.selectIndex = selected.indexOf(it.path) + 1
            items.add(it)
        }
        // The list is replaced, not patched, so numbers shift after a removal: unpicking the first
        // of three makes the other two 1 and 2.
        adapter.removeAllData()
        adapter.loadData(items)
    }

    private fun toggle(bean: PhotoBean) {
        // The activity decides whether the pick may change; only when it reports a change is the
        // grid redrawn and the event posted.
        val activity = pickActivity ?: return
        if (activity.toggleSelect(bean.path)) {
            showDir()
            EventBus.getDefault().post(PickImageEvent(bean.path))
        }
    }

    inner class ItemClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val activity = pickActivity ?: return
            // Position indexes the adapter's data, camera cell included, so it maps straight to
            // the tapped item.
            when (val data = adapter.getData(position)) {
                is GridCamera -> activity.openCamera()
                is PhotoBean -> {
                    val photoModel = GlobalData.Store.currentModel() as? PickPhotoModel
                    // Videos are the paths for which load made a VideoBean.
                    val isVideo = MediaPickHelper.currentDirMedia()?.videos?.containsKey(data.path) == true
                    // A tap on the select corner always toggles; a tap elsewhere opens the preview
                    // only for a photo with preview on, and otherwise toggles as well.
                    if (view.id != R.id.selectLayoutContain && photoModel?.preview == true && !isVideo) {
                        // The preview gets the tapped path, the folder and the activity's
                        // original-file choice.
                        PickPhotoPreviewActivity.start(this@GridFragment, previewRequest, data.path, dirName, activity.isOriginalPic)
                    } else {
                        toggle(data)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the preview closes the picker with the current selection; any other
        // result returns to the grid.
        if (requestCode == previewRequest && resultCode == Activity.RESULT_OK) {
            pickActivity?.finishWithResult()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickPreviewEvent(event: PickPreviewEvent) {
        Log.d("MyEventBus", javaClass.name + " PickPreviewEvent " + event)
        // The preview has already changed the shared list, so the grid only redraws and passes the
        // change on as a PickImageEvent.
        showDir()
        EventBus.getDefault().post(PickImageEvent(event.path))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickFinishEvent(event: PickFinishEvent) {
        Log.d("MyEventBus", javaClass.name + " PickFinishEvent " + event)
        // A failed read leaves the grid on the folder it had.
        if (!event.isSuccess) return
        dirName = event.dirName
        showDir()
        // recyclerView is null without a view; a newly shown folder starts at its top.
        recyclerView?.scrollToPosition(0)
    }

    /**
     * The same spacing between the cells and round the grid's edges.
     */
    private class SpacingDecoration(private val spanCount: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // With spanCount 4 and spacing 8, column 0 gets left 8 and right 2, column 1 left 6
            // and right 4, and column 3 left 2 and right 8. Each gap between cells therefore adds
            // up to 8, and both outer edges get 8.
            val column = position % spanCount
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            // Only the first row gets top spacing, while every row gets bottom spacing, so rows
            // are also spacing apart.
            if (position < spanCount) outRect.top = spacing
            outRect.bottom = spacing
        }
    }
}
