/*
 * Shows the people who liked a topic. The start method launches the screen with a serialized Topic
 * and a coterie identifier, and onCreate reads both back. Assigning identifier runs a
 * delegated-property hook that fetches the coterie from the shared single-coterie cache. That
 * assignment therefore has to come before onPageStarted, which sets up the toolbar and title and
 * adds the list fragment only once the coterie is known. Opening and closing play mirrored slide
 * animations.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.detail.LikePeopleFragment
import com.renrorel.german.utils.KeyConstants
import kotlinx.android.synthetic.main.activity_like_people.*
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class LikePeopleActivity : AppBaseActivity() {
    private lateinit var topic: Topic
    private var identifier: String by IdentifierProperty("", this)
    /**
     * Stays null when the cache has no entry for the identifier, and then no list fragment is
     * added.
     */
    private var coterie: Coterie? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_like_people)
        topic = intent.getSerializableExtra("topic") as Topic
        identifier = intent.getStringExtra(KeyConstants.IDENTIFIER)

        onPageStarted()
    }


    private fun onPageStarted() {
        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        midTitle.text = string(R.string.like_people_count).format(topic.likes_count)

        // The findFragmentById check keeps a recreated activity, whose fragment manager already
        // restored the fragment, from adding a second copy to the container.
        if (coterie?.identifier != null && supportFragmentManager.findFragmentById(R.id.nav_host_fragment) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.nav_host_fragment, LikePeopleFragment.newInstance(identifier, topic.id)).commit()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    // Looks up the cached coterie whenever the identifier is assigned.
    private class IdentifierProperty(initialValue: String, private val activity: LikePeopleActivity)
        : ObservableProperty<String>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
            activity.coterie = SingleCoterieCache.instance.getCoterie(newValue)?.space
        }
    }

    companion object {
        /**
         * The extra keys set here must match the ones onCreate reads back.
         */
        fun start(activity: Activity, topic: Topic, identifier: String) {
            val intent = Intent(activity, LikePeopleActivity::class.java)
            intent.putExtra("topic", topic)
            intent.putExtra(KeyConstants.IDENTIFIER, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)
        }
    }
}
