/*
 * Shows the discussion topic feed for one coterie. onCreate reads the "identifier" extra, and
 * assigning it loads the cached coterie detail through the observable delegate. It then places a
 * TopicsFragment for that identifier, starting with an empty cursor. finish adds a custom exit
 * animation.
 */
package com.renrorel.german.ui.home.coterie.discuss

import android.os.Bundle
import com.renrorel.german.SingleCoterieCache as CoterieStore
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicPageType
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment
import kotlin.properties.Delegates

class DiscussDetailActivity : AppBaseActivity() {

    /**
     * Stays null until onCreate first assigns identifier, because the delegate's initial value
     * does not fire the observer.
     */
    private var detail: CoterieDetailResponse? = null
        set(value) {
            field = value
        }

    // Reloads the coterie detail whenever the identifier changes
    private var identifier: String by Delegates.observable<String>("") { _, _, newValue ->
        detail = CoterieStore.getCoterie(newValue)
    }

    override fun isStatusBarColored(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discuss_detail)
        // This assignment fires the observer even when the extra is missing, so the detail lookup
        // runs before the fragment is built.
        identifier = intent?.getStringExtra("identifier") ?: ""

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing fragment.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .replace(R.id.topicFeedFragment,
                    TopicsFragment.newInstance(
                            TopicPageType.DISCUSS_TOPIC,
                            FeedPageParam(identifier, cursor = "")))
            .commit()
    }

    override fun finish() {
        // Called right after super.finish so these animations replace the default transition for
        // this closing.
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

}
