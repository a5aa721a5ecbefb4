/*
 * Click handler used for uvw_helper rows: navigates to NotifyFragment, passing the producer type
 * under "type" and the notification title under "title" through NotifyFragmentArgs.
 */
package com.renrorel.german.widget.card

import android.os.Bundle
import android.view.View
import androidx.navigation.findNavController
import com.renrorel.german.R
import com.renrorel.german.ui.home.coterie.notices.AMNotification
import com.renrorel.german.ui.notify.NotifyFragmentArgs

internal class NotifyTitleClickListener(private val notification: AMNotification) : View.OnClickListener {

    override fun onClick(v: View) {
        val bundle = Bundle()
        bundle.putString("type", notification.producerType)
        bundle.putString("title", notification.title)
        v.findNavController().navigate(R.id.NotifyFragment, NotifyFragmentArgs.create(bundle).toBundle())
    }
}
