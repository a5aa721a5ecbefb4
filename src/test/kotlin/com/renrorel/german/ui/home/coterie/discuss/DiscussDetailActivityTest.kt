package com.renrorel.german.ui.home.coterie.discuss

import android.content.Intent
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.utils.KeyConstants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The discussion screen, opened for a space as the app's screens open one (its identifier in the intent), shows that space's topics. */
@RunWith(RobolectricTestRunner::class)
class DiscussDetailActivityTest {

    @Test
    fun itsFeedIsTheSpaceItWasOpenedFor() {
        val intent = Intent(MyApp.instance, DiscussDetailActivity::class.java).putExtra(KeyConstants.identifier, "space-7")
        val screen = Robolectric.buildActivity(DiscussDetailActivity::class.java, intent).setup().get()
        val feed = screen.supportFragmentManager.findFragmentById(R.id.topicFeedFragment)!!
        assertEquals("space-7", (feed.requireArguments().getSerializable(KeyConstants.feedPageParamKey) as FeedPageParam).identifier)
    }
}
