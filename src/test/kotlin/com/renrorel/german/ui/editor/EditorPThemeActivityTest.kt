/*
 * Robolectric tests of the check-in theme editor against one stub server shared by the class and
 * started on first use. themeEditor seeds an owner, a space and a check-in activity, and
 * optionally a theme dated today. It logs the owner in, caches the space, and starts the editor
 * through requestCreatePunchTheme from a bare host, either to add or to edit. write types a title
 * and text and taps publish only when it is enabled, so tests can then compare the editor's tip
 * and the server's themes. Each test logs in with its own phone number, so users seeded on the
 * shared server stay apart.
 */
package com.renrorel.german.ui.editor

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.extension.TimeFormatUtils.formatYmdDash
import com.renrorel.german.stub.backend.Activity
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.stub.backend.Subject
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.pickerview.view.TimePickerView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Job 9, check-in themes: the owner of a check-in adds the day's theme (title and text) from its theme list's editor;
 * on a day that has its theme already the editor says so and does not publish; the theme list's edit item opens the
 * day's theme and saves it changed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorPThemeActivityTest {

    companion object {
        /**
         * server is created with the class, but it is started only when base is first read, in
         * point.
         */
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    /**
     * The API is pointed at the server before each test.
     */
    @Before
    fun point() = pointApiAt(base)

    /**
     * The theme editor for today, as the theme list's add button opens it for the check-in of [owner]'s logged-in space
     * (or, when the day has its theme already and [edit] is set, as the theme list's edit item opens that theme).
     */
    private fun themeEditor(owner: String, themedToday: Boolean = false, edit: Boolean = false): Pair<String, EditorPThemeActivity> {
        val ada = server.seedUser(owner, "secret", "Ada")
        val space = server.seedSpace(ada.id, "German A1")
        // The activity is built and stored under the db lock; its settings title is "Daily words".
        val activity = synchronized(server.db) { Activity(server.db.newId(), space, ada.id).also { it.settings.addProperty("title", "Daily words"); server.db.activities[it.id] = it } }
        // Dated with the same formatYmdDash string the tests compare against, so the theme falls
        // on today.
        val theme = if (themedToday) synchronized(server.db) { Subject(server.db.newId(), activity.id, "Zahlen", "<p>eins, zwei</p>", System.currentTimeMillis().formatYmdDash()).also { server.db.subjects[it.id] = it } } else null
        loginEarlier(base, owner, "secret")
        SingleCoterieCache.fetchCoterie(space) {}
        // requestCreatePunchTheme below takes the cached space, so this waits until the cached
        // coterie has one.
        assertTrue(settleUntil { SingleCoterieCache.getCoterie(space)?.space != null })

        // A bare host is enough: its shadow records the intent that requestCreatePunchTheme
        // starts.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The edit model carries the existing theme's id, title and date; the add model passes
        // only the activity id and today's date.
        val model = if (edit) TypeEditorExtModel(activityId = activity.id, subjectId = theme!!.id, subjectTitle = theme.title, subjectDate = theme.date, expiryDate = "")
            else TypeEditorExtModel(activity.id, null, null, null, null, System.currentTimeMillis().formatYmdDash(), "")
        EditorPThemeActivity.requestCreatePunchTheme(host, null, model, SingleCoterieCache.getCoterie(space)?.space)
        val editor = Robolectric.buildActivity(EditorPThemeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        settle(500)
        // The activity id is returned so that tests can pick out this check-in's themes from the
        // shared db.
        return activity.id to editor
    }

    /** Types the theme's title (and [text] into its first text block); taps publish when it is on. */
    private fun EditorPThemeActivity.write(title: String, text: String? = null) {
        findViewById<EditText>(R.id.editorTitle).setText(title)
        // A null text leaves the first text block as loaded, as the edit test needs.
        text?.let { findViewById<EditText>(R.id.edit_text).setText(it) }
        settle(300)
        // A disabled publish is not tapped, so a refused day sends nothing.
        findViewById<TextView>(R.id.publish).takeIf { it.isEnabled }?.performClick()
    }

    @Test
    fun ownerAddsTodaysTheme() {
        val (activityId, editor) = themeEditor("13800000031")
        editor.write("Farben", "rot, blau, gelb")
        screenshot(editor, "punch-theme-editor")

        assertTrue("the editor closes once the theme is saved", settleUntil { editor.isFinishing })
        val theme = synchronized(server.db) { server.db.subjects.values.single { it.activityId == activityId } }
        assertEquals("Farben", theme.title)
        assertEquals(System.currentTimeMillis().formatYmdDash(), theme.date)
        // contains is used rather than equals, because the saved text need not equal the typed
        // words exactly.
        assertTrue(theme.text, theme.text.contains("rot, blau, gelb"))
    }

    @Test
    fun dayWithAThemeTakesNoSecond() {
        val (activityId, editor) = themeEditor("13800000032", themedToday = true)
        editor.write("Farben", "rot, blau, gelb")

        assertEquals(editor.getString(R.string.editor_punch_theme_tips_02), editor.findViewById<TextView>(R.id.tvTitleExtTips).text.toString())
        // Publishing stays disabled for a day that already has its theme.
        assertFalse("publishing stays off", editor.findViewById<TextView>(R.id.publish).isEnabled)
        // The seeded theme is still the only one, so nothing was added.
        assertEquals(listOf("Zahlen"), synchronized(server.db) { server.db.subjects.values.filter { it.activityId == activityId }.map { it.title } })
    }

    /** A day picked in the date picker that has its theme already is refused as well. */
    @Test
    fun pickedDayWithAThemeTakesNoSecond() {
        val (activityId, editor) = themeEditor("13800000034")
        // Tomorrow is now plus 86,400,000 ms, one day.
        val tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000
        synchronized(server.db) { Subject(server.db.newId(), activityId, "Zahlen", "<p>eins, zwei</p>", tomorrow.formatYmdDash()).also { server.db.subjects[it.id] = it } }
        // timePicker is private, so it is read through reflection.
        val picker = EditorPThemeActivity::class.java.getDeclaredField("timePicker").apply { isAccessible = true }.get(editor) as TimePickerView
        picker.setDate(Calendar.getInstance().apply { timeInMillis = tomorrow })
        // returnData hands the set date back to the editor as if the user had confirmed the
        // picker.
        picker.returnData()
        settle(300)
        editor.write("Farben", "rot, blau, gelb")

        assertEquals(editor.getString(R.string.editor_punch_theme_tips_02), editor.findViewById<TextView>(R.id.tvTitleExtTips).text.toString())
        assertEquals(listOf("Zahlen"), synchronized(server.db) { server.db.subjects.values.filter { it.activityId == activityId }.map { it.title } })
    }

    /** The picture button opens the photo menu and the file button the file picker (they ran italic and leaving). */
    @Test
    fun mediaButtonsOpenTheirPickers() {
        val (_, editor) = themeEditor("13800000035")
        editor.findViewById<View>(R.id.image_container).performClick()
        // The photo menu is a fragment shown under the "photoDialog" tag.
        assertTrue("the photo menu opens", settleUntil { editor.supportFragmentManager.findFragmentByTag("photoDialog") != null })
        editor.findViewById<View>(R.id.file_container).performClick()
        val picking = shadowOf(editor).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picking.intent.action)
        // The picker is started for a result with REQUEST_FILE, so the editor receives the picked
        // file.
        assertEquals(RequestCodes.REQUEST_FILE, picking.requestCode)
        assertFalse("the editor stays open", editor.isFinishing)
    }

    @Test
    fun ownerEditsTheDaysTheme() {
        val (activityId, editor) = themeEditor("13800000033", themedToday = true, edit = true)
        // The title comes from the model at once; the text is loaded later, hence the wait below.
        assertEquals("Zahlen", editor.findViewById<EditText>(R.id.editorTitle).text.toString())
        // desc is compared as plain text, without the seeded "<p>" markup.
        assertTrue("the theme's text is loaded", settleUntil { editor.findViewById<KoalaRichEditorView>(R.id.editor).desc == "eins, zwei" })
        editor.write("Zahlen bis zehn")

        assertTrue("the editor closes once the theme is saved", settleUntil { editor.isFinishing })
        // single shows the edit replaced the theme rather than adding a second one.
        val theme = synchronized(server.db) { server.db.subjects.values.single { it.activityId == activityId } }
        assertEquals("Zahlen bis zehn", theme.title)
        assertTrue(theme.text, theme.text.contains("eins, zwei"))
    }
}
