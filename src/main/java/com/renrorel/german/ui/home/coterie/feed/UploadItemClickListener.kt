/*
 * Handles taps on the upload-progress row of the coterie feed. The delete icon fills the
 * fragment's shared menu dialog with two action texts, a spacing division, a line and cancel, then
 * shows it. PauseUploadAction runs when the dialog shows. One View holder is handed to
 * UploadViewCapture, UploadMenuClickListener and UploadOptionDismissListener, so all three work on
 * the same reference. The tips text redraws or inserts the progress row, then calls
 * ServiceLauncher.start with the coterie id.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px as dip2px
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.indexOfUploadProgress
import com.renrorel.german.extension.string as getString
import com.renrorel.german.extension.addFirstItem as updateUploadProgress
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.UploadProgress
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.widget.card.TextHolder
import kotlin.jvm.internal.Ref
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.german.widget.dialog.adapter
import com.renrorel.german.widget.dialog.loadLine

class UploadItemClickListener(val fragment: CoterieFragment) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        when (view.id) {
            R.id.ivUploadDelete -> {
                // Shared holder that starts as null. UploadMenuClickListener tags whatever view it
                // holds with the chosen position.
                val viewRef = Ref.ObjectRef<View?>()
                viewRef.element = null
                fragment.menuDialog.setOnViewListener(UploadViewCapture(viewRef))
                val mutableList = mutableListOf<Any>(
                    getString(R.string.update_topic),
                    getString(R.string.drop_and_delete_upload),
                    Line(1, 3f.dp2px()),
                    getString(R.string.cancel)
                )
                // Built per tap so it captures this listener and the fresh viewRef.
                val menuListener = UploadMenuClickListener(this, viewRef)
                val adapter = fragment.menuDialog.getAdapter()
                adapter.register(
                    RegisterItem(
                        R.layout.widget_menu_dialog_list_item,
                        TextHolder::class.java,
                        menuListener
                    )
                )
                // The menu dialog belongs to the fragment and is reused, so items from an earlier
                // use are cleared before the new list loads.
                adapter.removeAllData()
                // The list has 4 items, so count - 2 = 2. The Division goes before the Line,
                // giving update, drop, Division, Line, cancel. Positions 0 and 1 therefore stay
                // the two actions that UploadMenuClickListener acts on.
                mutableList.add(mutableList.count() - 2, Division(0, MyApp.instance.dip2px(10f)))
                adapter.loadData(mutableList)
                fragment.menuDialog.setOnShowListener(PauseUploadAction(fragment))
                fragment.menuDialog.setOnDismissListener(UploadOptionDismissListener(fragment, viewRef))
                val dialog = fragment.menuDialog
                val childFragmentManager = fragment.childFragmentManager
                dialog.show(childFragmentManager, "uploadOptionDialog")
            }
            R.id.tvUploadShowTips -> {
                val uploadPosition = fragment.uploadAdapter.indexOfUploadProgress()
                // If the row exists, it is redrawn with payload 0. Otherwise a new
                // UploadProgress(false, 0) row is added through the aliased addFirstItem extension
                // before the service call.
                if (uploadPosition != -1) {
                    fragment.uploadAdapter.notifyItemChanged(uploadPosition, 0)
                } else {
                    fragment.uploadAdapter.updateUploadProgress(UploadProgress(false, 0))
                }
                val activity = fragment.requireActivity()
                ServiceLauncher.start(activity, fragment.coterieId)
            }

        }
    }
}
