/*
 * Both tests seed Ada and her space, log her in earlier and drive a real screen to a share menu.
 * They then find an entry by its shareTo value in the menu's MoreAdapter list and tap its bound
 * row. The first test reads the copied link from the clipboard. The second follows the started
 * intent to CoterieQRCodeShareActivity and decodes the drawn QR bitmap with ZXing, so the check is
 * on the encoded link rather than on pixels.
 */
package com.renrorel.german.share

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.CoterieQRCodeShareActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.ShareTopicDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.werb.library.MoreAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShareDialogTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /** Job 16, share: from a topic's page, a member opens the topic's share menu and copies the link the server made for it. */
    @Test
    fun memberCopiesTheTopicsShareLink() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(ada.id, "German A1")
        val topic = server.seedTopic(id, ada.id, "Dativ", "mit, nach, aus")
        loginEarlier(base, "13800000001", "secret")
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        // topic stays null until the detail screen has its reply, so the share tap waits for it.
        assertTrue("the topic loads", settleUntil { screen.topic != null })

        screen.findViewById<View>(R.id.llShare).performClick()
        assertTrue("the share menu opens", settleUntil { ShadowDialog.getLatestDialog() is ShareDialog })
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView2)
        // Rows must be laid out for findViewHolderForAdapterPosition to return a holder.
        settle(300)
        // An absent entry gives -1; the holder lookup then yields null and fails at !!.
        val copy = (rows.adapter as MoreAdapter).list.indexOfFirst { (it as CommonSharePlatform).shareTo == "COPY_URL" }
        rows.findViewHolderForAdapterPosition(copy)!!.itemView.performClick()

        val clip = MyApp.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The server's link for a topic is the base, /share/, the space id, /topics/ and the topic
        // id.
        assertEquals("$base/share/$id/topics/$topic", clip.text.toString())
    }

    /** Job 16, share: a member picks the QR code in the space's share menu (settings tab); the QR share screen opens and draws a QR code of the space's link (with the member as inviter). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun memberOpensTheSpacesQrCode() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(ada.id, "German A1")
        loginEarlier(base, "13800000001", "secret")
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup().get()
        home.selectTab(home.settingTabIndex)
        // Every step is null-safe, so the wait tolerates a tab whose fragment or list has not
        // loaded yet.
        fun shareRow() = home.findTabFragmentAt(home.settingTabIndex)?.childFragmentManager?.primaryNavigationFragment?.view
            ?.findViewById<RecyclerView>(R.id.recyclerView)?.findViewById<View>(R.id.share)
        assertTrue("the settings tab shows the share row", settleUntil { shareRow()?.visibility == View.VISIBLE })
        shareRow()!!.performClick()
        assertTrue("the share menu opens", settleUntil { ShadowDialog.getLatestDialog() is ShareTopicDialog })
        settle(300)
        fun qrAt(row: RecyclerView) = (row.adapter as MoreAdapter).list.indexOfFirst { (it as ShareTopicDialog.ShareGroupFilter.ShareItem).shareTo == "QR_CODE" }
        // The QR entry may sit in either row; first throws if neither holds it.
        val row = listOf(R.id.recyclerView, R.id.recyclerView2).map { ShadowDialog.getLatestDialog().findViewById<RecyclerView>(it) }.first { qrAt(it) >= 0 }
        row.findViewHolderForAdapterPosition(qrAt(row))!!.itemView.performClick()

        var next: Intent? = null
        assertTrue("the QR share screen opens", settleUntil { next = shadowOf(home).nextStartedActivity; next != null })
        val screen = Robolectric.buildActivity(CoterieQRCodeShareActivity::class.java, next).setup().get()
        // singleOrNull is null unless exactly one qrCode view is visible, so the wait also covers
        // fragments still switching.
        fun qr() = screen.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<View>(R.id.qrCode) }
            .singleOrNull { it.visibility == View.VISIBLE }?.findViewById<ImageView>(R.id.qrCodeImage)?.drawable as? BitmapDrawable
        assertTrue("a QR code is drawn", settleUntil { qr() != null })
        // decoded, not compared pixel by pixel: the view draws round (anti-aliased) dots in a 20px margin, at medium
        // correction, from a link carrying the member as inviter; one binarizer over the whole image (the local one
        // misses finder patterns of 23px modules)
        val b = qr()!!.bitmap
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource expects.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // TRY_HARDER spends more time searching; decode throws if it finds no code.
        val text = QRCodeReader().decode(BinaryBitmap(GlobalHistogramBinarizer(RGBLuminanceSource(b.width, b.height, px))), mapOf(DecodeHintType.TRY_HARDER to true)).text
        // The space link names the inviter as a query parameter.
        assertEquals("the QR code encodes the space's link", "$base/share/$id?inviter_id=${ada.id}", text)
    }
}
