/*
 * Shows a space's notices in a single TopicsFragment of the NOTICES_TOPIC page type. launch() puts
 * the space identifier and an optional partition id in the intent. onCreate sets up the back
 * toolbar and title, then adds the fragment with those values in a FeedPageParam. The fragment is
 * added only on first creation, because the fragment manager restores it after that, and finish()
 * plays the slide-out that mirrors launch's slide-in.
 */
package com.renrorel.german.ui.home.coterie.notices

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicPageType
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.german.utils.KeyConstants

/**
 * 公告列表: every pinned (notice) post of a space, or of one of its areas when a partition id is
 * given; the space feed shows only the first three.
 */
class NoticesListActivity : AppBaseActivity() {

    /**
     * A missing extra becomes the empty string, which is passed to the fragment as it is.
     */
    private val identifier: String by lazy { intent?.getStringExtra(KeyConstants.identifierKey) ?: "" }

    private val partitionId: String? by lazy { intent?.getStringExtra(PARTITION_ID) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notices_list)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = svgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        findViewById<AppCompatTextView>(R.id.midTitle).text = string(R.string.notices_list_title)

        // The notices page of the topic list loads the notices, pages them and refreshes them.
        if (savedInstanceState == null) {
            // commit runs later on the main thread, so the fragment is not yet attached when
            // onCreate returns. Its sort key is always empty here.
            supportFragmentManager
                .beginTransaction()
                .add(R.id.noticesFragment,
                    TopicsFragment.newInstance(
                        TopicPageType.NOTICES_TOPIC,
                        FeedPageParam(identifier, partitionId = partitionId, sortKey = "")))
                .commit()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        private const val PARTITION_ID = "partition_id"

        /** [partitionId] is the area whose notices are listed; null lists the whole space's. */
        fun launch(activity: Activity, identifier: String, partitionId: String? = null) {
            val intent = Intent(activity, NoticesListActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey, identifier)
            // A null partitionId is still put as an extra and reads back as null, which the
            // fragment receives as no partition.
            intent.putExtra(PARTITION_ID, partitionId)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
