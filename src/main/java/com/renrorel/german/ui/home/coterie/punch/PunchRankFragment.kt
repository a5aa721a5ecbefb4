/*
 * Shows a paged punch ranking for one activity in a RecyclerView. onViewCreated registers the row
 * holders and wires pull-to-refresh, then reload clears the rows, sets page to 1 and calls
 * requestRankList, which maps position to a rank type. renderRankList appends rows and advances
 * page, so a later onRefresh2 fetches the next page. A no_permission error closes the host
 * activity, and tapping the rule text opens a rule dialog.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.AppContext
import com.renrorel.german.MyApp
import com.renrorel.german.NoPermissionMsg
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.NoPermission
import com.renrorel.german.api.response.RankListResponse
import com.renrorel.german.api.response.RuleDetail
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.model.Line
import com.renrorel.german.model.RankHeader
import com.renrorel.german.model.RankItem
import com.renrorel.german.model.RankText
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.showDialog as showErrorDialog
import com.renrorel.german.widget.card.RankHeaderHolder as RankHeaderViewHolder
import com.renrorel.german.widget.card.RankItemViewHolder
import com.renrorel.german.widget.card.RankTextViewHolder
import com.renrorel.german.widget.dialog.PunchScoreDescDialog
import kotlinx.android.synthetic.main.fragment_punch_rank.*
import org.greenrobot.eventbus.EventBus
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class PunchRankFragment : AppBaseFragment() {

    /**
     * Read lazily from the arguments; a missing key gives an empty string, not null.
     */
    private val activityId by lazy {
        arguments?.getString(KeyConstants.keys.activityIdKey()) ?: ""
    }

    /**
     * Passed to every registered holder, the API calls, the profile screen and the rule dialog,
     * and used to look up the coterie theme colour.
     */
    private val identifier by lazy {
        arguments?.getString(KeyConstants.keys.identifierKey()) ?: ""
    }

    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    private var position: String = ""

    private val adapter = MoreAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_punch_rank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // toString on a missing argument yields the text "null", which requestRankList treats like
        // any unknown value and maps to total.
        position = arguments?.getString("position").toString()

        val colorPrimary = SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color()

        adapter.userSoleRegister()

        adapter.register(RankHeaderViewHolder::class.java, null, mapOf("identifier" to identifier))

        adapter.register(
            RankTextViewHolder::class.java,
            RuleClickListener(this@PunchRankFragment),
            mapOf("identifier" to identifier)
        )

        adapter.register(RankItemViewHolder::class.java, object : MoreClickListener() {
            override fun onItemClick(_view: View, _position: Int) {
                // Each rank item row must carry its UserInfo in the view tag; the cast fails if
                // the tag is missing or of another type.
                val user = _view.tag as UserInfo
                ProfileActivity.launch(requireActivity(), this@PunchRankFragment.identifier, user)
            }
        }, mapOf("identifier" to identifier))

        adapter.attachTo(recyclerView)

        // The spinner takes the coterie theme colour only when the cache has one; otherwise it
        // keeps its default colours.
        SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color()?.let { color ->
            refresh.setColorSchemeColors(color)
        }


        refresh.setOnRefreshListener {
            reload()
        }

        adapter.removeAllData()

        reload()
        recyclerView.addOnScrollListener(loadMoreListener)
    }

    /**
     * Used by pull-to-refresh. Clearing before resetting page matters because renderRankList adds
     * the header, count text and divider only when page is 1.
     */
    private fun reload() {
        adapter.removeAllData()
        page = 1
        requestRankList()
    }

    /**
     * Leaves page as it is, so it requests the page renderRankList last advanced to and appends to
     * the existing rows.
     */
    override fun onRefresh2() {
        isLoadingPage = true
        requestRankList()
    }

    private fun requestRankList() {
        "requestApi".logErrorDefaultTag()
        // For example, position "1" gives month; any value other than 0, 1 or 2 falls back to
        // total.
        val type = when (position) {
            "0" -> {
                "week"
            }
            "1" -> {
                "month"
            }
            "2" -> {
                "total"
            }
            else -> {
                "total"
            }
        }

        punchViewModel.getRankList(identifier, activityId, type, page.toString())
            .subscribe({
                renderRankList(type, it)
                isLoadingPage = false
            }, {
                isLoadingPage = false
                refresh?.isRefreshing = false
                // Only a ServerThrowable is read. Only the "no_permission" code closes the
                // activity; every other code shows an error dialog and leaves the screen open.
                if (it !is ServerThrowable) return@subscribe
                if (it.error.error.code == "no_permission") {
                    // With a detail, the NoPermissionMsg is posted 200 ms later through the app
                    // handler, so it runs after finish has been called; without one, the plain
                    // message goes out on the EventBus at once.
                    if (it.error.error.message_detail != null) {
                        AppContext
                            .getHandler()
                            .postDelayed(NoPermissionRunnable(it.error.error.message_detail!!), 200)

                    } else {
                        EventBus.getDefault().post(PunchMessageEvent(it.error.error.message))
                    }
                    requireActivity().finish()
                } else {
                    MyApp.instance.showErrorDialog(
                        it.error.error.message,
                        identifier = identifier
                    )
                }
            }).bindToFragmentLifecycle(this)
    }

    private fun renderRankList(type: String, response: RankListResponse) {
        ("getRankList" + type + " success！~").logErrorDefaultTag()
        refresh?.isRefreshing = false
        // The header, participant count text and a 1 dp divider come before the items, on the
        // first page only.
        if (page == 1) {
            response.map?.let {
                // If the current user's own entry has no id, it is replaced with the session user
                // before the header is built.
                if (it.me?.id.isNullOrEmpty()) {
                    it.me = SessionStore.user
                }
                adapter.loadData(
                    RankHeader(it, type)
                )
            }

            adapter.loadData(RankText(response.dakaUserCount.toString(), type))
            adapter.loadData(
                Line(
                    1f.dp2px(),
                    0,
                    color(R.color.colorLineBg)
                )
            )
        }

        // Each item gets index + page * 6, computed before page is incremented: on page 1 the
        // first item gets 6, and on page 2 it gets 12.
        response.list?.forEachIndexed { index, item ->
            adapter.loadData(RankItem(item, type, index + (page * 6)))
        }
        // page advances even when the list is null or empty.
        hasMore = response.meta.more
        page++
    }


    override fun onScrolled2(recyclerView: RecyclerView?, dx: Int, dy: Int) {

    }

    /**
     * Holds the NoPermission detail so it can be posted with a delay; running it hands a
     * NoPermissionMsg to AppContext.post.
     */
    class NoPermissionRunnable(
        private val permission: NoPermission
    ) : Runnable {
        override fun run() {
            AppContext.post(
                NoPermissionMsg(
                    permission
                )
            )
        }
    }

    /**
     * A nested class, not an inner one, that reaches the fragment's private members through the
     * reference it is given.
     */
    class RuleClickListener(
        private val fragment: PunchRankFragment
    ) : MoreClickListener() {


        inner class RuleDetailCallback : Function1<RuleDetail, kotlin.Unit> {

            /**
             * Gives the dialog this fragment's identifier and the fetched rule, sets visible to
             * false, then shows it in the child fragment manager under the tag "dialog".
             */
            override fun invoke(ruleDetail: RuleDetail) {
                // 打开规则说明
                PunchScoreDescDialog().apply {
                    this.identifier = fragment.identifier
                    this.rule = ruleDetail
                    this.visible = false
                    this.show(fragment.childFragmentManager, "dialog")
                }
            }
        }

        /**
         * The dialog appears only when the view model invokes RuleDetailCallback with the fetched
         * rule.
         */
        override fun onItemClick(_view: View, _position: Int) {
            fragment.punchViewModel.getRuleDetail(
                fragment.identifier,
                fragment.activityId,
                RuleDetailCallback()
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
