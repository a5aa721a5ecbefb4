/*
 * Lets the user pick members of a cached coterie, either several at once or exactly one, and hands
 * the choice back to the caller or transfers the space to the picked member. Member pages are
 * fetched through the feed view model, from the full list or from a keyword search. Each page goes
 * through markMembersSelected, which pre-checks rows from the initial list, the current picks and
 * the admin before appending them to the adapter. The picked set is held in two places that are
 * kept in step: the selectedUsers list and the chips in usersLayout. The submit button, midDesc,
 * is enabled only while something is picked.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.TransferSpaceRequest
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.setRippleEnabled
import com.renrorel.german.extension.withAlpha
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.widget.card.UserViewHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_coterie_user_co_list.*
import com.renrorel.german.ui.home.coterie.setting.SelectedUsersView
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

class UserSelectActivity : AppBaseActivity() {

    private val coteOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(
            this
        ).get(CoterieOperationViewModel::class.java)
    }
    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(
            this
        ).get(CoterieViewModel::class.java)
    }
    /**
     * Falls back to an empty id when the extra is absent, so cache lookups by this key then find
     * nothing.
     */
    private val identifier by lazy {
        intent?.getStringExtra(KeyConstants.IDENTIFIER) ?: ""
    }

    private val adapter = MoreAdapter()
    /**
     * Users picked in multi-select modes, in pick order; mirrored one to one by the chips in
     * usersLayout and returned as the result list.
     */
    private val selectedUsers = ArrayList<UserInfo>()
    /**
     * Users passed in by the caller; any member whose id is listed here is shown pre-checked on
     * every page load until it is deselected.
     */
    private val initialUsers = ArrayList<UserInfo>()

    /**
     * Mode keys passed as Config.USER_SELECT_TYPE. adminType and noneType are single-select;
     * coAdminType, roleType and any other value are multi-select.
     */
    companion object {
        val coAdminType: String = "user_co_admin"
        val roleType: String = "user_role"
        val adminType: String = "user_admin"
        val noneType: String = ""


        // Opens the picker for a result under RequestCodes.USER_SELECT. The optional list must be
        // serializable at runtime, because it is cast to Serializable before being put into the
        // intent.
        fun start(activity: Activity, identifier: String, list: List<UserInfo>? = null, type: String) {
            val intent = Intent(activity, UserSelectActivity::class.java)
            if (list != null) {
                intent.putExtra(Config.USER_SELECT_LIST, list as Serializable)
            }
            intent.putExtra(Config.USER_SELECT_TYPE, type)
            intent.putExtra(KeyConstants.IDENTIFIER, identifier)
            activity.startActivityForResult(intent, RequestCodes.USER_SELECT)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Overwritten in onCreate from the intent before any row is loaded, so the roleType default
     * only holds until then.
     */
    private var userSelectType = roleType
    /**
     * Set by the search box as the user types and read by the IME search action and by
     * onRetryClick.
     */
    private var searchKeyword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_user_co_list)
        // The mode is read before setupViews, because the toolbar title chosen there depends on
        // it.
        userSelectType =
            intent.getStringExtra(Config.USER_SELECT_TYPE)
        (intent.getSerializableExtra(Config.USER_SELECT_LIST) as List<UserInfo>?)?.let {
            initialUsers.addAll(
                it
            )
        }
        setupViews()
        adapter.userSoleRegister()
        // The coterie identifier is passed to every UserViewHolder through the register map.
        adapter.register(
            RegisterItem(
                R.layout.layout_user_select,
                UserViewHolder::class.java,
                itemClickListener,
                mapOf("identifier" to identifier)
            )
        )
        adapter.attachTo(recyclerView)
        refreshUsers()

        // Only the pull gesture is switched off; loadAllUsers and searchUsers still drive the
        // refresh spinner in code as a loading indicator.
        refresh.isEnabled = false
    }

    /**
     * Restarts paging from page 1 with an empty list and auto-load-more turned back on, then
     * fetches the first page.
     */
    private fun refreshUsers() {
        autoLoadMore = true
        pageIndex = 1
        adapter.removeAllData()
        loadAllUsers()
    }

    private fun setupViews() {
        leftDesc.text = string(this, R.string.cancel)
        leftDesc.setRippleEnabled(true)
        leftDesc.setOnClickListener {
            finish()
        }

        // Everything below runs only when the coterie is cached and has a space. Otherwise the
        // method returns early, and no click, scroll, search or chip-removal listener is attached.
        SingleCoterieCache.instance.getCoterie(identifier)?.let { coterie ->
            val spaceResponse = coterie.space ?: return
            val theme_color = spaceResponse.theme_color
            if (theme_color != null) {
                val color = theme_color.color()
                midDesc.text = string(this, R.string.select_user_add)
                when (userSelectType) {
                    coAdminType -> {
                        midTitle.text = string(this, R.string.setting_co_owner)
                    }
                    adminType -> {
                        midTitle.text = string(this, R.string.transfer_space)
                    }
                    noneType -> {
                        midTitle.text = string(this, R.string.live_choose_guest)
                    }
                    else -> {
                        midTitle.text = string(this, R.string.select_user)
                    }
                }
                midDesc.setTextColor(color(this, R.color.colorToolBarText).withAlpha(102))
                midDesc.isEnabled = false
                refresh.setColorSchemeColors(color)
            }

            // Returning isRefreshing consumes touches on the list while a page is loading, so rows
            // cannot be tapped or scrolled during a fetch.
            recyclerView.setOnTouchListener { _, _ ->
                refresh.isRefreshing
            }

            recyclerView.addOnScrollListener(loadMoreScrollListener)
            midDesc.setOnClickListener {
                submit()
            }
            searchEdit.addTextChangedListener(searchWatcher)
            searchEdit.setOnEditorActionListener(editorActionListener)

            // When a chip is removed, the adapter is scanned for a row with the same id so that
            // row can be redrawn as unchecked. Scanning stops at the first item that is not a
            // UserInfo. If no matching row is found, the user is dropped from the picked set
            // without touching any row.
            usersLayout.setRemoveClickListener { removeView ->
                val removeUserInfo = removeView.tag as UserInfo
                for (user in adapter.list) {
                    if (user !is UserInfo) {
                        return@setRemoveClickListener
                    } else if (user.id == removeUserInfo.id) {
                        val index = adapter.list.indexOf(user)
                        deselectUser(user, index)
                        return@setRemoveClickListener
                    }
                }
                deselectUser(removeUserInfo, null)
            }
        }
    }

    /**
     * With an index, the tapped row is checked and redrawn with a payload. Without one, the user
     * is appended to the list, which is how loaded pages are added.
     */
    private fun selectUser(user: UserInfo, index: Int?) {
        if (index != null) {
            user.userSelect = true
            adapter.notifyItemChanged(index, user.userSelect)
        } else {
            adapter.loadData(user)
        }

        // Only tapped rows whose canRemove flag is set join the picked set. Older entries with the
        // same id are removed first, so a user is never listed twice.
        if (user.canRemove && index != null) {
            selectedUsers.filter { it.id == user.id }.forEach {
                selectedUsers.remove(it)
            }
            addSelectedUser(user)
        }
    }

    /**
     * The chip view decides whether the user is new. The counter then shows selectedUsers.size,
     * for example "3" after a third pick, the submit button becomes active and the bottom bar is
     * shown.
     */
    private fun addSelectedUser(userSelect: UserInfo) {
        if (usersLayout.containsUser(userSelect).not()) {
            selectedUsers.add(userSelect)
            usersLayout.addUser(userSelect)
        }

        midDesc.text =
            String.format(
                string(this, R.string.select_user_add_num),
                selectedUsers.size
            )
        midDesc.setTextColor(color(this, R.color.color_FFFFFF))
        if (!midDesc.isEnabled) {
            midDesc.isEnabled = true
        }
        if (bottomSelect.visibility == View.GONE) {
            bottomSelect.visibility = View.VISIBLE
        }
    }

    private var selectedUser: UserInfo? = null


    /**
     * Removes the user by id from both the picked list and the initial list, together with their
     * chips. Dropping the initial entry stops later page loads from checking the user again.
     */
    private fun deselectUser(user: UserInfo, index: Int?) {
        user.userSelect = false
        if (index != null) {
            adapter.notifyItemChanged(index, user.userSelect)
        }
        selectedUsers.filter { it.id == user.id }.forEach {
            val pos = selectedUsers.indexOf(it)
            usersLayout.removeUser(it)
            selectedUsers.removeAt(pos)
        }

        initialUsers.filter { it.id == user.id }.forEach {
            val pos = initialUsers.indexOf(it)
            usersLayout.removeUser(it)
            initialUsers.removeAt(pos)
        }

        // With nothing left, the button goes back to its dimmed prompt and is disabled, and the
        // bottom bar is hidden.
        if (selectedUsers.isEmpty()) {
            midDesc.text = string(this, R.string.select_user_add)
            midDesc.setTextColor(color(this, R.color.color_64ffffff))
            midDesc.isEnabled = false
            bottomSelect.visibility = View.GONE
        } else {
            midDesc.text =
                String.format(
                    string(this, R.string.select_user_add_num),
                    selectedUsers.size
                )
            midDesc.setTextColor(color(this, R.color.color_FFFFFF))
            midDesc.isEnabled = true
        }
        // Also clears any single-mode pick.
        selectedUser = null
    }


    /**
     * Re-flags every loaded row so that only the row whose id matches is checked, then redraws the
     * whole list. The user is kept in selectedUser, which is what submit reads in single modes.
     */
    private fun selectSingleUser(user: UserInfo) {
        user.userSelect = false
        adapter.list.filterIsInstance<UserInfo>().forEach {
            it.userSelect = it.id == user.id
        }
        adapter.notifyDataSetChanged()
        selectedUser = user
        midDesc.text = string(this, R.string.select_user_sure)
        midDesc.setTextColor(color(this, R.color.color_FFFFFF))
        if (!midDesc.isEnabled) {
            midDesc.isEnabled = true
        }
    }

    /**
     * Every edit clears the list. Typing only records the keyword and resets paging; the request
     * is sent by the IME search action. Clearing the box reloads the full member list.
     */
    private val searchWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            adapter.removeAllData()
            if (s.isNotEmpty()) {
                autoLoadMore = true
                pageIndex = 1
                searchKeyword = s.toString()
            } else {
                refreshUsers()
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * The checked state is read from the view's tag, while the adapter item at the same index is
     * the object that gets deselected or multi-selected.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, index: Int) {
            val user = view.tag as UserInfo
            val userSelect = adapter.getData(index) as UserInfo
            if (user.userSelect) {
                deselectUser(userSelect, index)
            } else {
                // New picks are refused once selectedUsers holds 50 entries. This check runs
                // before the mode is tested, so it applies to single modes too.
                if (selectedUsers.size >= 50) {
                    ToastUtils.show(this@UserSelectActivity, string(this@UserSelectActivity, R.string.select_user_add_max))
                    return
                }else if (userSelectType == adminType || userSelectType == noneType) {
                    selectSingleUser(user)
                } else {

                    selectUser(userSelect, index)
                }

            }
        }
    }

    /**
     * Handles only the keyboard's search action. It hides the keyboard and searches from page 1
     * with the cleaned keyword. An empty keyword returns false, so the action is not consumed.
     */
    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                this@UserSelectActivity.hideSoftInput()
                searchEdit.clearFocus()
                val value = ImageUrlUtils.trimLeadingNewlineAndChar(searchKeyword, "\n")
                if (TextUtils.isEmpty(value)) {
                    return false
                }
                pageIndex = 1
                searchUsers(value)
                return true
            }
            return false
        }
    }

    /**
     * Fetches one page of all members with an empty keyword. On success, more pages are allowed
     * only if meta.more is set and pageIndex moves forward. In coAdminType only plain members are
     * kept. On success or error, the spinner stops and isLoadingPage is cleared.
     */
    private fun loadAllUsers() {
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }

        coterieViewModel.allMembers(
            identifier,
            pageIndex,
            keyword = "",
            success = { allUser ->
                autoLoadMore = allUser.meta.more
                pageIndex++
                val members = if(userSelectType ==coAdminType)allUser.members.filter { it.role == UserRole.member } else allUser.members
                markMembersSelected(members)
                refresh.isRefreshing = false
                isLoadingPage = false
            },
            error = {
                refresh.isRefreshing = false
                isLoadingPage = false
            })
    }

    /**
     * Same paging as loadAllUsers, but for a keyword search; no error callback is passed.
     */
    private fun searchUsers(value: String) {
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }
        coterieViewModel.searchMembers(
            identifier,
            pageIndex,
            "",
            value,
            success = { allUser ->
                allUser?.let { response ->
                    autoLoadMore = response.meta.more
                    pageIndex++
                    val members = if(userSelectType ==coAdminType)response.members.filter { it.role == UserRole.member } else response.members
                    markMembersSelected(members)
                    // Shows the empty-search placeholder when nothing at all was loaded, not
                    // merely when this page was empty.
                    if (adapter.itemCount == 0) {
                        adapter.loadData(Empty(R.drawable.icon_empty_search, this.string(R.string.empty_search)))
                    }
                } ?: run {
                    // A null response moves pageIndex back by one instead of forward.
                    pageIndex--
                }

                refresh.isRefreshing = false
                isLoadingPage = false
            })
    }

    /**
     * Needs a cached coterie with a space and an admin. If any of them is missing, the whole page
     * is dropped and nothing is added to the list.
     */
    private fun markMembersSelected(members: List<UserInfo>) {
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                ?: return
        val space: Coterie = coterie.space
                ?: return
        val admin: UserInfo = space.admin
                ?: return
        members.forEach { user ->
            initialUsers.filter { it.id == user.id }.forEach {
                user.userSelect = true
                // In coAdminType, preloaded users stay checked but get canRemove false, so tapping
                // them never adds them to the picked set. In the other multi-select modes,
                // preloaded users whose initial role is not admin get chips straight away.
                when {
                    userSelectType == coAdminType -> user.canRemove = false
                    userSelectType != noneType && it.role != UserRole.admin -> {
                        addSelectedUser(user)
                    }
                }
            }
            selectedUsers.filter { it.id == user.id }.forEach {
                user.userSelect = true
            }
            selectedUser?.apply {
                if (id == user.id) {
                    user.userSelect = true
                }
            }
            // Outside noneType, the space admin is always shown checked with canRemove false.
            if (userSelectType != noneType && user.id == admin.id) {
                user.userSelect = true
                user.canRemove = false
            }
            // Appends every member, checked or not, to the list.
            selectUser(user, null)
        }
    }



    /**
     * In adminType, picking the current admin shows an error; any other pick asks for confirmation
     * before transferring. In noneType, the single pick is returned as SELECTED_USER. With no pick
     * in either single mode, nothing happens.
     */
    private fun submit() {
        if (userSelectType == adminType) {
            selectedUser?.apply {
                if (id == SingleCoterieCache.instance.getCoterie(identifier)?.space?.admin?.id) {
                    ToastUtils.show(this@UserSelectActivity, string(this@UserSelectActivity, R.string.transfer_space_error))
                } else {
                    val askDialog = AskDialog.newInstance()
                    askDialog.title = (
                        String.format(
                            string(this@UserSelectActivity, R.string.transfer_space_info),
                            nickname
                        )
                    )
                    askDialog.sureClick {
                        transferSpace()
                    }
                    askDialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        } else if (userSelectType == noneType) {
            selectedUser?.let { user ->
                val intent = Intent()
                intent.putExtra(Config.SELECTED_USER, user as Serializable)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        } else {
            if (selectedUsers.isEmpty()) {
                // with nothing picked, the current admin is returned
                val admin = SingleCoterieCache.instance.getCoterie(identifier)?.space?.admin
                admin?.apply {
                    selectedUsers.add(this)
                }
            }
            // The result is returned to the caller under RequestCodes.USER_SELECT.
            val intent = Intent()
            intent.putExtra(Config.SELECTED_USERS, selectedUsers as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Does nothing without a picked id. A success reloads the space; an error only hides the
     * loading state.
     */
    private fun transferSpace() {
        selectedUser?.id?.also {
            loading(true)
            TransferSpaceRequest(identifier).AddParam("member_id", it)
            coteOperationViewModel.transferSpace(
                identifier,
                it,
                success = {
                    reloadSpace(identifier)
                },
                error = {
                    loading(false)
                }
            )
        }
    }

    /**
     * Once the refreshed details arrive, listeners are told through SpaceTransferEvent and the
     * picker closes.
     */
    private fun reloadSpace(id: String) {
        coterieViewModel.coterieDetail(id, success = {
            EventBus.getDefault().post(SpaceTransferEvent())
            finish()
        })
    }

    /**
     * Asks before leaving only when multi-select picks exist. The cancel button in the toolbar
     * calls finish directly and skips this check.
     */
    private fun confirmExit() {
        if (selectedUsers.isNotEmpty()) {
            val askDialog = AskDialog.newInstance()
            askDialog.title = this.string(R.string.exit_edit)
            askDialog.sureClick(string(this, R.string.exit)) {
                finish()
            }
            askDialog.cancelText = this.string(R.string.re_edit)
            askDialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            finish()
        }
    }

    /**
     * Plays the mirror image of the transition used in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onBackPressed() {
        confirmExit()
    }

    /**
     * Retries in the mode last used: a search when a keyword is recorded, otherwise the full list.
     */
    override fun onRetryClick() {
        isLoadingPage = true

        if (searchKeyword.isNotBlank()) {
            searchUsers(searchKeyword)
        } else {
            loadAllUsers()
        }
    }
}
