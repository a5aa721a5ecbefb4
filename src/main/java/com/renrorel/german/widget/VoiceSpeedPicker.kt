/*
 * Keeps an in-memory map of playback speed per URL and shows a list dialog of six fixed speeds
 * followed by a cancel row. The row for the current speed is drawn in the accent colour. A tapped
 * row's position is mapped back to speedOptions and the chosen value goes to the FloatCallback.
 */
package com.renrorel.german.widget

import androidx.fragment.app.FragmentManager
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.TitleColor
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import android.view.View
import com.renrorel.german.widget.dialog.loadLine

object VoiceSpeedPicker {

    private val speedByUrl = HashMap<String, Float>()
    private val speedOptions = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

    fun clearSpeeds() { speedByUrl.clear() }

    /**
     * URLs with no stored speed default to 1.0.
     */
    fun getSpeed(url: String): Float = speedByUrl[url] ?: 1.0f

    fun setSpeed(url: String, speed: Float) { speedByUrl[url] = speed }

    fun showSpeedDialog(
        fragmentManager: FragmentManager,
        callback: FloatCallback,
        currentSpeed: Float
    ) {
        val dialog = ListDialog.newInstance()
        val adapter = SpeedItemClickListener(dialog, callback, currentSpeed)
        dialog.onPageError().register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, adapter))

        val adata = dialog.onPageError()
        speedOptions.forEach { speed ->
            if (speed == currentSpeed) {
                adata.loadData(TitleColor(String.format(string(R.string.audio_speed_suffix), speed.toString()), color(R.color.colorAccent)))
            } else {
                adata.loadData(TitleColor(String.format(string(R.string.audio_speed_suffix), speed.toString())))
            }
        }

        dialog.loadLine(adata)
        adata.loadData(TitleColor(string(R.string.cancel)))

        dialog.show(fragmentManager, ListDialog::class.java.simpleName)
    }

    class SpeedItemClickListener(
        private val dialog: ListDialog,
        private val listener: FloatCallback,
        private val currentSpeed: Float
    ) : MoreClickListener() {

        override fun onItemClick(view: View, position: Int) {
            // The dialog closes on every tap, including cancel.
            dialog.dismiss()
            // The trailing cancel item has no speed
            if (position < VoiceSpeedPicker.speedOptions.size) {
                listener.onProgress(VoiceSpeedPicker.speedOptions[position])
            }
        }
    }
}
