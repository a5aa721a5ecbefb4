/*
 * Lets the user choose how people join a coterie from four options: free, permission, question and
 * nobody. The chosen option shows its select icon, and the other three icons are hidden.
 * onPageFinished draws the first mark from the cached coterie, and each row's click listener then
 * updates joinMode, the icons and the locally saved mode. clearFloatAudio applies a choice in one
 * of two ways. In the join-way flow it hands the mode back to the caller through setResult.
 * Otherwise it sends the mode to the server and, on success, rewrites the cached coterie and posts
 * a change event. The question option instead opens CoterieDescActivity and is marked only when an
 * OK result arrives under JoinWayActivity's request code.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.widget.loading.RefreshCoterieEvent as CoterieChangedEvent
import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.model.JoinMode
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.putString
import com.renrorel.german.SingleCoterieCache
import org.greenrobot.eventbus.EventBus

class CoterieJoinAuditActivity : AppBaseActivity() {

    /**
     * Scoped to this activity through ViewModelProvider(this) and built on first use, which
     * happens only in clearFloatAudio outside the join-way flow.
     */
    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    /**
     * Key for every cache lookup and for the server call; it falls back to an empty string when
     * the extra is absent.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.ExtraKeys.identifierKey()) ?: ""
    }

    /**
     * Holds the mode name last loaded or chosen. It starts as free, and onPageFinished replaces it
     * with the cached coterie's new_join_mode when that coterie and its space are cached.
     */
    private var joinMode: String = JoinMode.free.name
    /**
     * True when the screen was launched for a result from the join-way flow; choices then go back
     * to the caller instead of to the server.
     */
    private var fromJoinWay = false

    companion object {

        /**
         * With isFromJoinWay the screen starts for a result under JoinWayActivity's request code,
         * so the picked mode comes back to the caller; otherwise it starts without expecting a
         * result.
         */
        fun start(activity: Activity, identifier: String, isFromJoinWay: Boolean = false) {
            val intent = Intent(activity, CoterieJoinAuditActivity::class.java)
            intent.putExtra(KeyConstants.ExtraKeys.identifierKey(), identifier)
            if (isFromJoinWay) {
                intent.putExtra("isJoinWay", isFromJoinWay)
                activity.startActivityForResult(intent, JoinWayActivity.requestCode())
            } else {
                activity.startActivity(intent)
            }
            // Called right after the start call so that it applies to this transition; finish()
            // plays the mirrored animation.
            activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_join_audit)

        ViewIds.midTitle.apply {
            findViewById<EmojiAppCompatTextView>(this).text = string(R.string.setting_join_way)
        }

        // Read before onPageFinished, which uses it to choose between the saved mode and the
        // cached mode.
        fromJoinWay = intent.getBooleanExtra("isJoinWay", false)
        "CoterieJoinAuditActivity isFromJoinWay = $fromJoinWay".logErrorDefaultTag()

        // Also rerun from onActivityResult when the settings request returns OK.
        onPageFinished()


        // This row only records question mode and opens the description editor. Its icon is set
        // later in onActivityResult, and clearFloatAudio is not called here.
        ViewIds.checkWithQuestion.apply {
            findViewById<LinearLayout>(this).setOnClickListener {
                joinMode = JoinMode.question.name
                // Stored on this activity's own intent, which later becomes the data passed to
                // setResult.
                intent.putExtra("mode", joinMode)
                putString(this@CoterieJoinAuditActivity, AppConfig.CoterieUtils.joinModeKey(), joinMode)
                if (fromJoinWay) {
                    CoterieDescActivity.open(this@CoterieJoinAuditActivity, identifier, AppConfig.CoterieUtils.joinQuestionType(), true)
                } else {
                    CoterieDescActivity.open(this@CoterieJoinAuditActivity, identifier, AppConfig.CoterieUtils.joinQuestionType())
                }
            }
        }

        // Permission row: it sets joinMode, marks its own icon, applies the change through
        // clearFloatAudio and then saves the mode; the free and nobody rows below follow the same
        // steps.
        ViewIds.check.apply {
            findViewById<LinearLayout>(this).setOnClickListener {
                joinMode = JoinMode.permission.name
                findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.VISIBLE)
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.INVISIBLE)
                // Must run after joinMode is set, because it compares that value with the cached
                // mode before returning or sending it.
                clearFloatAudio()
                // Saved after clearFloatAudio returns, so the local setting is updated even when
                // clearFloatAudio returns early.
                putString(this@CoterieJoinAuditActivity, AppConfig.CoterieUtils.joinModeKey(), joinMode)
            }
        }
        ViewIds.nocheck.apply {
            findViewById<LinearLayout>(this).setOnClickListener {
                joinMode = JoinMode.free.name
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.VISIBLE)
                findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.INVISIBLE)
                clearFloatAudio()
                putString(this@CoterieJoinAuditActivity, AppConfig.CoterieUtils.joinModeKey(), joinMode)
            }
        }
        ViewIds.cantIn.apply {
            findViewById<LinearLayout>(this).setOnClickListener {
                joinMode = JoinMode.nobody.name
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.VISIBLE)
                clearFloatAudio()
                putString(this@CoterieJoinAuditActivity, AppConfig.CoterieUtils.joinModeKey(), joinMode)
            }
        }

    }

    /**
     * An OK result from the settings request redraws the page from the cache, and an OK result
     * under JoinWayActivity's request code marks question mode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.Codes.settingRequestCode()) {
                onPageFinished()
            }
            if (requestCode == JoinWayActivity.requestCode()) {
                data?.let {
                    // Copies the question into this activity's intent, so the result set below
                    // carries both the question and the mode stored by the question click.
                    intent.putExtra("question", it.getStringExtra("question"))
                    "question = ${it.getStringExtra("question")}".logErrorDefaultTag()
                    findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.INVISIBLE)
                    findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.INVISIBLE)
                    findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.INVISIBLE)
                    findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.VISIBLE)
                    // Reached only with non-null data; null data leaves the icons and the result
                    // unchanged.
                    setResult(Activity.RESULT_OK, intent)
                }
            }
        }
    }

    /**
     * Sets up the toolbar, tints the check icon and marks the current mode. Only the toolbar setup
     * runs when the coterie or its space is missing from SingleCoterieCache.
     */
    private fun onPageFinished() {
        // One drawable instance is tinted and shared as the background of all four select icons.
        val drawable = this.getSvgDrawable(R.drawable.svg_check)
        findViewById<Toolbar>(ViewIds.toolbar).navigationIcon = this.getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            finish()
        }
        SingleCoterieCache.getCoterie(identifier)?.apply {
            this.space?.apply {
                // Without a theme color, the select icons keep whatever background the layout
                // gives them.
                this.theme_color?.apply {
                    drawable.setColorFilter(this.color(), PorterDuff.Mode.SRC_IN)
                    findViewById<AppCompatImageView>(ViewIds.nocheckSelect).background = drawable
                    findViewById<AppCompatImageView>(ViewIds.checkSelect).background = drawable
                    findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).background = drawable
                    findViewById<AppCompatImageView>(ViewIds.cantInSelect).background = drawable
                }
                joinMode = this.new_join_mode
                // Reads the mode that the click listeners saved under the same key, with free as
                // the default when nothing was saved.
                val joinModeTemp = this@CoterieJoinAuditActivity.getString(AppConfig.CoterieUtils.joinModeKey(), "free")
                // In the join-way flow the locally saved mode is shown instead of the coterie's current one
                val joinModeTemp4Judge = if (fromJoinWay) {
                    joinModeTemp
                } else {
                    joinMode
                }
                // A mode name that matches none of the four branches falls to else, which marks
                // free just like the free branch; for example, a mode of "foo" shows the no-check
                // icon.
                when (joinModeTemp4Judge) {
                    JoinMode.free.name -> {
                        findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.VISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.INVISIBLE)
                    }
                    JoinMode.permission.name -> {
                        findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.VISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.INVISIBLE)
                    }
                    JoinMode.question.name -> {
                        findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.VISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.INVISIBLE)
                    }
                    JoinMode.nobody.name -> {
                        findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.VISIBLE)
                    }
                    else -> {
                        findViewById<AppCompatImageView>(ViewIds.nocheckSelect).setVisibility(View.VISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.checkSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).setVisibility(View.INVISIBLE)
                        findViewById<AppCompatImageView>(ViewIds.cantInSelect).setVisibility(View.INVISIBLE)
                    }
                }
            }
        }
    }

    /**
     * Applies joinMode. It returns without doing anything when joinMode equals the cached space's
     * new_join_mode; otherwise it returns the mode to the caller in the join-way flow or asks the
     * server to switch.
     */
    private fun clearFloatAudio() {
        // Null when the coterie or its space is not cached; in that case the early return is
        // skipped and the mode is always applied.
        val mCoterie = SingleCoterieCache.getCoterie(identifier)?.space
        if (mCoterie != null && joinMode == mCoterie.new_join_mode) {
            return
        }
        if (fromJoinWay) {
            intent.putExtra("mode", joinMode)
            setResult(Activity.RESULT_OK, intent)
            "mode = $joinMode".logErrorDefaultTag()
        } else {
            // On success the cached space takes the new mode with its question cleared. The space
            // is then written back into the cached coterie and persisted, and the posted event
            // names this coterie's identifier.
            coterieOperationViewModel.switchSpaceMode(identifier, joinMode, success = {
                mCoterie?.new_join_mode = joinMode
                mCoterie?.question = null
                SingleCoterieCache.getCoterie(identifier)?.apply {
                    this.space = mCoterie
                    FeedCoterieCacheWriter.saveCoterieDetail(this@CoterieJoinAuditActivity.identifier, this)
                }
                EventBus.getDefault().post(CoterieChangedEvent(identifier))
            })
        }
    }

    /**
     * Overridden so that calls to finish, including the one from the toolbar navigation click,
     * play the slide-back animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

}
