/*
 * Shows a paged, searchable list of punch themes for one activity in a coterie, loaded through
 * PunchViewModel into a MoreAdapter. onViewCreated reads the arguments, sets up the adapter and
 * listeners, then calls reloadThemes. reloadThemes sets the base fragment's page to 1, clears the
 * list and calls requestThemeList, and showThemeList appends each result and advances page for the
 * next call. Tapping a row opens DailySubjectActivity. Its more button opens a ListDialog whose
 * menuClickListener edits, deletes or reports the selected theme. EventBus events and
 * pull-to-refresh also run reloadThemes, and the search box filters through likeWord.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.renrorel.german.MyApp
import com.renrorel.german.NoPermissionMsg
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.AppContext.mainHandler
import com.renrorel.german.sendNoPermission as postDefaultEvent
import com.renrorel.german.api.request.GetThemeListRequest
import com.renrorel.german.api.response.ThemeListResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.Empty
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.network.autoDispose as withBindTo
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.editor.EditorPThemeActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent as FinishPunchEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.hideSoft as hideSoftInputFromFragment
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.card.ThemeHistoryViewHolder
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.loadLine

import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.EventBus

/**
 * The annotated methods near the end receive EventBus events; getRegisterType returns Register.CD
 * to the base fragment.
 */
class PunchHistoryThemeFragment : AppBaseFragment() {

    /**
     * Comes from the arguments. A row tap sets its subject to the tapped row before it is handed
     * to DailySubjectActivity.
     */
    private var spaceActivity: SpaceActivity? = null
    /**
     * Adapter position of the row whose more button was tapped last. menuClickListener reads it,
     * so it has to be set before the dialog is shown.
     */
    private var selectedPosition = 0
    var menuDialog: ListDialog? = null
    /**
     * Picks the menu: true gives edit, delete and cancel; false gives report and cancel.
     */
    private var createDaKa: Boolean = false
    private val themeAdapter = MoreAdapter()

    override fun getRegisterType() = Register.CD

    /**
     * The fields below keep these defaults when arguments is null. subjectId, subjectDate and
     * subjectTitle are overwritten by menuClickListener from the selected row before edit or
     * delete.
     */
    private var coterieId = ""
    private var activityId = ""
    private var subjectId = ""
    private var subjectDate = ""
    /**
     * Defaults to "1" here, but to "0" when arguments exist without a subjectStatus key.
     */
    private var subjectStatus = "1"
    private var subjectTitle = ""
    /**
     * Mirrors the search box text. It is sent as the like_word filter only when non-empty.
     */
    private var likeWord = ""

    /**
     * Created on first use and scoped to this fragment.
     */
    private val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history_theme, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(arguments) {
            if (this != null) {
                coterieId = getString(Param.IDENTIFIER, "")
                activityId = getString("activityId", "")
                subjectId = getString("subjectId", "")
                subjectDate = getString("subjectDate", "")
                subjectStatus = getString("subjectStatus", "0")
                createDaKa = getBoolean("createDaKa", false)
                spaceActivity = getSerializable(Param.SPACE_ACTIVITY) as SpaceActivity
            }
        }

        // Uses the cached coterie's theme_color. It falls back to colorAccent when the coterie,
        // its space or the colour is null.
        val colorTint = SingleCoterieCache.getCoterie(coterieId)
            ?.space?.theme_color?.let {
                it.color()
            } ?: color(R.color.colorAccent)
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setColorSchemeColors(colorTint)

        themeAdapter.apply {
            userSoleRegister()
            register(
                RegisterItem(
                    R.layout.layout_view_theme_history_item,
                    ThemeHistoryViewHolder::class.java,
                    object : MoreClickListener() {
                        override fun onItemClick(view: View, position: Int) {
                            // The theme_more button opens the action menu. A tap on any other view
                            // in the row navigates to the subject.
                            when (view.id) {
                                R.id.theme_more -> {
                                    selectedPosition = position
                                    menuDialog = ListDialog.newInstance().apply {
                                        // Both branches register the same card type and listener;
                                        // only the entries differ. Cancel is always last, after
                                        // loadLine.
                                        if (createDaKa) {
                                            adapter.register(
                                                RegisterItem(
                                                    R.layout.layout_menu_feed,
                                                    MenuFeedCard::class.java, menuClickListener
                                                )
                                            )
                                            adapter.loadData(Menu(MyApp.instance.string(R.string.edit)))
                                            adapter.loadData(
                                                Menu(
                                                    MyApp.instance.string(R.string.delete),
                                                    MyApp.instance.color(R.color.colorAccent)
                                                )
                                            )
                                            loadLine(adapter)
                                            adapter.loadData(
                                                Menu(
                                                    MyApp.instance.string(R.string.cancel),
                                                    MyApp.instance.color(R.color.color_758C94)
                                                )
                                            )
                                        } else {
                                            adapter.register(
                                                RegisterItem(
                                                    R.layout.layout_menu_feed, MenuFeedCard::class.java,
                                                    menuClickListener
                                                )
                                            )
                                            adapter.loadData(
                                                Menu(
                                                    MyApp.instance.string(R.string.report),
                                                    MyApp.instance.color(R.color.colorAccent)
                                                )
                                            )
                                            loadLine(adapter)
                                            adapter.loadData(
                                                Menu(
                                                    MyApp.instance.string(R.string.cancel),
                                                    MyApp.instance.color(R.color.color_758C94)
                                                )
                                            )
                                        }

                                    }
                                    // Shown with childFragmentManager, so the dialog belongs to
                                    // this fragment.
                                    menuDialog?.show(childFragmentManager, "dialog")
                                }
                                else -> {
                                    SingleCoterieCache.getCoterie(coterieId)?.let { coterieResponse ->
                                        coterieResponse.space?.let { spaceResponse ->
                                            if (position in 0 until themeAdapter.list.size) {
                                                // Mutates the shared spaceActivity, so the launched
                                                // screen receives the tapped subject.
                                                spaceActivity?.let { it.subject = themeAdapter.list[position] as Subject }
                                                activity?.let { activ ->
                                                    val identifier = spaceResponse.identifier
                                                    spaceActivity?.let {
                                                        DailySubjectActivity.launcher.launch(
                                                            activ,
                                                            identifier,
                                                            it,
                                                            true
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    },
                    mapOf("identifier" to coterieId)
                )
            )
            attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))
            // Starts empty so the first reloadThemes fills the list from page 1.
            removeAllData()
        }

        reloadThemes()
        // The base fragment supplies loadMoreListener.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(loadMoreListener)

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            reloadThemes()
        }

        // The search action hides the keyboard, resets to page 1, clears the list and requests
        // with the current likeWord.
        requireView().findViewById<EditText>(R.id.searchEdit).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                this.hideSoftInputFromFragment()
                requireView().findViewById<EditText>(R.id.searchEdit).clearFocus()
                //执行网络请求
                page = 1
                themeAdapter.removeAllData()
                requestThemeList()

                true
            } else {
                false
            }
        }

        // Only records the text. The query takes effect on the next search action or reload.
        requireView().findViewById<EditText>(R.id.searchEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                likeWord = s.toString()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

    }

    override fun onStop() {
        super.onStop()
        // Clearing the text fires the watcher, which empties likeWord, so the next load is
        // unfiltered.
        requireView().findViewById<EditText>(R.id.searchEdit).setText("")
    }

    private fun launchEditor(spaceActivity: SpaceActivity){
        // Keeps the first ten characters of expiryEnd, or an empty string when it is null.
        val expiryDate = spaceActivity.expiryEnd?.substring(0, 10) ?: ""
        // Built from the fields menuClickListener just copied from the selected subject.
        val typeEditorExt = TypeEditorExtModel(
            activityId = activityId,
            subjectId = subjectId,
            subjectTitle = subjectTitle,
            subjectDate = subjectDate,
            // 没有时间限制，不传 expiryDate
            expiryDate = if (spaceActivity.expiryType == 0) "" else expiryDate)

        // Does nothing if the fragment is detached. The coterie passed along may be null when it
        // is not cached.
        activity?.let { activ ->
            EditorPThemeActivity.launcher.launch(
                activ,
                extModel = typeEditorExt,
                coterie = SingleCoterieCache.getCoterie(coterieId)?.space
            )
        }

    }

    /**
     * Handles a menu choice for the row at selectedPosition. It copies that subject's date, id and
     * title into the fields that launchEditor and deleteTheme use. It matches the tapped card's
     * title against localized string resources, then dismisses the dialog whatever was chosen.
     */
    private val menuClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val titleColor = view.tag as Menu
            val subject = themeAdapter.list[selectedPosition] as Subject
            subjectDate = subject.subjectDate!!
            subjectId = subject.id
            subjectTitle = subject.subjectTitle

            // The match is by displayed text, so each entry's title must equal the resource string
            // exactly.
            when (titleColor.title) {
                // Report only shows a success toast; no request is made here.
                string(R.string.report) -> {
                    activity?.let { ToastUtils.showToast(it, string(R.string.report_succeed)) }
                }

                string(R.string.edit) -> {
                    // Fetches the activity first, then opens the editor with the fetched object
                    // rather than the one from the arguments.
                    punchViewModel.getActivity(
                        coterieId,
                        activityId
                    ) {
                        launchEditor(it)
                    }
                }

                string(R.string.cancel) -> {

                }

                string(R.string.delete) -> {
                    // Once the delete succeeds, only the row at selectedPosition is removed
                    // locally, with no reload.
                    punchViewModel.deleteTheme(coterieId, activityId, subjectId) {
                        themeAdapter.removeData(selectedPosition)
                    }

                }
            }
            menuDialog?.dismiss()

        }

    }

    /**
     * Full reload: skip if the host activity is finishing, show the spinner, restart at page 1,
     * clear the rows and request.
     */
    private fun reloadThemes() {
        activity?.apply {
            if (isFinishing) {
                return
            }
        }
        // The check keeps a refresh already started by the user's swipe from being set again.
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        }
        this@PunchHistoryThemeFragment.page = 1
        themeAdapter.removeAllData()
        requestThemeList()
    }

    /**
     * Next-page hook. Unlike reloadThemes, it keeps the current page and the existing rows and
     * marks a load as in progress.
     */
    override fun onRefresh2() {
        this@PunchHistoryThemeFragment.isLoadingPage = true
        requestThemeList()
    }

    private fun requestThemeList() {
        "requestApi".logErrorDefaultTag()
        val themeRequest = GetThemeListRequest(coterieId, activityId, subjectStatus)
        if (likeWord.isNotEmpty()) {
            themeRequest.AddParam("like_word", likeWord)
        }
        themeRequest.AddParam("pageNumber", "$page")
        themeRequest.AddParam("pageSize", "25")

        // The page number goes to the ViewModel as a string, together with the same coterie,
        // activity, status and search word.
        punchViewModel
            .getThemeList(coterieId, activityId, subjectStatus, likeWord, "$page")
            .subscribe({
                logDebug("getThemeList", "succeed")
                showThemeList(it)
            }, {
                // Only a ServerThrowable is read; any other failure stops here.
                val serverThrowable = it as? ServerThrowable ?: return@subscribe
                logDebug("getThemeList", "failed")
                // On no_permission the activity is always finished. The elvis branch runs only
                // when message_detail is null, because postDelayed returns a non-null Boolean.
                // With a detail, NoPermissionMsg is posted after 200 ms; without one,
                // PunchMessageEvent carries the plain message.
                if (serverThrowable.error.error.code == "no_permission") {
                    serverThrowable.error.error.message_detail?.let { message_detail ->
                        mainHandler().postDelayed({
                            postDefaultEvent(NoPermissionMsg(message_detail))
                        }, 200L)
                    }?:EventBus.getDefault().post(PunchMessageEvent(serverThrowable.error.error.message))
                    requireActivity().finish()
                }
            }, {
                // Runs after success or failure, so the spinner stops and isLoadingPage is reset
                // either way.
                view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                isLoadingPage = false

            })
            .withBindTo(this@PunchHistoryThemeFragment)
    }

    /**
     * Appends one page of results. page then advances, so after page 1 loads it is 2 and the next
     * onRefresh2 asks for page 2.
     */
    private fun showThemeList(themeListResponse: ThemeListResponse) {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
        themeAdapter.loadData(themeListResponse.list)
        page++
        pullEnabled = themeListResponse.meta.more
        // itemCount covers every loaded page, so the placeholder appears only when the very first
        // page comes back empty.
        if (themeAdapter.itemCount == 0) {
            themeAdapter.loadData(Empty(R.drawable.icon_empty_right, string(R.string.empty_theme)))
        }
    }

    /**
     * Left empty; no extra work on scroll.
     */
    override fun onScrolled2(recyclerView: RecyclerView?, dx: Int, dy: Int) {
    }

    /**
     * Delivered on the main thread. This handler and finishPunchEvent both reload from page 1
     * while keeping the current search word.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(event: PunchSubjectUpdateEvent) {
        Log.d("MyEventBus", javaClass.name + " PunchSubjectUpdateEvent " + event)
        reloadThemes()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchEvent(event: FinishPunchEvent) {
        Log.d("MyEventBus", javaClass.name + " FinishPunchEvent " + event)
        "receive add theme event in $subjectStatus".logErrorDefaultTag()
        reloadThemes()
    }

    /**
     * Empty companion object.
     */
    companion object {
    }

}
