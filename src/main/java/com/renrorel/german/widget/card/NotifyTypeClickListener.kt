/*
 * Click handler used for uvw_team rows: navigates to NotifyFragment with the producer type under
 * "type", while "title" is set to an empty string rather than the notification's title.
 */
package com.renrorel.german.widget.card

import android.os.Bundle
import android.view.View
import androidx.navigation.findNavController
import com.renrorel.german.R
import com.renrorel.german.ui.home.coterie.notices.AMNotification
import com.renrorel.german.ui.notify.NotifyFragmentArgs

internal class NotifyTypeClickListener(private val notification: AMNotification) : View.OnClickListener {

    override fun onClick(v: View) {
        val bundle = Bundle()
        bundle.putString("type", notification.producerType)
        bundle.putString("title", "")
        v.findNavController().navigate(R.id.NotifyFragment, NotifyFragmentArgs.create(bundle).toBundle())
    }
}
