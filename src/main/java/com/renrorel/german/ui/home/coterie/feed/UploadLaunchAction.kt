/*
 * Resets the coterie's upload state in two phases. On the IO dispatcher it saves an UploadTopic
 * that carries only the coterie id. It then returns to the fragment's own context, stores 0 under
 * the coterie id, and stops the upload service. Finally it removes any upload progress row from
 * the adapter.
 */
package com.renrorel.german.ui.home.coterie.feed

import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.indexOfUploadProgress
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.ui.service.UploadService
import com.renrorel.german.utils.putInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UploadLaunchAction(private val fragment: CoterieFragment) : () -> Unit {
    override fun invoke() {
        fragment.launch(Dispatchers.IO) {
            fragment.mTopicEditorRepository.saveUploadTopic(
                UploadTopic(groupId = fragment.getCoterieId())
            )

            // The activity, service and view calls below run in the fragment's own context rather
            // than on the IO thread.
            withContext(fragment.coroutineContext) {
                fragment.requireActivity().putInt(fragment.getCoterieId(), 0)
                ServiceLauncher.startWithOption(
                    fragment.requireActivity(),
                    fragment.getCoterieId(),
                    UploadService.ThreadOption.stop
                )
                val index = fragment.getUploadAdapter().indexOfUploadProgress()
                // An index of -1 means no progress row is present, so nothing is removed and
                // decorations are left alone.
                if (index != -1) {
                    fragment.getUploadAdapter().removeData(index)
                    // The short pause lets the removal settle before item decorations are
                    // recomputed for the shorter list.
                    delay(100L)
                    val recyclerView: RecyclerView =
                        fragment.requireView().findViewById(R.id.recyclerView)
                    recyclerView.invalidateItemDecorations()
                }
            }
        }
    }
}
