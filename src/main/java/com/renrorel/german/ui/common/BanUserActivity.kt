/*
 * Lets the screen's user pick a ban length for one member of a coterie and submit it.
 * Launcher.start passes the user and the coterie identifier as intent extras. onCreate reads them,
 * and assigning identifier makes CoterieSpaceProperty load coterie from SingleCoterieCache.
 * onPageStarted then wires the toolbar, the duration rows and the confirm text, and
 * updateDurationSelection keeps selectedDays and the check marks in step. Confirming opens an
 * AskDialog whose confirm action calls submitBan, which sends selectedDays to the view model and,
 * on success, posts an event, shows a toast and closes the screen.
 */
package com.renrorel.german.ui.common

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.Coterie
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import kotlinx.android.synthetic.main.activity_ban_user.*
import org.greenrobot.eventbus.EventBus
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import com.renrorel.german.ui.common.PlaceholderHolder as UpdateCoterieEvent

class BanUserActivity : AppBaseActivity() {
    private var user: UserInfo? = null
    private var coterie: Coterie? = null
    /**
     * Delegated so that every assignment also refreshes coterie from the cache; the initial empty
     * value does not trigger that lookup, so coterie stays null until onCreate assigns identifier.
     */
    private var identifier: String by CoterieSpaceProperty("", this)
    private val userViewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }

    /**
     * Ban length in days sent to banUser, where 0 stands for permanent; it starts at 1 to match
     * the row shown as selected first.
     */
    private var selectedDays = 1



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ban_user)
        user = intent.getSerializableExtra("user") as UserInfo?
        val identifierKey = intent.getStringExtra(Param.IDENTIFIER)
        // Must run before onPageStarted, because this assignment is what fills coterie, and
        // onPageStarted reads coterie.
        identifier = identifierKey

        onPageStarted()
    }

    private fun onPageStarted() {
        // One drawable instance is shared by all four check views, so tinting it once colours
        // every one of them.
        val checkDrawable = getSvgDrawable(this, R.drawable.svg_check)

        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark);
        toolbar.setNavigationOnClickListener {
            finish()
        }


        // If the cache had no coterie for the identifier, only the toolbar is set up and the page
        // gets no labels or click handlers.
        coterie?.let { theCoterie ->
            theCoterie.theme_color?.let {
                checkDrawable.setColorFilter(it.color(), PorterDuff.Mode.SRC_IN)

                oneSelect.setBackgroundDrawable(checkDrawable)
                threeSelect.setBackgroundDrawable(checkDrawable)
                sevenSelect.setBackgroundDrawable(checkDrawable)
                foreverSelect.setBackgroundDrawable(checkDrawable)

            }


            user?.let {


                midTitle.text = String.format(string(this, R.string.ban_user_who), it.nickname)
                midDesc.text = string(this, R.string.sure)
                midDesc.setOnClickListener(BanConfirmListener(it,this,checkDrawable))

                // Starts with the one-day row checked, matching the initial value of selectedDays.
                updateDurationSelection(1)
                one.setOnClickListener {
                    updateDurationSelection(1)
                }
                three.setOnClickListener {
                    updateDurationSelection(3)
                }
                seven.setOnClickListener {
                    updateDurationSelection(7)
                }
                forever.setOnClickListener {
                    updateDurationSelection(0) // 0 表示永久
                }

            }
        }
    }

    // 更新UI选中状态
    private fun updateDurationSelection(days: Int) {
        selectedDays = days
        // Exactly one check view is made visible for 1, 3, 7 or 0; for example, 7 shows only
        // sevenSelect. Any other value changes selectedDays but leaves the check marks as they
        // were.
        when (days) {
            1 -> {
                oneSelect.visibility = View.VISIBLE
                threeSelect.visibility = View.INVISIBLE
                sevenSelect.visibility = View.INVISIBLE
                foreverSelect.visibility = View.INVISIBLE
            }
            3 -> {
                oneSelect.visibility = View.INVISIBLE
                threeSelect.visibility = View.VISIBLE
                sevenSelect.visibility = View.INVISIBLE
                foreverSelect.visibility = View.INVISIBLE
            }
            7 -> {
                oneSelect.visibility = View.INVISIBLE
                threeSelect.visibility = View.INVISIBLE
                sevenSelect.visibility = View.VISIBLE
                foreverSelect.visibility = View.INVISIBLE
            }
            0 -> {
                oneSelect.visibility = View.INVISIBLE
                threeSelect.visibility = View.INVISIBLE
                sevenSelect.visibility = View.INVISIBLE
                foreverSelect.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A nested rather than inner class, so it reaches the activity through the passed reference;
     * checkDrawable is stored but onClick does not use it.
     */
    class BanConfirmListener(val user: UserInfo, val activity: BanUserActivity, val checkDrawable: Drawable) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val askDialog = AskDialog.create()
            askDialog.title = String.format(activity.string(R.string.ban_user_info), user.nickname)
            // The ban request is sent only after the dialog's confirm action, never on the first
            // tap.
            askDialog.sureClick {
                activity.submitBan()
            }

            askDialog.show(
                activity.supportFragmentManager,
                AskDialog::class.java.simpleName
            )
        }
    }


    private fun submitBan() {
        // A missing user, user id, coterie or coterie identifier each ends the call silently, with
        // no request and no message.
        val theUser = user ?: return
        val theUserId = theUser.id ?: return
        val theCoterie = coterie ?: return
        val theCoterieIdentifier = theCoterie.identifier ?: return
        val nickname = user?.nickname ?: ""

        // 使用选中的天数，1-天，3-三天，7-七天，0-永久
        userViewModel.banUser(theCoterieIdentifier, theUserId, nickname, selectedDays.toString()) {
            // Runs only inside the banUser callback; the event lets listeners refresh coterie data
            // before the toast and close.
            EventBus.getDefault().post(UpdateCoterieEvent())
            ToastUtils.show(this, string(this, R.string.ban_succeed))
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the slide-in animation that Launcher.start sets.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }



    class CoterieSpaceProperty(var coterieIdentifier: String, val activity: BanUserActivity) :
        ObservableProperty<String>(coterieIdentifier) {
        /**
         * Runs after each assignment to identifier; an unknown identifier, or a cached entry
         * without a space, sets coterie to null.
         */
        override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
            activity.coterie = SingleCoterieCache.instance.getCoterie(newValue)?.space
        }
    }



    companion object Launcher {
        /**
         * The extra keys used here must match the ones onCreate reads; a null user leaves the page
         * without ban controls.
         */
        fun start(activity: Activity, user: UserInfo?, identifier: String) {
            val intent = Intent(activity, BanUserActivity::class.java)

            intent.putExtra("user", user)
            intent.putExtra(Param.IDENTIFIER, identifier)

            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
