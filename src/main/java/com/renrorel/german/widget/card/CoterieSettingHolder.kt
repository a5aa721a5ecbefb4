package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.addLoading
import com.renrorel.german.extension.detailAudio
import com.renrorel.german.extension.getColor2
import com.renrorel.german.extension.getDimenPixelSize
import com.renrorel.german.extension.getString3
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
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_space_desc_recyclerview)
class CoterieSettingHolder(containerView: View) : c_2<CoterieInfo>(containerView) {
    private var viewCache: HashMap<Int, View?>? = null

    @field:com.werb.library.b.a_2(a = "identifier")
    private var coterieIdentifier: String = ""

    val identifier: String
        get() = coterieIdentifier

    private val context = containerView.context

    /**
     * The lookup runs once, on first access, using the identifier as it is at that moment.
     */
    private val coterieDetailLazy = lazy { SingleCoterieCache.getCoterie(identifier) }
    private val coterieDetailResponse: CoterieDetailResponse?
        get() = coterieDetailLazy.value

    // Caches looked-up child views by id
    override fun a(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            val root = a() ?: return null
            view = root.findViewById(id)
            cache[id] = view
        }
        return view
    }

    override fun a(data: CoterieInfo, payloads: List<Any>) {
        // The adapter is attached only on the first bind, so later binds reuse it.
        if ((a(ViewIds.recyclerView) as TopicDetailRecyclerView).adapter == null) {
            (a(ViewIds.recyclerView) as TopicDetailRecyclerView).attachAdapter(adapter)
        }
        // A partial refresh only updates audio state from the last AudioStateEvent payload and
        // never rebuilds the rows. With payloads but no such event, it returns without doing
        // anything.
        if (payloads.isNotEmpty()) {
            detailAudio(adapter, payloads.asSequence().filter { it is AudioStateEvent }
                .lastOrNull() as? AudioStateEvent ?: return)
            return
        }
        // Clears the list so that each full bind rebuilds every row from scratch.
        adapter.c()
        adapter.b(SettingItemRight(context.getString3(R.string.space_name), "", false))
        adapter.b(
            SettingItemText(
                data.coterieDetailResponse.space?.name ?: "",
                context.getColor2(R.color.colorContentText),
                16f,
                data.coterieDetailResponse.me?.role != UserRole.member
            )
        )

        adapter.b(
            Division(
                context.getColor2(R.color.colorWindowBg),
                context.getDimenPixelSize(R.dimen.dimen_10),
                false
            )
        )

        // The theme picker and its divider are shown only to non-members whose access has not
        // expired.
        if (data.coterieDetailResponse.me?.role != UserRole.member && data.coterieDetailResponse.me?.expired != true) {
            adapter.b(SettingItemRight(context.getString3(R.string.space_theme), "", false))
            adapter.b(data.colorResponse)
            adapter.b(
                Division(
                    context.getColor2(R.color.colorWindowBg),
                    context.getDimenPixelSize(R.dimen.dimen_10),
                    false
                )
            )
        }
        adapter.b(
            SettingItemRight(
                context.getString3(R.string.space_desc),
                "",
                data.coterieDetailResponse.me?.role != UserRole.member
            )
        )
        val space = data.coterieDetailResponse.space
        if (space != null) {
            (a(ViewIds.recyclerView) as TopicDetailRecyclerView).showTopic(
                Topic().apply {
                    // Falls back to a placeholder text when the space has no description.
                    body = space.description ?: MyApp.APP.getString3(R.string.space_setting_desc_null)
                    attachments = space.attachments
                    excerpt = space.formatDescription() ?: ""
                },
                space, isCollapse = false, delTopic = false
            )
        }
    }

    /**
     * Built lazily so that the identifier, which is injected under the key "identifier", is
     * already set before it is captured in the holder arguments.
     */
    private val adapterLazy = lazy {
        MoreAdapter().apply {
            e()
            addLoading(this, mapOf("identifier" to identifier))
            a(
                com.werb.library.d.e(
                    R.layout.layout_coterie_setting_desc_right_title,
                    CoterieRightItemHolder::class.java,
                    null,
                    mapOf("identifier" to identifier)
                )
            )
            a(TextRightArrowHolder::class.java, object : com.werb.library.a.a_2 {
                override fun a(view: View, position: Int) {
                    // Expired users see a toast instead of opening the name screen.
                    if (coterieDetailResponse?.me?.expired == true) {
                        ToastUtils.showToast(
                            MyApp.APP,
                            MyApp.APP.getString3(R.string.not_pay_watch_limit)
                        )
                        return
                    }
                    // Assumes the holder's context is an Activity; any other context makes this
                    // cast throw.
                    CoterieNameActivity.launcher.launch(context = context as Activity, identifier = identifier)
                }
            }, mapOf("identifier" to identifier))
            com.werb.library.d.b.a_2.a(this, ColorPickerHolder::class.java)
            a(containerView.findViewById<TopicDetailRecyclerView>(ViewIds.recyclerView))
        }
    }
    private val adapter: MoreAdapter by adapterLazy
}
