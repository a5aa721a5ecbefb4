/*
 * Handles the option picked in the upload menu. It records the picked position on the captured
 * dialog view and dismisses the dialog before acting. Position 0 loads the pending upload topic on
 * the io scheduler, reopens the editor through PublishTopicConsumer and converts the topic into a
 * draft through UploadToDraftConsumer. Position 1 asks for confirmation, running
 * UploadLaunchAction on confirm and ServiceLauncher.start on cancel.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.widget.dialog.AskDialog
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import com.werb.library.action.MoreClickListener

class UploadMenuClickListener(
    val item: UploadItemClickListener, private val viewRef: Ref.ObjectRef<View?>
) : MoreClickListener() {
    private val fragment: CoterieFragment = item.fragment

    override fun onItemClick(view: View, position: Int) {
        // Nothing is tagged while no view has been captured into viewRef.
        viewRef.element?.tag = position
        fragment.menuDialog.dismiss()
        // Only the two action rows do anything here. The division, line and cancel rows just
        // dismiss the dialog.
        when (position) {
            0 -> {
                // doOnSuccess runs PublishTopicConsumer before UploadToDraftConsumer for the same
                // topic. When no row exists, the query error reaches EmptyResultErrorConsumer
                // instead. The subscription is bound to the fragment lifecycle.
                fragment.mTopicEditorRepository.queryUploadTopic(fragment.coterieId)
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess(PublishTopicConsumer(this))
                    .subscribe(UploadToDraftConsumer(this), EmptyResultErrorConsumer)
                    .bindToFragmentLifecycle(fragment)

            }
            1 -> {
                val fragmentManager = fragment.childFragmentManager
                val askDialog = AskDialog.create()
                askDialog.title = getString(R.string.publish_drop)
                askDialog.message = getString(R.string.publish_drop_tpis)
                askDialog.cancelText = getString(R.string.cancel)
                askDialog.sureClick(getString(R.string.confirm), UploadLaunchAction(fragment))
                askDialog.cancelClick { ServiceLauncher.start(fragment.requireActivity(), fragment.getCoterieId()) }
                askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
            }
        }
    }


}
