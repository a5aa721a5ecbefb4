/*
 * Shows a topic's attachments (images, files, videos and a "more" tile) in a three-column grid
 * driven by a MoreAdapter, and turns taps on image and file items into preview screens.
 * bindAttachments stores the coterie identifier and topic, which the click listeners read later,
 * and builds the adapter on first use. Both listeners check SingleCoterieCache first and stop with
 * a toast when the space is blocked. File taps on a favorited topic go through
 * CoterieViewModel.enterCoterie before the preview opens.
 */
package com.renrorel.german.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.FilePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.widget.card.AttachmentVideoHolder
import com.renrorel.german.widget.card.AutoVideoHolder
import com.renrorel.german.widget.card.FeedFileViewHolder
import com.renrorel.german.widget.card.FileAttachmentHolder
import com.renrorel.german.widget.card.ImageAttachmentHolder
import com.renrorel.german.widget.card.MoreAttachmentViewHolder
import com.renrorel.german.widget.diff.AttachmentDiffCallback
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.MultiLink
import com.werb.library.link.RegisterItem

/**
 * AttachmentRecyclerView is a RecyclerView with [MoreAdapter].
 */
@Suppress("UNCHECKED_CAST")
class AttachmentRecyclerView : BlackRecyclerView {

    /**
     * Built lazily on the first bindAttachments call, by which time the listener fields declared
     * below are initialized and identifier already holds the bound value. The injectValue maps are
     * evaluated once here, so holders receive the identifier from that first bind.
     */
    private val mAdapterLazy = lazy {
        MoreAdapter().apply {
            register(
                RegisterItem(
                    R.layout.layout_feed_attachment_image, ImageAttachmentHolder::class.java,
                    imageClickListener
                )
            )

            register(
                RegisterItem(
                    R.layout.layout_feed_attachment_more, MoreAttachmentViewHolder::class.java,
                    injectValue = mapOf("identifier" to identifier)
                )
            )

            // Files and videos pick their layout per item: the single-item flag selects the
            // one-file or auto-playing video holder, otherwise the grid-cell holder is used.
            multiRegister(object : MultiLink<AttachmentFile>() {
                override fun link(data: AttachmentFile): RegisterItem {
                    return if (data.isOne) {
                        RegisterItem(R.layout.layout_feed_one_file, FeedFileViewHolder::class.java, fileClickListener)
                    } else {
                        RegisterItem(R.layout.layout_feed_attachment_file, FileAttachmentHolder::class.java, fileClickListener)
                    }
                }
            })
            multiRegister(object : MultiLink<AttachmentVideo>() {
                override fun link(data: AttachmentVideo): RegisterItem {
                    return if (data.one) {
                        RegisterItem(
                            R.layout.layout_feed_auto_video,
                            AutoVideoHolder::class.java, injectValue = mapOf("identifier" to identifier)
                        )

                    } else {
                        RegisterItem(
                            R.layout.layout_feed_attachment_video,
                            AttachmentVideoHolder::class.java, injectValue = mapOf("identifier" to identifier)
                        )
                    }
                }
            })
            attachTo(this@AttachmentRecyclerView)
        }
    }

    /**
     * Spacing decorations of 6dp for two and three columns; keeping one instance each lets
     * bindAttachments remove exactly the object it added earlier.
     */
    private val twoItemLazy = lazy {
        val space = dp2px(context, 6f)
        SpaceItemDecoration(space, 2)
    }

    private val threeItemLazy = lazy {
        val space = dp2px(context, 6f)
        SpaceItemDecoration(space, 3)
    }

    private var identifier: String = ""
    private var topic: Topic? = null

    private val imageClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, viewType: Int) {
            super.onItemClick(view, viewType)
            val context = this@AttachmentRecyclerView.context
            val coterieResponse = SingleCoterieCache.instance.getCoterie(identifier)
            if (coterieResponse?.space?.blocked == true) {
                ToastUtils.showToast(context, context.string(R.string.try_after_unblocked))
                return
            }
            // Holders supply the tapped image and an integer through view tags; a missing topic,
            // image map or tag ends the click silently.
            val images = topic?.attachments?.images ?: return
            val index = view.getTag(R.id.image_width) as? Int ?: return
            val image = view.getTag(R.id.image_data) as? AttachmentImage ?: return

            val list = ArrayList<PhotoPreViewBean>()
            // Keys are sorted as integers so the order follows the map's numbering: keys "10",
            // "2", "1" give 1, 2, 10, where a string sort would give "1", "10", "2".
            images.toSortedMap(IntKeyComparator()).values
                .forEach {
                    list.add(PhotoPreViewBean(it.url, it.original_pic, it.filesize))
                }

            // The last argument is null when index is zero or negative; otherwise it is a resize
            // suffix built from index and the image's width and height.
            PhotoPreviewActivity.launcher.start(
                context as Activity, list,
                image.url,
                if (index <= 0) null else
                    ImageUrlUtils.ossResizeSuffixCapped(index, image.width, image.height)
            )
        }
    }

    private val fileClickListener = object : MoreClickListener() {

        override fun onItemClick(view: View, viewType: Int) {
            // The holder must tag its view with the AttachmentFile; any other tag makes this cast
            // throw.
            val file = view.tag as AttachmentFile

            val context = this@AttachmentRecyclerView.context
            val coterieResponse = SingleCoterieCache.instance.getCoterie(identifier)
            if (coterieResponse?.space?.blocked == true) {
                ToastUtils.showToast(context, context.string(R.string.try_after_unblocked))
                return
            }
            // Favorited topics enter the coterie through the view model before the preview opens;
            // other topics open the preview directly.
            if (topic?.favorite == true) {
                spaceEnter(identifier, file = file)
            } else {
                FilePreviewActivity.launcher.launch(context as Activity, file, identifier)
            }
        }
    }

    /**
     * Scoped to the hosting activity, so views in that activity share one CoterieViewModel; the
     * context must be an AppCompatActivity or the cast throws.
     */
    private val coterieViewModelLazy = lazy {
        ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java)
    }

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) : super(
        context, attrs,
        defStyle
    )

    /**
     * @param identifier Coterie.identifier
     */
    fun bindAttachments(identifier: String, attachmentsList: List<Any>, topic: Topic?) {
        // The fields are written first because both click listeners read identifier and topic when
        // tapped, and the adapter's first build reads identifier.
        this.identifier = identifier
        this.topic = topic
        if (adapter == null) {
            adapter = getMAdapter()
        }
        // Both decorations are removed on each bind so rebinding the same view never stacks
        // spacing; the three-column one is added back only for a non-empty list.
        removeItemDecoration(getTwoItem())
        removeItemDecoration(getThreeItem())
        if (attachmentsList.isEmpty()) {
            visibility = View.GONE
        } else {

            visibility = View.VISIBLE
            // A new three-column GridLayoutManager replaces any previous one on every non-empty
            // bind.
            layoutManager = GridLayoutManager(context, 3)
            addItemDecoration(getThreeItem())
            getMAdapter().refresh(0, attachmentsList, AttachmentDiffCallback::class.java)
        }
    }

    /**
     * Asks CoterieViewModel to enter the coterie and acts in its callback: with a file it opens
     * the file preview; otherwise, when the returned space exists, it shows a join dialog if the
     * response's me is null, opens the topic's detail screen if a topic was given, or else opens
     * the home screen on that space.
     */
    private fun spaceEnter(
        identifier: String,
        topic: Topic? = null,
        file: AttachmentFile? = null
    ) {
        getCoterieViewModel().enterCoterie(identifier) {
            if (file != null) {
                FilePreviewActivity.launcher.launch(context as Activity, file,
                    identifier)
            } else {
                val newSpace = it.space
                if (newSpace != null) {
                    if (it.me == null) {
                        context.showJoinSpaceDialog(identifier)
                    } else {
                        if (topic != null) {
                            CoterieDetailActivity.Navigator.launch(
                                context as Activity, newSpace.identifier,
                                topic.id, from = "from_notify"
                            )
                        } else {
                            NewHomeActivity.startWithCoterie(
                                context as Activity,
                                newSpace,
                                fromSpaceEnter = true
                            )
                        }
                    }
                }
            }
        }
    }

    private fun getCoterieViewModel() = coterieViewModelLazy.value

    private fun getMAdapter() = this.mAdapterLazy.value

    private fun getThreeItem() = this.threeItemLazy.value

    private fun getTwoItem() = this.twoItemLazy.value


    // image map keys are numeric strings, ordered by their int value
    private class IntKeyComparator<T> : Comparator<T> {
        override fun compare(p0: T, p1: T) = compareValues(
            (p0 as String).toInt(), (p1 as String).toInt()
        )
    }
}
