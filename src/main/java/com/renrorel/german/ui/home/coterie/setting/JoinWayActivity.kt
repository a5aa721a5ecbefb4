/*
 * Lets a user view and edit a coterie's paid-membership settings (fee amount, validity type,
 * 72-hour refund switch) and its join mode, then submit them through the view model. Start values
 * come from the coterie cached in SingleCoterieCache under the intent's identifier. They are
 * copied into activity fields and shown as a fixed-order MoreAdapter list whose rows are addressed
 * by index: 1 fee, 2 validity, 3 switch, 7 join way. Edits come back through EventBus events and
 * an activity result; each one updates a field, marks the screen changed and unsaved, and patches
 * its row. The join mode also travels through a preference under AppConfig.joinModeKey(), which
 * onCreate seeds and setOrUpdateJoinWay reads before submitting.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.ui.home.coterie.setting.TypeEvent as CostDurationTypeEvent
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Division
import com.renrorel.german.model.JoinMode
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.Line
import com.renrorel.german.model.Question
import com.renrorel.german.model.SettingItemEdit
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.CoterieHolder
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.hideSoft as hideSoftInputFromFragment
import com.renrorel.german.utils.isValidAmount
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.putString
import com.renrorel.german.utils.showSoft as showSoftInput
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.card.CoterieRightItemHolder
import com.renrorel.german.widget.card.CostInputViewHolder
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder as SettingSwitchViewHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_join_way.*
import kotlinx.android.synthetic.main.layout_coterie_setting_switch.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Calendar
import java.util.TimeZone

/**
 * @trace 入圈方式
 */
class JoinWayActivity : AppBaseActivity() {
    /**
     * Created on first use with this activity as the ViewModelStore owner, so the same instance
     * survives configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    /**
     * Key for every SingleCoterieCache lookup in this class; an intent without the extra yields an
     * empty string.
     */
    private val identifier by lazy {
        intent?.getStringExtra(KeyConstants.identifierKey()) ?: ""
    }
    /**
     * True while the rows accept input. It also decides what the midDesc button does: submit when
     * true, enter edit mode when false.
     */
    private var editable = false
    /**
     * Set by every incoming edit event and activity result; together with saved it decides whether
     * leaving first asks to discard changes.
     */
    private var changed = false
    /**
     * Set only after a submission's completion block runs, and reset by every later edit.
     */
    private var saved = false
    /**
     * Derived from the cached space's kind; fee amount, fee type and refund flag are copied from
     * the cache only when this is true.
     */
    private var payMode = false // 付费圈 or 免费圈
    private val adapter = MoreAdapter()
    /**
     * Join mode as a JoinMode name. It is overwritten from the cache, from the activity result and
     * from SpaceUpdateEvent, then re-read from the preference and sent on submit.
     */
    var newJoinMode: String = JoinMode.free.name
        private set
    private var joinWayText = ""
    /**
     * Replaced only by amounts that pass isValidAmount, so it keeps its previous value when an
     * invalid or empty amount arrives.
     */
    var feeAmount: String? = null
        private set
    /**
     * Stays true for free coteries, because the cached refundable flag is applied only in pay
     * mode.
     */
    var allow72Hours = true
        private set
    /**
     * Validity type. "period" and "deadline" are the values this class handles by name, and an
     * empty value keeps the submit button disabled.
     */
    var feeType = ""
        private set
    private var validityText = ""
    private var questionText = ""
    /**
     * Restore point for the cached question when unsaved changes are discarded; refreshed after
     * each submission.
     */
    private var savedQuestion: Question? = null

    companion object {
        /**
         * With joinType true, the screen is started for a result under
         * JoinTypeActivity.requestCode and flagged with is_join_type, which makes onCreate set
         * RESULT_OK at once. Otherwise it is started plainly. Both paths apply the slide-in
         * transition.
         */
        fun start(activity: Activity, identifier: String, joinType: Boolean = false) {

            val intent = Intent(activity, JoinWayActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey(), identifier)
            if (joinType) {
                intent.putExtra("is_join_type", joinType)
                activity.startActivityForResult(intent, JoinTypeActivity.requestCode)
            } else {
                activity.startActivity(intent)
            }
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }

        /**
         * The only code onActivityResult reacts to; requestCode() returns the same value.
         */
        val requestCode: Int = 123
        fun requestCode() = requestCode

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_join_way)

        val space = SingleCoterieCache.instance.getCoterie(identifier)?.space

        savedQuestion = space?.question
        // An unknown or missing cached mode gets the same label as free.
        joinWayText = when (space?.new_join_mode) {
            JoinMode.free.name -> {
                getString(R.string.no_check)
            }
            JoinMode.permission.name -> {
                getString(R.string.check)
            }
            JoinMode.question.name -> {
                getString(R.string.check_with_question)
            }
            JoinMode.nobody.name -> {
                getString(R.string.new_cant_join)
            }
            else -> {
                getString(R.string.no_check)
            }
        }

        // Resets the stored join question to empty every time the screen is created.
        putString(this, AppConfig.joinQuestionKey(), "")
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)?.space
        payMode = coterie?.kind == KindMode.pay.name

        if (payMode) {
            coterie?.membership_fee?.amount?.let { feeAmount = it }
        }

        if (payMode) {
            coterie?.membership_fee?.mode?.let { feeType = it }
        }
        // The cached refundable flag is read even for free coteries but is only applied in pay
        // mode.
        coterie?.membership_fee?.refundable?.let {
            if (payMode) allow72Hours = it
        }

        // Free coteries always get the choose prompt. In pay mode, a missing fee mode also gets
        // the prompt and "period" gets the duration label. Any other mode shows the fee's
        // availableAt and expireAt dates joined by "-", or a one-year range when there is no fee
        // object.
        validityText = if (payMode) {
            if (TextUtils.isEmpty(coterie?.membership_fee?.mode)) {
                string(this, R.string.please_choice)
            } else {
                if ( coterie?.membership_fee?.mode == "period") {
                    string(this, R.string.cost_duration)
                } else {
                    val fee = coterie?.membership_fee
                    if ( fee != null ) {
                        "${TimeFormatUtils.formatYmdDotShort(fee.availableAt)}-${TimeFormatUtils.formatYmdDotShort(fee.expireAt)}"
                    } else {
                        TimeFormatUtils.formatDateRangeOneYear()
                    }
                }
            }
        } else {
            string(this, R.string.please_choice)
        }

        // Seeds the join-mode preference that setOrUpdateJoinWay reads later; without a cached
        // mode, whatever value was stored before is kept.
        coterie?.new_join_mode?.let {
            newJoinMode = it
            putString(this, AppConfig.joinModeKey(), newJoinMode)
        }

        // initToolbar sets the button label to edit, and loadSettingItems below may overwrite it,
        // so the two must run in this order.
        initToolbar()

        // In edit mode the button submits: a free coterie first confirms switching to paid, a paid
        // one confirms saving. Outside edit mode it opens the keyboard, unlocks rows 1, 2, 3 and
        // 7, and re-checks whether submitting is allowed.
        midDesc.setOnClickListener {
            if (editable) {
                if (coterie?.kind == KindMode.free.name) {
                    showChangePayDialog()
                } else {
                    showSaveDialog()
                }
            } else {
                this.showSoftInput()
                refreshEditState(true)
                updateSubmitButton()
            }
        }

        // Registers holders for the row models that loadSettingItems adds; the right-title and
        // switch holders also get the coterie identifier as extra data.
        adapter.userSoleRegister()

        adapter.register(
            RegisterItem(R.layout.layout_coterie_setting_edit, CostInputViewHolder::class.java)
        )

        adapter.register(
            RegisterItem(
                R.layout.layout_coterie_setting_right_title_no_elipsize,
                CoterieRightItemHolder::class.java,
                null,
                mapOf("identifier" to (coterie?.identifier ?: ""))
            )
        )

        adapter.register(
            RegisterItem(
                R.layout.layout_coterie_setting_switch,
                SettingSwitchViewHolder::class.java,
                null,
                mapOf("identifier" to (coterie?.identifier ?: ""))
            )
        )

        adapter.attachTo(recyclerView)

        loadSettingItems()

        // The result is set before any edit, so the caller receives RESULT_OK however this screen
        // is left.
        if (intent.getBooleanExtra("is_join_type", false)) {
            setResult(Activity.RESULT_OK)
        }
    }

    /**
     * Rewrites the editable rows in place by index, which relies on the order set in
     * loadSettingItems: 1 fee edit, 2 validity, 3 refund switch, 7 join way. Spacers and the line
     * at 0, 4, 5, 6 and 8 stay untouched. Contents come from the current fields, the whole list is
     * redrawn, and the button label flips between save and edit.
     */
    private fun refreshEditState(edit: Boolean) {
        editable = edit

        (adapter.list[1] as (SettingItemEdit)).apply {
            title = getString(R.string.setting_join_cost)
            content = feeAmount
            enable = editable
        }

        (adapter.list[2] as (SettingItemRight)).apply {
            title = getString(R.string.setting_validity)
            desc = validityText
            enable = editable
        }

        (adapter.list[3] as (SettingItemSwitch)).apply {
            title = getString(R.string.setting_allow_72_hour)
            check = allow72Hours
            enable = editable
        }

        (adapter.list[7] as (SettingItemRight)).apply {
            title = getString(R.string.setting_join_way)
            desc = joinWayText
            enable = editable
        }

        adapter.notifyDataSetChanged()

        midDesc.text = string(this, if (editable) R.string.photo_save else R.string.edit)
    }

    /**
     * Enables the button only for a non-empty amount that passes isValidAmount together with a
     * chosen fee type. For example, an amount that passes the check while feeType is still empty
     * leaves the button at 0.6 alpha and disabled.
     */
    private fun updateSubmitButton() {
        val amount = feeAmount
        if (amount.isNullOrEmpty().not() && isValidAmount(amount!!) && feeType.isNotEmpty()) {
            midDesc.apply {
                alpha = 1f
                isEnabled = true
            }
        } else {
            midDesc.apply {
                alpha = 0.6f
                isEnabled = false
            }
        }
    }

    /**
     * Shown when leaving with changed but unsaved edits; confirming closes the screen without
     * submitting.
     */
    private fun showQuitDialog() {
        val fm = supportFragmentManager
        val dialog = AskDialog.newInstance()
        dialog.title = this.string(R.string.reject_all_change)
        dialog.sureClick(string(this, R.string.remove)) {
            val space = SingleCoterieCache.instance.getCoterie(identifier)?.space
            space?.new_join_mode?.let {
                // Discarding changes drops any question unless the cached mode is question-based,
                // in which case the last saved question is restored, and resets the stored mode and
                // question to the cached values.
                if (it != JoinMode.question.name) {
                    space.question = null
                } else {
                    space.question = savedQuestion
                }
                putString(this, AppConfig.joinModeKey(), it)
                putString(this, AppConfig.joinQuestionKey(), "")
            }
            finish()
        }
        dialog.show(fm, AskDialog::class.java.simpleName)
    }

    /**
     * Confirming hides the soft keyboard through the dialog, then submits.
     */
    private fun showSaveDialog() {
        val fm = supportFragmentManager
        val dialog = AskDialog.newInstance()
        dialog.title = this.string(R.string.save_all_change)
        dialog.sureClick {
            dialog.hideSoftInputFromFragment()
            setOrUpdateJoinWay()
        }
        dialog.show(fm, AskDialog::class.java.simpleName)
    }

    /**
     * Asks the user to confirm turning a free coterie into a paid one. The confirm button uses the
     * coterie's theme color, or the accent color when there is none. Confirming submits the same
     * way as saving.
     */
    private fun showChangePayDialog() {
        val fm = supportFragmentManager
        val dialog = AskDialog.newInstance()
        dialog.title = this.string(R.string.confirm_to_pay)
        dialog.message = this.string(R.string.confirm_to_pay_text)
        dialog.messageGravity = Gravity.START
        val space = SingleCoterieCache.instance.getCoterie(identifier)?.space
        val color = space?.theme_color?.color() ?: color(this, R.color.colorAccent)
        dialog.buttonColor = color
        dialog.sureClick {
            setOrUpdateJoinWay()
        }
        dialog.show(fm, AskDialog::class.java.simpleName)
    }

    private fun setOrUpdateJoinWay() {
        // Reads the switch state from the view holder at adapter position 3, the switch row; when
        // that row is not bound, the last state reported by the switch is used.
        val childViewHolder = (recyclerView.findViewHolderForAdapterPosition(3) as? SettingSwitchViewHolder)
        // The preference holds the mode picked elsewhere and defaults to "free"; a value that
        // matches none of the four branches leaves newJoinMode as it was.
        val joinMode = this.getString(AppConfig.joinModeKey(), "free")
        when (joinMode) {
            "question" -> {
                newJoinMode = JoinMode.question.name
            }
            "permission" -> {
                newJoinMode = JoinMode.permission.name
            }
            "nobody" -> {
                newJoinMode = JoinMode.nobody.name
            }
            "free" -> {
                newJoinMode = JoinMode.free.name
            }
        }

        val space = SingleCoterieCache.instance.getCoterie(identifier)?.space
        val switch = childViewHolder?.switchTab
        // The refund choice is sent as the string "1" or "0".
        val checked = if (switch?.isChecked ?: allow72Hours) "1" else "0"

        // The question sent is whatever the cache holds now, which onActivityResult may have
        // replaced.
        viewModel.submitPayment(
            identifier,
            newJoinMode,
            feeAmount,
            feeType,
            checked,
            space?.question?.content
        ) {
            // The trailing block updates the cached space in place. It marks the space paid and
            // writes amount, type and refund into the existing fee, or into a new Fee when there
            // is none. refundHours becomes 72 when refunds are allowed and 0 otherwise.
            space?.kind = KindMode.pay.name
            val fee = space?.membership_fee
            if (fee != null ) {
                fee.amount = feeAmount
                fee.mode = feeType
                fee.refundHours = if (allow72Hours) 72 else 0
                fee.refund = allow72Hours
            } else {
                if ( space != null ) {
                    val newFee = Coterie.Companion.Fee()
                    newFee.amount = feeAmount
                    newFee.mode = feeType
                    newFee.refundHours = if (allow72Hours) 72 else 0
                    newFee.refund = allow72Hours
                    space.membership_fee = newFee
                }
            }

            // The updated space and identifier are posted as events only when a cached space
            // exists.
            if ( space != null ) {
                space.new_join_mode = newJoinMode
                EventBus.getDefault().post(CoterieHolder(space))
                EventBus.getDefault().post(IdentifierEvent(identifier))
            }

            // saved lets back navigation leave without the discard dialog. Non-question modes drop
            // the cached question, and the result becomes the restore point used by
            // showQuitDialog.
            saved = true
            if (newJoinMode != JoinMode.question.name) {
                space?.question = null
            }
            savedQuestion = space?.question

            val fee2 = space?.membership_fee
            fee2?.let {
                // A deadline fee with no dates gets a default window. Submitting at time T sets
                // availableAt to T and expireAt to T plus one calendar year minus 86,400,000 ms,
                // which is one day before the anniversary.
                if (fee2.mode == "deadline" && fee2.availableAt == 0L && fee2.expireAt == 0L) {
                    fee2.availableAt = Calendar.getInstance(TimeZone.getDefault()).timeInMillis
                    val calendar = Calendar.getInstance(TimeZone.getDefault()).apply { add(Calendar.YEAR, 1) }
                    fee2.expireAt = calendar.timeInMillis - 1000 * 60 * 60 * 24
                }

            }

            // Leaves edit mode, so the rows lock and the button reads edit again.
            refreshEditState(false)
        }
    }

    /**
     * Rebuilds the list from scratch. Nothing is loaded when the identifier has no cached space,
     * and the index-based updates elsewhere expect these nine rows in this order.
     */
    private fun loadSettingItems() {
        adapter.removeAllData()
        val res = SingleCoterieCache.instance.getCoterie(identifier)
        val ccc = res?.space
        if (ccc != null) {
            val coterie = ccc
            // Editability starts true. A complete paid fee (amount and mode both set) turns it
            // off; the role and blocked checks below can only turn it off, never back on.
            editable = true
            midDesc.text = string(this, R.string.photo_save)

            coterie.membership_fee?.let { fee ->
                val amount = fee.amount
                val mode = fee.mode
                if (!amount.isNullOrEmpty() && !mode.isNullOrEmpty() && payMode) {
                    editable = false
                    midDesc.text = string(this, R.string.edit)
                } else {
                    editable = true
                    midDesc.text = string(this, R.string.photo_save)
                }
            }

            // Runs before the role and blocked checks, which can then disable the button whatever
            // this call decided.
            updateSubmitButton()

            // Any role other than admin gets locked rows and a dimmed, disabled button.
            val role = SingleCoterieCache.instance.getCoterie(identifier)?.me?.role
            if (role != UserRole.admin) {
                editable = false
                midDesc.apply {
                    text = string(this@JoinWayActivity, R.string.edit)
                    alpha = 0.6f
                    isEnabled = false
                }
            }

            SingleCoterieCache.instance.getCoterie(identifier)?.space?.blocked?.let { b ->
                if (b) {
                    editable = false
                    midDesc.apply {
                        text = string(this@JoinWayActivity, R.string.edit)
                        alpha = 0.6f
                        isEnabled = false
                    }
                }
            }

            // Row 0 spacer. The rows that follow are 1 fee, 2 validity, 3 switch, 4 spacer, 5
            // line, 6 spacer, 7 join way and 8 spacer.
            adapter.loadData(
                Division(color(this, R.color.colorWindowGreyBg), getDimenPixelSize(this, R.dimen.dimen_30), false)
            )

            adapter.loadData(
                SettingItemEdit(
                    getString(R.string.setting_join_cost),
                    feeAmount,
                    editable
                )
            )

            adapter.loadData(
                SettingItemRight(
                    string(this, R.string.setting_validity),
                    (validityText),
                    editable
                )
            )

            adapter.loadData(
                SettingItemSwitch(
                    getString(R.string.setting_allow_72_hour),
                    allow72Hours,
                    editable
                )
            )

            adapter.loadData(
                Division(color(this, R.color.colorWindowBg), getDimenPixelSize(this, R.dimen.dimen_10), false)
            )

            adapter.loadData(
                Line(1, 0, color(this, R.color.colorLineBg))
            )

            adapter.loadData(
                Division(color(this, R.color.colorWindowBg), getDimenPixelSize(this, R.dimen.dimen_10), false)
            )

            adapter.loadData(
                SettingItemRight(
                    string(this, R.string.setting_join_way),
                    (joinWayText),
                    editable
                )
            )

            adapter.loadData(
                Division(color(this, R.color.colorWindowBg), getDimenPixelSize(this, R.dimen.dimen_10), false)
            )
        }
    }

    private fun initToolbar() {
        toolbar.navigationIcon =
            getSvgDrawable(this, R.drawable.svg_back_dark)
        // The back arrow follows the same rule as onBackPressed: unsaved changes ask before
        // closing.
        toolbar.setNavigationOnClickListener {
            // 是否更改过
            if (changed && !saved) {
                showQuitDialog()
            } else {
                finish()
            }
        }
        midTitle.text = string(this, R.string.setting_join_way)
        midDesc.text = string(this, R.string.edit)
    }

    override fun isStatusBarColored(): Boolean {
        return false
    }


    /**
     * Handles a join mode returned under code 123 with RESULT_OK and data. The mode and optional
     * question replace the fields, and a missing question extra keeps the previous questionText.
     * The cached space's question is set to Question(questionText) whatever the mode. Row 7 is
     * then replaced with the matching label and enabled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == Companion.requestCode && data != null) {
            newJoinMode = data.getStringExtra("mode")!!
            data.getStringExtra("question")?.let {
                questionText = it
            }

            changed = true
            saved = false
            SingleCoterieCache.instance.getCoterie(identifier)?.space?.question = Question(questionText)

            if (newJoinMode == JoinMode.free.name) {
                adapter.replaceData(
                    7,
                    SettingItemRight(
                        string(this, R.string.setting_join_way),
                        getString(R.string.no_check),
                        true
                    )
                )
                joinWayText = getString(R.string.no_check)
            } else if (newJoinMode == JoinMode.permission.name) {
                adapter.replaceData(
                    7,
                    SettingItemRight(
                        string(this, R.string.setting_join_way),
                        getString(R.string.check),
                        true
                    )
                )
                joinWayText = getString(R.string.check)
            } else if (newJoinMode == JoinMode.question.name) {
                adapter.replaceData(
                    7,
                    SettingItemRight(
                        string(this, R.string.setting_join_way),
                        getString(R.string.check_with_question),
                        true
                    )
                )
                joinWayText = getString(R.string.check_with_question)
            } else if (newJoinMode == JoinMode.nobody.name) {
                adapter.replaceData(
                    7,
                    SettingItemRight(
                        string(this, R.string.setting_join_way),
                        getString(R.string.new_cant_join),
                        true
                    )
                )
                joinWayText = getString(R.string.new_cant_join)
            }
            "joinMode = $newJoinMode".logErrorDefaultTag()
            "questionTxt = $questionText".logErrorDefaultTag()
        }
    }

    /**
     * Refund switch toggled in row 3. Only the field and the change flags are updated; the submit
     * button is not re-checked, because the switch does not affect it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateSwitchStatusEvent(event: UpdateSwitchStatusEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} UpdateSwitchStatusEvent $event")
        changed = true
        saved = false
        allow72Hours = event.check
        "allow72 = $allow72Hours".logErrorDefaultTag()
    }

    /**
     * Validity type picked elsewhere. "period" shows the duration label; anything else shows the
     * cached fee's date range, or a one-year range without a fee. Row 2 is replaced using the
     * current editable flag, and the button is re-checked because feeType gates it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun costDurationTypeEvent(event: CostDurationTypeEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} CostDurationTypeEvent $event")
        changed = true
        saved = false
        feeType = event.type
        if (event.type == "period") {
            validityText = string(this, R.string.cost_duration)
        } else {
            val res = SingleCoterieCache.instance.getCoterie(identifier)
            val fee = res?.space?.membership_fee
            validityText = if ( fee != null ) {
                "${TimeFormatUtils.formatYmdDotShort(fee.availableAt)}-${TimeFormatUtils.formatYmdDotShort(fee.expireAt)}"
            } else {
                TimeFormatUtils.formatDateRangeOneYear()
            }
        }
        adapter.replaceData(
            2,
            SettingItemRight(
                string(this, R.string.setting_validity),
                (validityText),
                editable
            )
        )
        updateSubmitButton()
    }

    /**
     * Re-reads the join mode from the cache after the space was updated and relabels row 7 with
     * the same mapping as onActivityResult; an unknown mode leaves the row as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: SpaceUpdateEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} SpaceUpdateEvent $event")
        changed = true
        saved = false
        val space = SingleCoterieCache.instance.getCoterie(identifier)?.space
        space?.let {
            space.new_join_mode?.let {
                newJoinMode = it
            }

            if (space.new_join_mode == JoinMode.free.name) {
                adapter.replaceData(
                    7,
                    SettingItemRight(
                        string(this, R.string.setting_join_way),
                        getString(R.string.no_check),
                        true
                    )
                )
                joinWayText = getString(R.string.no_check)
            } else if (space.new_join_mode == JoinMode.permission.name) {
                adapter.replaceData(
                    7,
                    SettingItemRight(
                        string(this, R.string.setting_join_way),
                        getString(R.string.check),
                        true
                    )
                )
                joinWayText = getString(R.string.check)
            } else if (space.new_join_mode == JoinMode.question.name) {
                adapter.replaceData(
                    7,
                    SettingItemRight(
                        string(this, R.string.setting_join_way),
                        getString(R.string.check_with_question),
                        true
                    )
                )
                joinWayText = getString(R.string.check_with_question)
            } else if (space.new_join_mode == JoinMode.nobody.name) {
                adapter.replaceData(
                    7,
                    SettingItemRight(
                        string(this, R.string.setting_join_way),
                        getString(R.string.new_cant_join),
                        true
                    )
                )
                joinWayText = getString(R.string.new_cant_join)
            }
        }
    }

    /**
     * Only amounts that pass isValidAmount are kept. A non-empty invalid amount shows a warning
     * toast and an empty one is ignored silently; in both cases feeAmount keeps its previous
     * value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateAmountEvent(event: UpdateAmountEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} UpdateAmountEvent $event")
        changed = true
        saved = false
        if (isValidAmount(event.amount)) {
            feeAmount = event.amount
        } else if (!event.amount.isEmpty())
            showToast(string(this, R.string.warning_pay_money))

        updateSubmitButton()
    }

    /**
     * Every call to finish in this class plays the reverse slide animation, including closing from
     * the discard dialog.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Same unsaved-change check as the toolbar back arrow.
     */
    override fun onBackPressed() {
        if (changed && !saved) {
            showQuitDialog()
        } else {
            super.onBackPressed()
        }
    }
}
