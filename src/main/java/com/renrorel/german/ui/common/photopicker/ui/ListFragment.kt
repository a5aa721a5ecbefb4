/*
 * Shows the image paths of the directory currently held by MediaPickHelper as a vertical list, one
 * PickItemHolder row per path. The RecyclerView and adapter are built once the view exists, and
 * the list is filled only later, when a successful PickFinishEvent arrives on the main thread.
 * Each event replaces the whole list rather than adding to it.
 */
package com.renrorel.german.ui.common.photopicker.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.german.R
import com.renrorel.german.common.event.Register
import com.renrorel.german.common.ui.fragment.CommonFragment
import com.renrorel.german.ui.common.photopicker.adapter.PickItemHolder
import com.renrorel.german.ui.common.photopicker.data.DirNameBean
import com.renrorel.german.ui.common.photopicker.event.PickFinishEvent
import com.renrorel.german.ui.common.photopicker.helper.MediaPickHelper
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.pick_fragment_grid.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ListFragment : CommonFragment() {

    /**
     * Assigned only in initRecyclerView, so pickFinishEvent depends on onViewCreated having run
     * first.
     */
    private lateinit var adapter: MoreAdapter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pick_fragment_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRecyclerView()
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = MoreAdapter()
        adapter.register(RegisterItem(R.layout.pick_item_list_layout, PickItemHolder::class.java))
        adapter.attachTo(recyclerView)
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    /**
     * MAIN delivery lets the handler touch the adapter and RecyclerView directly, whatever thread
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickFinishEvent(event: PickFinishEvent) {
        Log.d("MyEventBus", javaClass.name + " PickFinishEvent " + event)

        // A failed pick leaves the rows already shown untouched.
        if (!event.isSuccess) {
            return
        }

        val currentDir = MediaPickHelper.instance.currentDir
        // Clearing first keeps rows from a previously picked directory from piling up under the
        // new ones.
        adapter.removeAllData()
        val items = mutableListOf<DirNameBean>()
        // When currentDir or its paths is null, no rows are handed over, but adapter.removeAllData() above has
        // still run.
        currentDir?.paths?.let { it ->
            it.forEach {
                // Every row shares the event's directory name, so paths ["a.jpg", "b.jpg"] with
                // dirName "Camera" become two DirNameBean rows, both tagged "Camera".
                items.add(DirNameBean(event.dirName, it))
            }
            adapter.loadData(items)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
