/*
 * Hosts CourseFragment for a single space that is passed by identifier only. onCreate looks the
 * space up in the coterie cache and places it in CoterieViewModel before it adds the fragment. The
 * cache must already hold that space, because on a miss the screen closes at once without showing
 * anything.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.CoterieViewModel
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.course.CourseFragment
import com.renrorel.german.utils.KeyConstants

/**
 * The courses of one space: the home screen's CourseFragment in its own host. CourseFragment takes
 * its space from the activity's CoterieViewModel, so the host puts the cached space there.
 */
class CoterieCoursesActivity : AppBaseActivity() {

    companion object {
        /** [fromSetting] has no reader: the list is the same wherever it is opened from. */
        fun start(context: Context, fromSetting: Boolean, space: Coterie) {
            context.startActivity(Intent(context, CoterieCoursesActivity::class.java).putExtra(KeyConstants.IDENTIFIER, space.identifier))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_with_fragment)
        // A missing extra becomes an empty identifier, which goes to the cache lookup like any
        // other; a miss closes the screen.
        val identifier = intent.getStringExtra(KeyConstants.IDENTIFIER) ?: ""
        val space = SingleCoterieCache.instance.getCoterie(identifier)?.space
        if (space == null) {
            finish()
            return
        }
        ViewModelProvider(this).get(CoterieViewModel::class.java).coteries.value = space
        // On recreation the fragment manager restores CourseFragment by itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.flFragment, CourseFragment()).commit()
        }
    }
}
