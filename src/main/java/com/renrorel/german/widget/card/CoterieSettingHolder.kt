/*
 * Builds a space's settings screen as rows in an embedded TopicDetailRecyclerView. The rows are a
 * name title and the name text, a theme color picker shown only to viewers who are not plain
 * members and not expired, and a description title followed by the space's description rendered as
 * a topic. The adapter is created lazily on first access, registers its item holders with the
 * injected identifier and attaches itself to the recycler view. A bind with payloads only forwards
 * the latest AudioStateEvent. A bind without payloads clears every row and rebuilds the list.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.registerDetail
import com.renrorel.german.extension.detailAudio
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.model.Division
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemText
import com.renrorel.german.model.Topic
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.home.coterie.setting.CoterieNameActivity
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.action.MoreClickListener
import com.werb.library.annotation.MoreInject
import com.werb.library.link.RegisterItem

@LayoutID(R.layout.layout_space_desc_recyclerview)
class CoterieSettingHolder(containerView: View) : MoreViewHolder<CoterieInfo>(containerView) {
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Filled by the library's injection under the key "identifier". The adapter registrations
     * below pass this key on to their own holders.
     */
    @field:MoreInject("identifier")
    private var coterieIdentifier: String = ""

    val identifier: String
        get() = coterieIdentifier

    private val context = containerView.context

    /**
     * Read from SingleCoterieCache on first access and then kept, so later changes to the cache
     * are not seen by this holder.
     */
    private val coterieDetailLazy = lazy { SingleCoterieCache.getCoterie(identifier) }
    private val coterieDetailResponse: CoterieDetailResponse?
        get() = coterieDetailLazy.value

    // Caches looked-up child views by id
    override fun a(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            val root = containerView ?: return null
            view = root.findViewById(id)
            cache[id] = view
        }
        return view
    }

    override fun bindData(data: CoterieInfo, payloads: List<Any>) {
        // Reading adapter here also triggers its lazy creation.
        if ((a(ViewIds.recyclerView) as TopicDetailRecyclerView).adapter == null) {
            (a(ViewIds.recyclerView) as TopicDetailRecyclerView).attachAdapter(adapter)
        }
        // Partial updates only pass the last AudioStateEvent to the adapter. If no such event is
        // present, the method returns without touching the rows.
        if (payloads.isNotEmpty()) {
            adapter.detailAudio(payloads.asSequence().filter { it is AudioStateEvent }
                .lastOrNull() as? AudioStateEvent ?: return)
            return
        }
        // Clearing first keeps a rebind from appending duplicate rows.
        adapter.removeAllData()
        adapter.loadData(SettingItemRight(context.string(R.string.space_name), "", false))
        // The last argument is true whenever the viewer's role is not member, which also happens
        // when me is null.
        adapter.loadData(
            SettingItemText(
                data.coterieDetailResponse.space?.name ?: "",
                context.color(R.color.colorContentText),
                16f,
                data.coterieDetailResponse.me?.role != UserRole.member
            )
        )

        adapter.loadData(
            Division(
                context.color(R.color.colorWindowBg),
                context.getDimenPixelSize(R.dimen.dimen_10),
                false
            )
        )

        // A null me passes both checks, so the theme section is shown in that case as well.
        if (data.coterieDetailResponse.me?.role != UserRole.member && data.coterieDetailResponse.me?.expired != true) {
            adapter.loadData(SettingItemRight(context.string(R.string.space_theme), "", false))
            // This item is drawn by ColorPickerHolder, which is registered in the adapter below.
            adapter.loadData(data.colorResponse)
            adapter.loadData(
                Division(
                    context.color(R.color.colorWindowBg),
                    context.getDimenPixelSize(R.dimen.dimen_10),
                    false
                )
            )
        }
        adapter.loadData(
            SettingItemRight(
                context.string(R.string.space_desc),
                "",
                data.coterieDetailResponse.me?.role != UserRole.member
            )
        )
        // The description topic appears only when space is present. A missing description falls
        // back to a placeholder string.
        val space = data.coterieDetailResponse.space
        if (space != null) {
            (a(ViewIds.recyclerView) as TopicDetailRecyclerView).showTopic(
                Topic().apply {
                    body = space.description ?: MyApp.instance.string(R.string.space_setting_desc_null)
                    attachments = space.attachments
                    excerpt = space.formatDescription() ?: ""
                },
                space, isCollapse = false, delTopic = false
            )
        }
    }

    /**
     * Built on first access, so the registrations capture the identifier value held at that
     * moment.
     */
    private val adapterLazy = lazy {
        MoreAdapter().apply {
            userSoleRegister()
            registerDetail(mapOf("identifier" to identifier))
            register(
                RegisterItem(
                    R.layout.layout_coterie_setting_desc_right_title,
                    CoterieRightItemHolder::class.java,
                    null,
                    mapOf("identifier" to identifier)
                )
            )
            register(TextRightArrowHolder::class.java, object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    // Expired members see a toast instead of opening the name editor.
                    if (coterieDetailResponse?.me?.expired == true) {
                        ToastUtils.showToast(
                            MyApp.instance,
                            MyApp.instance.string(R.string.not_pay_watch_limit)
                        )
                        return
                    }
                    // The cast requires the holder's view to have been inflated with an Activity
                    // context.
                    CoterieNameActivity.launcher.launch(context = context as Activity, identifier = identifier)
                }
            }, mapOf("identifier" to identifier))
            register(ColorPickerHolder::class.java)
            attachTo(containerView.findViewById<TopicDetailRecyclerView>(R.id.recyclerView))
        }
    }
    private val adapter: MoreAdapter by adapterLazy
}
