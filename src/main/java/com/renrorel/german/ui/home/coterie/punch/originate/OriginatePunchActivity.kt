/*
 * Holds the option values of a punch being set up as plain fields that the EventBus handlers
 * overwrite one at a time. Each event type fills only its own fields, and the last event of a type
 * wins. It receives events only between onCreate and onDestroy, where it registers and
 * unregisters, and any EmptyEvent posted on the bus closes it.
 */
package com.renrorel.german.ui.home.coterie.punch.originate

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.ui.home.coterie.area.PartitionEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowFlagEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTextEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTypeEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDeadlineEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDescriptionEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTimeRangeEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTitleEvent
import com.renrorel.german.ui.im.event.EmptyEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Collects the choices of a new punch from the option screens (the events of the subscriber index). No screen of
 * the app starts it; PunchSettingActivity sets a punch up.
 */
class OriginatePunchActivity : AppCompatActivity() {

    /**
     * Stays null, and the strings stay empty, until their events arrive; nothing here checks that
     * every option has been set.
     */
    var partition: PartitionEvent? = null
    var title = ""
    var description = ""
    var expiryEnd = ""
    var dayStart = ""
    var dayEnd = ""
    var allowFill = ""
    var fillType = ""
    var allowMulti = ""
    var showInHome = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the whole lifetime rather than only while visible, so option events
        // posted while another screen is in front still arrive here.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, so no handler runs on the activity once it is torn
        // down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun partitionEvent(event: PartitionEvent) { partition = event }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun titleTextEvent(event: PunchTitleEvent) { title = event.title }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchDescEvent(event: PunchDescriptionEvent) { description = event.desc }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchDeadlineEvent(event: PunchDeadlineEvent) { expiryEnd = event.deadline }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchTimeParaEvent(event: PunchTimeRangeEvent) {
        dayStart = event.start
        dayEnd = event.end
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun fillTypeEvent(event: PunchAllowTypeEvent) {
        allowFill = event.allow
        fillType = event.type
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun allowMultiEvent(event: PunchAllowTextEvent) { allowMulti = event.allow }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun allowShowInHomeEvent(event: PunchAllowFlagEvent) { showInHome = event.allow }

    /**
     * EmptyEvent carries no punch data, so any EmptyEvent posted on the default bus closes this
     * screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishChat(event: EmptyEvent) = finish()
}
