/*
 * Shows three rows labelled with the all, some and no send-to-topic strings, marks one with a
 * check icon and reports each tap. onCreate builds the views, reads a stored setting value, marks
 * the row whose label equals the "desc" extra, fills in the labels and wires the row clicks. Each
 * click updates the check icons and selectedTopic, then requestApi either saves the choice through
 * PunchViewModel before posting a PunchAutoEvent on the default EventBus, or posts it straight
 * away. Callers open the screen through the companion's start, which passes the identifier and the
 * description.
 */
package com.renrorel.german.ui.home.coterie.punch.originate

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAutoEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.getString
import org.greenrobot.eventbus.EventBus

class PunchAutoTopicActivity : AppBaseActivity() {

    /**
     * Taken from the launching intent. A missing extra gives an empty string, which is still
     * passed to the cache lookup and to setAutoTopic.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.ExtraKeys.identifierKey) ?: ""
    }

    private val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    /**
     * Code carried by the event: "1" for the first row, "2" for the second, "0" for the third. It
     * starts at "1", matching the first row.
     */
    private var selectedTopic = "1"

    /**
     * Empty when nothing is stored under PunchSettingActivity.SP_AUTO_TOPIC, in which case
     * requestApi skips the server call.
     */
    private var settingValue = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitivity_punch_auto_topic)
        // setupViews must run before the description check below. When a theme color exists, it
        // forces the first row's check visible, and running it later would overwrite the row
        // chosen from the description.
        setupViews()
        settingValue = this.getString(PunchSettingActivity.SP_AUTO_TOPIC, "")
        intent?.let {
            // Compared against the same three strings that clearFloatAudio writes into the row
            // labels. A description matching none of them leaves the check icons as setupViews or
            // the layout left them.
            intent.getStringExtra("desc")?.also {
                if (it == string(this, R.string.all_send_to_topic)) {
                    findViewById<AppCompatImageView>(ViewIds.firstSelect).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(ViewIds.secondSelect).visibility = View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.thirdSelect).visibility = View.INVISIBLE
                    selectedTopic = it
                } else if (it == string(this, R.string.some_send_to_topic)) {
                    findViewById<AppCompatImageView>(ViewIds.firstSelect).visibility = View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.secondSelect).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(ViewIds.thirdSelect).visibility = View.INVISIBLE
                    selectedTopic = it
                } else if (it == string(this, R.string.no_send_to_topic)) {
                    findViewById<AppCompatImageView>(ViewIds.firstSelect).visibility = View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.secondSelect).visibility = View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.thirdSelect).visibility = View.VISIBLE
                    selectedTopic = it
                }
            }
        }
        // The row labels are filled in after the description check. The check compares against
        // string directly, so this order does not change which row is marked.
        clearFloatAudio()
        // Each row handler shows only its own check icon, sets its code and calls requestApi.
        // Every tap therefore reports the choice, even a tap on the row that is already checked.
        findViewById<LinearLayout>(ViewIds.first).setOnClickListener {
            findViewById<AppCompatImageView>(ViewIds.firstSelect).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.secondSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.thirdSelect).visibility = View.INVISIBLE
            selectedTopic = "1"
            requestApi()
        }
        findViewById<LinearLayout>(ViewIds.second).setOnClickListener {
            findViewById<AppCompatImageView>(ViewIds.firstSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.secondSelect).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.thirdSelect).visibility = View.INVISIBLE
            selectedTopic = "2"
            requestApi()
        }
        findViewById<LinearLayout>(ViewIds.third).setOnClickListener {
            findViewById<AppCompatImageView>(ViewIds.firstSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.secondSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.thirdSelect).visibility = View.VISIBLE
            selectedTopic = "0"
            requestApi()
        }
    }

    // Saves the choice on the server when a setting exists, then posts the selected topic as an event
    private fun requestApi(){
        if (settingValue.isNotEmpty()) {
            // The event is posted from inside the callback handed to setAutoTopic, so it is posted
            // only when, and if, the view model invokes that callback.
            punchViewModel.setAutoTopic(identifier, settingValue, selectedTopic) {
                EventBus.getDefault().post(PunchAutoEvent(selectedTopic))
            }
        } else {
            EventBus.getDefault().post(PunchAutoEvent(selectedTopic))
        }
    }

    /**
     * Fills the three row labels with the same strings the description is matched against.
     */
    private fun clearFloatAudio() {
        val firstTV = findViewById<AppCompatTextView>(ViewIds.firstText)
        firstTV.text = (string(this, R.string.all_send_to_topic))

        val secondTV = findViewById<AppCompatTextView>(ViewIds.secondText)
        secondTV.text = (string(this, R.string.some_send_to_topic))

        val thirdTV = findViewById<AppCompatTextView>(ViewIds.thirdText)
        thirdTV.text = (string(this, R.string.no_send_to_topic))
    }

    private fun setupViews() {

        val checkDrawable = getSvgDrawable(this, R.drawable.svg_right_icon)

        findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text =
            string(this, R.string.punch_note_send_to_topic)

        findViewById<Toolbar>(ViewIds.toolbar).also {
            it.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
            it.setNavigationOnClickListener { finish() }
        }

        // Without a cached detail, space or theme color, the method returns here. The check icons
        // then keep the layout's image and visibility.
        val config = SingleCoterieCache.cache.getDetail(identifier)
        val spaceInfo = config?.space ?: return
        val themeColor = spaceInfo.theme_color ?: return
        // A single drawable instance is tinted and shared by all three check views.
        checkDrawable.setColorFilter(themeColor.color(), PorterDuff.Mode.SRC_IN)
        findViewById<AppCompatImageView>(ViewIds.firstSelect).setImageDrawable(checkDrawable)
        findViewById<AppCompatImageView>(ViewIds.secondSelect).setImageDrawable(checkDrawable)
        findViewById<AppCompatImageView>(ViewIds.thirdSelect).setImageDrawable(checkDrawable)
        findViewById<AppCompatImageView>(ViewIds.firstSelect).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.secondSelect).visibility = View.INVISIBLE
        findViewById<AppCompatImageView>(ViewIds.thirdSelect).visibility = View.INVISIBLE
    }

    /**
     * Routes the back key through finish so the exit animation below is applied.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right)
    }

    companion object {
        /**
         * Returns the companion itself, so launcher.start(...) and start(...) are the same call.
         */
        val launcher: Companion get() = this
        /**
         * The enter animation set here pairs with the exit animation applied in finish.
         */
        fun start(activity: Activity, identifier: String,desc: String){

            val intent = Intent(activity, PunchAutoTopicActivity::class.java).apply {
                putExtra(KeyConstants.ExtraKeys.identifierKey, identifier)
                putExtra("desc", desc)
            }

            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)

        }
    }
}
