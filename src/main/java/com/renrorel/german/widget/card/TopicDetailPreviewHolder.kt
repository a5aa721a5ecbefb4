/*
 * Shows a topic detail as a preview inside a height-capped layout. The detail's blocks are
 * flattened into a list of items with Division spacers between them and loaded into a nested
 * vertical RecyclerView. buildItems picks each spacer height from the type of a block and the
 * block before it, and expands TopicList blocks into one ListItem per entry. The inner adapter is
 * created lazily on the first bind and is cleared and refilled on every bind. When the container
 * reports that it reached its maximum height, the ivLayer overlay is shown.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.registerDetail
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Division
import com.renrorel.german.model.ListItem
import com.renrorel.german.model.TextType
import com.renrorel.german.model.TopicDetail
import com.renrorel.german.model.TopicList
import com.renrorel.german.model.TopicText
import com.renrorel.german.widget.MaxHeightRelativeLayout
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_view_topic_detail_preview_body.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.werb.library.link.RegisterItem

@LayoutID(R.layout.layout_view_topic_detail_preview_body)
class TopicDetailPreviewHolder(containerView: View) : MoreViewHolder<TopicDetail>(containerView) {
    private val context: Context = containerView.context

    /**
     * Set through MoreInject under the key identifier. The private setter means this class never
     * writes it, and the value is handed to registerDetail.
     */
    @field:MoreInject("identifier")
    var identifier: String = ""
        private set

    /**
     * Created on first use in bindData, so identifier is read at that moment; values injected
     * later do not reach the inner adapter.
     */
    private val adapter by lazy {
        MoreAdapter().apply {
            registerDetail(mutableMapOf("identifier" to identifier))
            register(RegisterItem(R.layout.layout_division, DivisionViewHolder::class.java))
            attachTo(recyclerBody)
        }
    }

    init {
        // Nested scrolling is turned off so the inner list does not run nested scrolling together
        // with its parent.
        recyclerBody.isNestedScrollingEnabled = false
        recyclerBody.layoutManager = LinearLayoutManager(context)
    }

    override fun bindData(data: TopicDetail, payloads: List<Any>) {
        //清空原有的Adapter中的item
        adapter.removeAllData()

        // Items are appended one at a time, so the adapter order matches the order of spacers and
        // blocks from buildItems.
        buildItems(data).forEach {
            if (it is AttachmentVideo) {
                // 不自动播放
                it.autoPlay = false
            }
            adapter.loadData(it)
        }

        // The callback is posted to the main handler so the overlay change runs after the current
        // measure pass, not during it. The overlay is shown when the maximum height is reached and
        // hidden otherwise.
        rlContentShow.setOnMaxHeightListener(object :
            MaxHeightRelativeLayout.MaxHeightListener {
            override fun onMaxHeightMeasured(reached: Boolean) {
                MyApp.handler.post {
                    if (reached) {
                        ivLayer?.visibility = View.VISIBLE
                    } else {
                        ivLayer?.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Returns spacers and blocks in display order. A dimen_10 spacer comes first and last, and
     * each non-null block is preceded by a spacer chosen from it and its predecessor, then
     * followed by the block itself.
     */
    private fun buildItems(detail: TopicDetail): MutableList<Any> {
        val items = mutableListOf<Any>()

        (Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_10), false)).let {
            items.add(it)
        }

        for (index in 0 until detail.list.size()) {
            // Null blocks are skipped but still act as the predecessor of the next block. A
            // following P text then falls into the else branch and gets a dimen_14 spacer.
            val item = detail.list[index] ?: continue

            // The first block gets no spacer of its own, only the leading dimen_10 one.
            if (index > 0) {
                val preItem = detail.list[index - 1]
                when (item) {
                    is TopicText -> {
                        // Text blocks of types other than QUOTE, P, H1 and H2 get no spacer. For
                        // those four types, the spacer is dimen_14 after a QUOTE or P text,
                        // dimen_8 after an H1 or H2, none after a text of another type, dimen_12
                        // after any attachment, and dimen_14 otherwise. Example: H1 followed by P
                        // gives dimen_8.
                        when (item.type) {
                            TextType.QUOTE,
                            TextType.P,
                            TextType.H1,
                            TextType.H2 -> when (preItem) {
                                is TopicText -> {
                                    when (preItem.type) {
                                        TextType.QUOTE,
                                        TextType.P -> Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_14), false).let {
                                            items.add(it)
                                        }
                                        TextType.H1,
                                        TextType.H2 -> Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_8), false).let {
                                            items.add(it)
                                        }
                                        else -> {
                                        }
                                    }

                                }
                                is AttachmentImage,
                                is AttachmentFile,
                                is AttachmentVideo,
                                is AttachmentAudio -> {
                                    Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_12), false).let {
                                        items.add(it)
                                    }
                                }
                                else -> {
                                    Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_14), false).let {
                                        items.add(it)
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
                    is AttachmentImage,
                    is AttachmentFile,
                    is AttachmentVideo,
                    is AttachmentAudio -> {
                        // Any attachment block is preceded by a dimen_12 spacer, whatever came
                        // before it.
                        Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_12), false).let {
                            items.add(it)
                        }
                    }
                    else -> {
                        // Every other block type, TopicList included, gets dimen_14.
                        Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_14), false).let {
                            items.add(it)
                        }
                    }
                }
            }

            // A TopicList is not added itself. Each entry becomes a ListItem carrying its index
            // and the list's type, with dimen_8 spacers between entries but not before the first.
            // Example: three entries give ListItem 0, spacer, ListItem 1, spacer, ListItem 2. An
            // empty list adds nothing after its preceding spacer.
            if (item is TopicList) {
                for (idx in 0 until item.list.size) {
                    val str = item.list[idx]
                    if (idx > 0) {
                        Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_8), false).let { itD ->
                            items.add(itD)
                        }
                    }

                    ListItem(idx, str, item.type).let { itL ->
                        items.add(itL)
                    }
                }
            } else {
                items.add(item)
            }
        }

        (Division(color(context, R.color.colorWindowBg), getDimenPixelSize(context, R.dimen.dimen_10), false)).let {
            // The trailing spacer matches the leading one, so the content is padded equally at the
            // top and bottom.
            items.add(it)
        }

        return items
    }
}
