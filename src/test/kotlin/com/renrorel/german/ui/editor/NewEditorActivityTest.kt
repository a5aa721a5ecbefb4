package com.renrorel.german.ui.editor

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.MyApp
import com.renrorel.german.NavigationHostActivity
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.VoteOption
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.browser.BrowserJsBridge
import com.renrorel.german.ui.browser.CreateLiveActivity
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.KoalaAudioView
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.home.coterie.live.LiveListActivity
import com.renrorel.german.ui.mall.EditGoodsInfoFragmentArgs
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.GoodsType
import com.renrorel.german.ui.service.UploadService
import com.renrorel.german.widget.VoteView
import com.renrorel.german.widget.card.AddVote
import com.renrorel.german.widget.dialog.DSLEditDialog
import com.werb.library.MoreAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Job 7, post a topic: a member writes a post (with a vote) in the editor and publishes it; the upload service sends it.
 * The text editor (LIVE_EDITOR) hands a goods item's or a live's description back to the page that opened it.
 */
@RunWith(RobolectricTestRunner::class)
class NewEditorActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /** Ada, logged in, with her space "German A1": her id and the space's id. */
    private fun adaInHerSpace(): Pair<String, String> {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(ada.id, "German A1")
        loginEarlier(base, "13800000001", "secret")
        return ada.id to id
    }

    /** Ada, logged in, opens the editor of her space "German A1": her id, the space's id and the editor. */
    private fun openEditor(): Triple<String, String, NewEditorActivity> {
        val (ada, id) = adaInHerSpace()
        NewEditorActivity.start(MyApp.instance, NewEditorActivity.TOPIC_EDITOR, Coterie().apply { identifier = id; name = "German A1" })
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(MyApp.instance).nextStartedActivity).setup().get()
        settle(500)
        return Triple(ada, id, editor)
    }

    /** The editor closes once its post is queued; the upload service it starts sends it to space [id]. */
    private fun uploaded(editor: NewEditorActivity, id: String): ServiceController<UploadService> {
        assertTrue("the editor closes once the post is queued", settleUntil { editor.isFinishing })
        val service = Robolectric.buildService(UploadService::class.java, shadowOf(MyApp.instance).nextStartedService).create().startCommand(0, 1)
        assertTrue("the server holds the post", settleUntil { server.topicsIn(id).isNotEmpty() })
        return service
    }

    @Test
    fun memberPublishesAPost() {
        val (ada, id, editor) = openEditor()
        editor.findViewById<EditText>(R.id.edit_text).setText("Der Dativ nach mit")
        editor.findViewById<TextView>(R.id.publish).performClick()

        val service = uploaded(editor, id)
        assertEquals(ada, server.topicsIn(id)[0].first)
        assertTrue(server.topicsIn(id)[0].third, server.topicsIn(id)[0].third.contains("Der Dativ nach mit"))
        service.destroy()
    }

    /** The font menu's bold button makes the selected words bold (it closed the editor). */
    @Test
    fun boldButtonMakesTheSelectionBold() {
        val (_, _, editor) = openEditor()
        val text = editor.findViewById<EditText>(R.id.edit_text).apply { setText("Der Dativ"); setSelection(0, 3) }
        editor.findViewById<View>(R.id.bold_container).performClick()
        settle(200)
        assertFalse("the editor stays open", editor.isFinishing)
        assertEquals(listOf(Typeface.BOLD), text.text.getSpans(0, 3, StyleSpan::class.java).map { it.style })
    }

    /** Typing in bold before words made bold further along leaves those words bold. */
    @Test
    fun boldTypingKeepsLaterBoldWords() {
        val (_, _, editor) = openEditor()
        val text = editor.findViewById<EditText>(R.id.edit_text).apply { setText("Der Dativ"); setSelection(4, 9) }
        editor.findViewById<View>(R.id.bold_container).performClick()
        settle(200)
        // the block types in bold
        generateSequence(text.parent) { it.parent }.filterIsInstance<KoalaEditTextView>().first().editTextStyle = KoalaEditTextView.EditorTokens.boldStyle()
        text.setSelection(0)
        text.text.insert(0, "X")
        settle(200)
        val bold = text.text.getSpans(0, text.length(), StyleSpan::class.java).filter { it.style == Typeface.BOLD }
        assertTrue("\"Dativ\" stays bold", bold.any { text.text.getSpanStart(it) <= 5 && text.text.getSpanEnd(it) >= 10 })
    }

    /** A link in the first line of pasted text stays a link in the block. */
    @Test
    fun aLinkPastedWithSeveralLinesStaysALink() {
        val (_, _, editor) = openEditor()
        val clip = SpannableString("Mehr im Duden\nNoch mehr").apply { setSpan(URLSpan("https://www.duden.de"), 8, 13, 0) }
        (MyApp.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", clip))
        val text = editor.findViewById<EditText>(R.id.edit_text)
        text.onTextContextMenuItem(android.R.id.paste)
        settle(200)
        assertEquals("Mehr im Duden", text.text.toString())
        val links = text.text.getSpans(0, text.length(), KoalaEditTextView.EditTextStyle.DragMenuItem::class.java)
        assertEquals(listOf("https://www.duden.de" to "Duden"), links.map { it.linkData.linkUrl to text.text.subSequence(text.text.getSpanStart(it), text.text.getSpanEnd(it)).toString() })
    }

    /** Job 18, audio: an audio block paused midway plays on from where it was paused. */
    @Test
    fun aPausedAudioPlaysOnFromThePause() {
        val (_, _, editor) = openEditor()
        val clip = File(MyApp.instance.cacheDir, "hoeren.mp3").apply { writeBytes(ByteArray(64)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApp.instance, Uri.parse(clip.path)), ShadowMediaPlayer.MediaInfo(12_000, 0))
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        rich.addAudio(FileData().apply { type = 3; filePath = clip.path; title = "hoeren"; fileExtension = ".mp3"; contentType = "audio/mpeg"; duration = 12.0 })
        settle(200)
        val audio = rich.allViews.filterIsInstance<KoalaAudioView>().single()
        val control = audio.findViewById<View>(R.id.audioControl)
        control.performClick()
        assertTrue("the audio plays past 2.4 s", settleUntil { audio.findViewById<SeekBar>(R.id.progress).progress >= 20 })
        control.performClick()
        settle(200)
        assertFalse("a tap pauses it", players.any { it.isPlaying })
        control.performClick()
        assertTrue("another tap plays it again", settleUntil { players.size >= 2 && players.last().isPlaying })
        assertTrue("it goes on from the pause, at ${players.last().currentPosition} ms", players.last().currentPosition >= 2_000)
    }

    /** The texts shown in [view] and below it. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view under [view] that [match] takes. */
    private fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    /** Where [view] stands on the screen. */
    private fun box(view: View): Rect = IntArray(2).also { view.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }

    /**
     * A post with a label made in the editor's label row and a two-option vote from its "more" menu goes up as a vote
     * and shows in the space's feed: the label is a chip below the text, and the card lays the options out apart.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun memberPublishesAVote() {
        val (_, id, editor) = openEditor()
        editor.findViewById<EditText>(R.id.edit_text).setText("Wohin im Sommer?")
        // the label row's last chip, "+ Add label", asks for a new label's name; the label made is chosen
        val labels = editor.findViewById<RecyclerView>(R.id.recycle_labels)
        labels.getChildAt(labels.childCount - 1).performClick()
        val ask = { editor.supportFragmentManager.findFragmentByTag(DSLEditDialog::class.java.simpleName)?.view }
        assertTrue("the label's name is asked", settleUntil { ask() != null })
        ask()!!.findViewById<EditText>(R.id.labelEdit).setText("Reisen")
        ask()!!.findViewById<View>(R.id.sure).performClick()
        val chip = { (0 until labels.childCount).map { labels.getChildAt(it) }.firstOrNull { texts(it) == listOf("#Reisen") } }
        assertTrue("the new label is chosen", settleUntil { chip() != null })
        editor.findViewById<View>(R.id.more_container).performClick()
        settle(200)
        editor.findViewById<RecyclerView>(R.id.recycleMore).getChildAt(0).findViewById<View>(R.id.text).performClick()
        val asked = shadowOf(editor).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(AddVoteActivity::class.java, asked).create()
        // Its keyboard listener asks for a new layout on every pass, which Robolectric's looper never ends
        val listener = AbsKeyBoardActivity::class.java.getDeclaredField("layoutListener").apply { isAccessible = true }.get(controller.get())
        controller.get().findViewById<View>(R.id.keyboardRoot).viewTreeObserver.removeOnGlobalLayoutListener(listener as ViewTreeObserver.OnGlobalLayoutListener)
        val vote = controller.start().postCreate(null).resume().visible().get()
        settle(300)
        vote.findViewById<EditText>(R.id.editTitle).setText("Urlaub")
        val options = vote.findViewById<RecyclerView>(R.id.recyclerView)
        options.getChildAt(0).findViewById<EditText>(R.id.name).setText("Ostsee")
        options.getChildAt(1).findViewById<EditText>(R.id.name).setText("Alpen")
        vote.findViewById<View>(R.id.midDesc).performClick()
        shadowOf(editor).receiveResult(asked, shadowOf(vote).resultCode, shadowOf(vote).resultIntent)
        settle(300)
        screenshot(editor, "editor-label-vote")
        val density = editor.resources.displayMetrics.density
        assertTrue("the label is a chip, ${chip()!!.height} px", chip()!!.height in 1 until (60 * density).toInt())
        val text = editor.findViewById<View>(R.id.edit_text)
        assertTrue("the text shows above the labels", text.height > 0 && box(text).bottom <= box(chip()!!).top)
        assertTrue("the vote shows", find(editor.findViewById(R.id.editor)) { it is VoteView }!!.height > 0)
        editor.findViewById<TextView>(R.id.publish).performClick()

        val service = uploaded(editor, id)
        service.destroy()
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup().get()
        val card = { find(home.window.decorView) { it is VoteView && it.isShown } }
        assertTrue("the feed shows the vote, got ${texts(home.window.decorView)}", settleUntil { card()?.let { texts(it).containsAll(listOf("Ostsee", "Alpen")) } == true })
        // the space's header folds away as the feed is scrolled up
        (find(home.window.decorView) { it is AppBarLayout && it.isShown } as AppBarLayout).setExpanded(false, false)
        settle(300)
        screenshot(home, "feed-vote")
        // the author sees each option's name, count and share, apart, and the options one under the other
        val bars = card()!!.findViewById<ViewGroup>(R.id.body).let { b -> (0 until b.childCount).map { b.getChildAt(it) } }
        assertEquals(2, bars.size)
        assertTrue("the options stand one under the other", box(bars[0]).bottom <= box(bars[1]).top)
        bars.forEach { bar ->
            val parts = listOf(R.id.text, R.id.num, R.id.authorPercent).map { bar.findViewById<TextView>(it) }
            assertTrue("${texts(bar)} show", parts.all { it.isShown && it.width > 0 })
            assertTrue("${texts(bar)} stand apart", parts.indices.all { i -> (0 until i).none { Rect.intersects(box(parts[i]), box(parts[it])) } })
        }
    }

    /** The vote page takes a third and a fourth option through its "add an option" row, which then goes. */
    @Test
    @Config(qualifiers = "h900dp")
    fun aVoteTakesFourOptionsAtMost() {
        val controller = Robolectric.buildActivity(AddVoteActivity::class.java, Intent(MyApp.instance, AddVoteActivity::class.java)).create()
        val listener = AbsKeyBoardActivity::class.java.getDeclaredField("layoutListener").apply { isAccessible = true }.get(controller.get())
        controller.get().findViewById<View>(R.id.keyboardRoot).viewTreeObserver.removeOnGlobalLayoutListener(listener as ViewTreeObserver.OnGlobalLayoutListener)
        val vote = controller.start().postCreate(null).resume().visible().get()
        val options = vote.findViewById<RecyclerView>(R.id.recyclerView)
        val rows = { (options.adapter as MoreAdapter).list }
        // the app's double-tap guard keeps the last tap, this test's or another's
        val lastTap = Class.forName("com.renrorel.german.utils.AppUtilsKt").getDeclaredField("LAST_CLICK_TIME").apply { isAccessible = true }
        repeat(2) {
            settle(600)
            lastTap.setLong(null, 0)
            options.findViewHolderForAdapterPosition(rows().indexOfFirst { it is AddVote })!!.itemView.performClick()
        }
        settle(600)
        lastTap.setLong(null, 0)
        assertEquals(4, rows().count { it is VoteOption })
        assertTrue("no option can be added, got ${rows()}", rows().none { it is AddVote })
    }

    /** Job 18, audio: in the editor's audio dialog one tap on "upload an audio file" opens the picker for audio files. */
    @Test
    fun oneTapOnUploadAudioOpensThePicker() {
        shadowOf(MyApp.instance).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (_, _, editor) = openEditor()
        editor.findViewById<View>(R.id.audio_contain).performClick()
        assertTrue("the audio dialog opens", settleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uploadAudioFile).performClick()
        settle(200)
        assertEquals("audio/*", shadowOf(editor).nextStartedActivity?.type)
    }

    /** Job 7: a file the picker hands over through a file provider is copied in and attached to the post. */
    @Test
    fun aFilePickedThroughAProviderIsAttached() {
        val (_, _, editor) = openEditor()
        editor.findViewById<View>(R.id.file_container).performClick()
        val asked = shadowOf(editor).nextStartedActivityForResult
        val doc = File(MyApp.instance.filesDir, "Vokabeln.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val picked = FileProvider.getUriForFile(MyApp.instance, MyApp.instance.packageName, doc)
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
        settle(300)
        assertEquals(1, editor.findViewById<KoalaRichEditorView>(R.id.editor).getFileCount())
        assertTrue("the copy holds the file", File(editor.cacheDir, "Vokabeln.pdf").readBytes().contentEquals(doc.readBytes()))
    }

    /** In the text editor (LIVE_EDITOR) that [caller] has just started, writes [text] and publishes; [caller] gets the result. */
    private fun writeInTextEditor(caller: Activity, text: String) {
        val asked = shadowOf(caller).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(NewLiveEditorActivity::class.java, asked.intent).setup().get()
        settle(300)
        editor.findViewById<EditText>(R.id.edit_text).setText(text)
        editor.findViewById<TextView>(R.id.publish).performClick()
        assertTrue("the editor closes with the text", settleUntil { editor.isFinishing })
        shadowOf(caller).receiveResult(asked.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        settle(300)
    }

    /** Mall: a goods item's description written in the editor comes back to the goods edit page, and "complete" saves it at the server. */
    @Test
    fun goodsDescriptionWrittenInTheEditorIsSaved() {
        val (_, id) = adaInHerSpace()
        val goods = server.seedGoods(id, "Duden", "19.90")
        // the goods edit page, as the space's goods management opens it for an item (AppNavigator.openEditGoods)
        val args = EditGoodsInfoFragmentArgs(GoodsInfo().apply { goodsInfoId = goods; identifier = id }, GoodsType.GOOD_GOODS.value)
        val page = Robolectric.buildActivity(NavigationHostActivity::class.java, Intent(MyApp.instance, NavigationHostActivity::class.java)
            .putExtra("nav_graph", R.navigation.nav_edit_goods_graph).putExtra("bundle", args.toBundle())).setup().get()
        assertTrue("the item is shown", settleUntil { page.findViewById<TextView>(R.id.tvGoodsTitle)?.text?.toString() == "Duden" })
        page.findViewById<View>(R.id.llGoodsRecommend).performClick()
        writeInTextEditor(page, "Das Standardwerk der Rechtschreibung")

        assertEquals("Das Standardwerk der Rechtschreibung", page.findViewById<TextView>(R.id.tvGoodsRecommend).text.toString())
        page.findViewById<View>(R.id.midDesc).performClick()
        val saved = { server.db.goods.getValue(goods).info.getAsJsonArray("recommend")?.map { it.asJsonObject.getAsJsonObject("data").get("text").asString } }
        assertTrue("the server holds the description, got ${saved()}", settleUntil { saved() == listOf("Das Standardwerk der Rechtschreibung") })
    }

    /** Live: the description written in the editor that the create-live page's bridge opens is handed to the page (postContent). */
    @Test
    fun liveDescriptionWrittenInTheEditorReachesTheCreateLivePage() {
        val (_, id) = adaInHerSpace()
        SingleCoterieCache.instance.fetchCoterie(id) {}
        assertTrue(settleUntil { SingleCoterieCache.instance.getCoterie(id)?.space?.theme_color != null })
        val list = Robolectric.buildActivity(LiveListActivity::class.java, Intent(MyApp.instance, LiveListActivity::class.java).putExtra("identifier", id)).setup().get()
        assertTrue("Ada may create a live", settleUntil { list.findViewById<View>(R.id.tvCreateLive)?.tag == true })
        settle(600) // a tap within 500 ms of the run's clock start counts as a double tap
        list.findViewById<View>(R.id.tvCreateLive).performClick()
        val page = Robolectric.buildActivity(CreateLiveActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val web = shadowOf(page.findViewById<WebView>(R.id.mWebView))
        // the page's description field calls the app's bridge
        (web.getJavascriptInterface("webViewApp") as BrowserJsBridge).liveContentDes("")
        writeInTextEditor(page, "Wir üben den Konjunktiv II")

        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.startsWith("javascript:postContent('"))
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("Wir üben den Konjunktiv II"))
    }
}

