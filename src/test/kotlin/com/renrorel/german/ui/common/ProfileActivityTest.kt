/*
 * Drives the member list, the profile and their dialogs under Robolectric against a local backend,
 * checking what the server recorded by reading its in-memory db under its lock. The helpers chain
 * the flow: space seeds users, memberList logs in and caches the space, profileOf taps a row and
 * builds the profile from the started intent, menu and pick open the card's more dialog, and
 * confirm taps a prompt's sure button. Asynchronous work is awaited with settleUntil polling or
 * fixed settle pauses.
 */
package com.renrorel.german.ui.common

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.TitleColor
import com.renrorel.german.model.Topic
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSpace
import com.renrorel.german.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.dialog.MoreTopicDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Job "people": the owner opens members' profiles from the member list and acts on them from the card's menu (ban and
 * unban, co-admin and back, removal); a member's menu holds only what their role allows; a member reports topics
 * from the cards of a profile.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// tall enough for the whole member list and a profile's three topic cards
@Config(qualifiers = "w360dp-h1200dp")
class ProfileActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /** Ada's space with members Bob and Cy. */
    private fun space(): String {
        // Ada creates the space, Bob and Cy are added as its members, and the space's id is
        // returned.
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, server.seedUser("13800000002", "secret", "Bob").id)
        server.seedMember(id, server.seedUser("13800000003", "secret", "Cy").id)
        return id
    }

    /**
     * Reads under the db's lock because the server may write the same structures concurrently.
     * getValue throws for an unknown space id, and first throws for an unknown nickname.
     */
    private fun member(id: String, name: String) = synchronized(server.db) {
        server.db.spaces.getValue(id).members.values.first { m -> server.db.users.getValue(m.userId).nickname == name }
    }

    /** [phone]'s member list of space [id] (the space cached, as entering it leaves it). */
    private fun memberList(phone: String, id: String): CoterieUserListActivity {
        loginEarlier(base, phone, "secret")
        var cached = false
        // The fetch must finish before the list is built, just as a space entered in the app would
        // already be cached.
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        assertTrue(settleUntil { cached })
        val intent = Intent(MyApp.instance, CoterieUserListActivity::class.java).putExtra("identifier", id)
        return Robolectric.buildActivity(CoterieUserListActivity::class.java, intent).setup().get()
    }

    /**
     * Only rows attached to the RecyclerView are searched, matched by the UserInfo in their tag,
     * so a row scrolled out of view reads as null; this is why the screen height matters.
     */
    private fun row(list: CoterieUserListActivity, name: String): View? = list.findViewById<RecyclerView>(R.id.recyclerView)
        .let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { (it.tag as? UserInfo)?.nickname == name } }

    /** Taps [name] in the member list and opens the profile it starts, once its card shows the member. */
    private fun profileOf(list: CoterieUserListActivity, name: String): ProfileActivity {
        assertTrue("the list shows $name", settleUntil { row(list, name) != null })
        row(list, name)!!.performClick()
        val intent = shadowOf(list).nextStartedActivity
        // The click must start ProfileActivity, and the profile is then built from that intent.
        assertEquals(ProfileActivity::class.java.name, intent.component!!.className)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        // Waits for the card to show the name, because the profile fills in its member
        // asynchronously.
        assertTrue("the card shows $name", settleUntil { profile.findViewById<TextView>(R.id.memberName)?.text?.contains(name) == true })
        return profile
    }

    /** Taps the card's more button: the menu's entries. */
    private fun menu(profile: ProfileActivity): List<View> {
        profile.findViewById<View>(R.id.memberMore).performClick()
        // A fixed 300 ms pause lets the dialog fragment attach. Only rows tagged with a TitleColor
        // count as entries.
        settle(300)
        val dialog = profile.supportFragmentManager.findFragmentByTag("moreDialog") as DialogFragment
        val rows = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until rows.childCount).map { rows.getChildAt(it) }.filter { it.tag is TitleColor }
    }

    /**
     * Reads the entry titles and then dismisses the dialog, so the next menu() call opens a fresh
     * one.
     */
    private fun titles(profile: ProfileActivity): List<String> = menu(profile).map { (it.tag as TitleColor).title }.also {
        (profile.supportFragmentManager.findFragmentByTag("moreDialog") as DialogFragment).dismiss()
        settle(100)
    }

    /**
     * Fails the test with NoSuchElementException if the entry is not in the menu.
     */
    private fun pick(profile: ProfileActivity, entry: Int) =
        menu(profile).first { (it.tag as TitleColor).title == profile.getString(entry) }.performClick()

    private fun confirm(screen: FragmentActivity) {
        // The prompt is looked up by its tag on every poll, because the fragment may appear only
        // after some settling.
        val ask = { screen.supportFragmentManager.findFragmentByTag("AskDialog") as? DialogFragment }
        assertTrue("a prompt asks to confirm", settleUntil { ask()?.dialog?.isShowing == true })
        ask()!!.dialog!!.findViewById<View>(R.id.sure).performClick()
    }

    @Test
    fun ownerBansAMemberUntilTheChosenEndAndUnbansThem() {
        val id = space()
        val profile = profileOf(memberList("13800000001", id), "Bob")
        screenshot(profile, "profile-bob")
        pick(profile, R.string.ban_user)
        val ban = Robolectric.buildActivity(BanUserActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        // Picks the three option and midDesc, then confirms; the server should then record a ban
        // end about three days ahead.
        ban.findViewById<View>(R.id.three).performClick()
        ban.findViewById<View>(R.id.midDesc).performClick()
        confirm(ban)
        assertTrue("the server bans Bob", settleUntil { member(id, "Bob").bannedUntil != null })
        // bannedUntil is in seconds, so an end 259,000 s away gives about 2.998 days, inside the
        // (2.9, 3.0] window.
        val days = (member(id, "Bob").bannedUntil!! - System.currentTimeMillis() / 1000.0) / 86400
        assertTrue("banned for three days, got $days", days > 2.9 && days <= 3.0)

        // The menu is reopened on each poll until its entries reflect the new ban state.
        assertTrue("the card offers to unban", settleUntil { titles(profile).contains(profile.getString(R.string.unban_user)) })
        pick(profile, R.string.unban_user)
        confirm(profile)
        assertTrue("the server lifts the ban", settleUntil { member(id, "Bob").bannedUntil == null })
        assertTrue("the card offers to ban again", settleUntil { titles(profile).contains(profile.getString(R.string.ban_user)) })
    }

    @Test
    fun ownerMakesAMemberCoAdminAndBack() {
        val id = space()
        val list = memberList("13800000001", id)
        val profile = profileOf(list, "Cy")
        // Making someone co-admin needs no prompt, but taking it back is confirmed below.
        pick(profile, R.string.set_to_co_admin)
        assertTrue("the server makes Cy co-admin", settleUntil { member(id, "Cy").role == "co_admin" })
        assertTrue("the card offers to take it back", settleUntil { titles(profile).contains(profile.getString(R.string.cancel_co_admin)) })
        pick(profile, R.string.cancel_co_admin)
        confirm(profile)
        assertTrue("the server makes Cy a member again", settleUntil { member(id, "Cy").role == "member" })
        assertTrue("the card offers co-admin again", settleUntil { titles(profile).contains(profile.getString(R.string.set_to_co_admin)) })
    }

    @Test
    fun ownerRemovesAMemberWithTheirPosts() {
        val id = space()
        val post = server.seedTopic(id, member(id, "Bob").userId, "Hallo", "Ich bin Bob")
        val list = memberList("13800000001", id)
        val profile = profileOf(list, "Bob")
        pick(profile, R.string.kick_space)
        val prompt = { profile.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment }
        assertTrue("the removal prompt shows", settleUntil { prompt()?.dialog?.isShowing == true })
        // The removal prompt is tagged "dialog", and its sure button must read kick_1 before it is
        // tapped.
        prompt()!!.dialog!!.findViewById<TextView>(R.id.sure).apply { assertEquals(profile.getString(R.string.kick_1), text) }.performClick()

        // Removal marks the member inactive instead of deleting the entry, and the seeded post
        // must be marked deleted as well.
        assertTrue("the server removes Bob", settleUntil { synchronized(server.db) { !member(id, "Bob").active } })
        assertTrue("and his posts", synchronized(server.db) { server.db.topics.getValue(post).deleted })
        assertTrue("the profile closes", profile.isFinishing)
        // The list must drop Bob while still showing Cy, so an empty list cannot pass.
        assertTrue("the member list drops Bob", settleUntil { row(list, "Bob") == null && row(list, "Cy") != null })
    }

    /** The owner opens Bob's profile in a space of theirs and picks "give VIP": the gift dialog's view. */
    private fun giftDialog(id: String): Pair<ProfileActivity, View> {
        val profile = profileOf(memberList("13800000001", id), "Bob")
        pick(profile, R.string.give_vip)
        val give = { profile.supportFragmentManager.findFragmentByTag("GiveVipDialog") as? DialogFragment }
        // Waits for the dialog's view, because the day field and confirm button are read from it.
        assertTrue("the gift dialog shows", settleUntil { give()?.view != null })
        return profile to give()!!.requireView()
    }

    @Test
    fun ownerGivesAMemberAMembership() {
        val id = space()
        val (profile, give) = giftDialog(id)
        give.findViewById<EditText>(R.id.etNum).setText("30")
        give.findViewById<View>(R.id.tvConfirmGive).performClick()
        confirm(profile)
        // vipUntil is in seconds, and the check allows less than a tenth of a day below 30.
        val days = { (member(id, "Bob").vipUntil - System.currentTimeMillis() / 1000) / 86400.0 }
        assertTrue("the server gives Bob 30 days", settleUntil { days() > 29.9 })
    }

    @Test
    fun aDayCountBeyondNumberRangeKeepsTheGiftDisabled() {
        val (_, give) = giftDialog(space())
        // 99999999999 exceeds Int's maximum of 2147483647, and confirm must stay disabled for it.
        give.findViewById<EditText>(R.id.etNum).setText("99999999999")
        settle(100)
        assertFalse("confirm stays disabled for a count beyond range", give.findViewById<View>(R.id.tvConfirmGive).isEnabled)
    }

    @Test
    fun aMemberSeesOnlyWhatTheirRoleAllows() {
        val space = PunchSpace(server, base)
        val profile = profileOf(memberList("13800000002", space.id), "Cy")
        // Waits until the cached space shows its check-in activity before reading the menu.
        assertTrue(settleUntil { SingleCoterieCache.getCoterie(space.id)?.check_in_activity == true })
        // This member's menu must hold exactly these two entries, in this order.
        assertEquals(listOf(R.string.look_other_calendar_punch, R.string.cancel).map { profile.getString(it) }, titles(profile))

        pick(profile, R.string.look_other_calendar_punch)
        assertTrue(settleUntil { shadowOf(profile).peekNextStartedActivity() != null })
        val calendar = shadowOf(profile).nextStartedActivity
        assertEquals(PunchCalendarActivity::class.java.name, calendar.component!!.className)
        // The calendar must receive the viewed member's UserInfo as an extra.
        assertEquals("Cy", (calendar.getSerializableExtra("userInfo") as UserInfo).nickname)
    }

    /**
     * A depth-first search that returns the first matching view, the view itself included.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    @Test
    fun pullingAProfileAgainListsItsPostsAndNotesFromTheFirstPage() {
        val space = PunchSpace(server, base)
        val post = server.seedTopic(space.id, space.bob.id, "Hallo", "Ich bin Bob")
        val profile = profileOf(memberList("13800000003", space.id), "Bob")
        // The profile's pages are its topic and punch fragments, picked out of the activity's
        // fragments.
        val pages = { profile.supportFragmentManager.fragments.filter { it is ProfileTopicFragment || it is ProfilePunchFragment } }
        val card = { page: Class<*>, topic: String -> pages().firstOrNull { page.isInstance(it) }?.view
            ?.let { v -> find(v) { it.id == R.id.moreTopic && (it.tag as? Topic)?.id == topic } } }
        // Both the post's card and Bob's note card must be present, each matched by the Topic tag
        // of its moreTopic view.
        val listed = { card(ProfileTopicFragment::class.java, post) != null && card(ProfilePunchFragment::class.java, space.bobsNote) != null }
        assertTrue("the profile lists Bob's post and note", settleUntil(done = listed))

        val before = pages().map { it.view }
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a swipe would call it.
        val refresh = profile.findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Both pages must have new views, none of them one of the old views, which shows the pages
        // were rebuilt instead of reused.
        assertTrue("the refresh makes the pages again", settleUntil { pages().map { it.view }.let { now -> now.size == 2 && now.none { it == null || it in before } } })
        assertTrue("they list the first page again", settleUntil(done = listed))
        screenshot(profile, "profile-bob-refreshed")
    }

    @Test
    fun aMemberReportsTwoTopicsAndCancelsAThird() {
        val id = space()
        val ada = member(id, "Ada").userId
        val topics = listOf("Eins", "Zwei", "Drei").map { server.seedTopic(id, ada, it, "Text $it") }
        val profile = profileOf(memberList("13800000002", id), "Ada")
        // Finds a card's more button anywhere in the window by the Topic in its tag.
        val more = { topic: String -> find(profile.window.decorView) { it.id == R.id.moreTopic && (it.tag as? Topic)?.id == topic } }
        assertTrue("the profile lists Ada's topics", settleUntil { topics.all { more(it) != null } })

        fun report(topic: String, reason: Int) {
            more(topic)!!.performClick()
            // The card's menu is a popup window, found as the application's latest showing popup.
            val popup = { shadowOf(MyApp.instance).latestPopupWindow?.takeIf { it.isShowing }?.contentView }
            val entry = { popup()?.let { p -> find(p) { (it.tag as? MoreTopicDialog.MoreTopicItem)?.text == profile.getString(R.string.report) } } }
            assertTrue("the card's menu offers to report", settleUntil { entry() != null })
            entry()!!.performClick()
            val reasons = { profile.supportFragmentManager.findFragmentByTag("ListDialog") as? DialogFragment }
            val choice = { reasons()?.view?.let { v -> find(v) { (it.tag as? TitleColor)?.title == profile.getString(reason) } } }
            assertTrue("the reasons are listed", settleUntil { choice() != null })
            choice()!!.performClick()
            // A fixed pause lets the report go out before the next card is used.
            settle(500)
        }
        report(topics[0], R.string.report_2)
        report(topics[1], R.string.report_5)
        // Picking cancel in the reasons list must send nothing.
        report(topics[2], R.string.cancel)

        // Each report body holds the topic's id and the reason code.
        val held = { synchronized(server.db) { server.db.reports.map { it.getAsJsonObject("topic").get("id").asString to it.get("reason").asString } } }
        assertTrue("the server holds both reports", settleUntil { held().size == 2 })
        // After two reports arrive, a further pause lets any late third one show up; report_2 and
        // report_5 must arrive as "20" and "50", in that order.
        settle(500)
        assertEquals(listOf(topics[0] to "20", topics[1] to "50"), held())
        // Reporting must leave the profile open.
        assertFalse(profile.isFinishing)
    }
}
