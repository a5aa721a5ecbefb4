/*
 * Extension functions on MoreAdapter that find, insert, replace and remove items in its list, and
 * register the view holders of the post detail page. addFirstItem keeps a head of singleton items
 * in a fixed type order (Notices, BlockStr, CardPlaceholder, SpannableString, UploadProgress,
 * Coterie, ChildSpace, Public, SpaceActivity) and asks getHisPosition for the slot of each type.
 * Those insert and replace positions match the list only while every head type occurs at most once
 * and in that order. registerDetail reads the identifier from the injected map, and its click
 * listeners use it to look up the coterie in SingleCoterieCache before opening image or file
 * previews.
 */
package com.renrorel.german.extension

import android.app.Activity
import android.text.SpannableString
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.SettingPermissionGroup
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.BlockStr
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.LabelConfig
import com.renrorel.german.model.MemberSortTitle
import com.renrorel.german.model.Notices
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.SettingItemHeightDesc
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.model.SettingItemUser
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.UploadProgress
import com.renrorel.german.model.vo.ChildSpace
import com.renrorel.german.ui.home.coterie.feed.FilePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.ui.home.coterie.live.data.Public
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.widget.card.AudioAttachmentViewHolder
import com.renrorel.german.widget.card.AutoVideoHolder
import com.renrorel.german.widget.card.CardPlaceholder
import com.renrorel.german.widget.card.CoterieSettingTitleData
import com.renrorel.german.widget.card.FeedFileViewHolder
import com.renrorel.german.widget.card.GroupsDivide
import com.renrorel.german.widget.card.LinkCardHolder
import com.renrorel.german.widget.card.RightEdit
import com.renrorel.german.widget.card.Select
import com.renrorel.german.widget.card.TextAndAvatar
import com.renrorel.german.widget.card.TitleAndSubTitle
import com.renrorel.german.widget.card.TopicImageViewHolder
import com.renrorel.german.widget.card.TopicListViewHolder
import com.renrorel.german.widget.card.TopicTextHolder
import com.renrorel.german.widget.card.TopicTitleHolder
import com.renrorel.german.widget.card.VoteHolder
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.renrorel.german.extension.string as getString

/**
 * 列表适配器扩展
 */

/**
 * 根据设置项标题查找对应的position
 * @param target item实体中定义的标题
 * @return 如果没找到返回-1
 */
fun MoreAdapter.findIndexWithTitle(target: String): Int {
    // Scans in list order and returns at the first match, so with duplicate keys the lowest index
    // wins; each type is compared by its own key field, and items of unlisted types are skipped.
    this.list.forEachIndexed { index, item ->

        when (item) {
            is SettingItemRight -> {
                if (item.title == target) {
                    return index
                }
            }
            is SettingItemTitle -> {
                if (item.title == target) {
                    return index
                }
            }
            is SettingItemNormal -> {
                if (item.title == target) {
                    return index
                }
            }
            is MemberSortTitle -> {
                if (item.title == target) {
                    return index
                }
            }
            is LabelConfig -> {
                // LabelConfig is matched by its label id rather than by a title.
                if (item.label.id == target) {
                    return index
                }
            }
            is SettingItemHeightDesc -> {
                // SettingItemHeightDesc is matched by its action string.
                if (item.action == target) {
                    return index
                }
            }

            is SettingItemUser -> {
                if (item.title == target) {
                    return index
                }
            }
            is SettingItemSwitch -> {
                if (item.title == target) {
                    return index
                }
            }
            is SettingPermissionGroup -> {
                // Permission groups are matched by permissionName.
                if (item.permissionName == target) {
                    return index
                }
            }
            is CoterieSettingTitleData -> {

                if (item.title == target) {
                    return index
                }
            }
            is RightEdit -> {
                if (item.title == target) {
                    return index
                }
            }
            is GroupsDivide -> {
                if (item.title == target) {
                    return index
                }
            }
            is TextAndAvatar -> {
                // TextAndAvatar is matched by its text field.
                if (item.text == target) {
                    return index
                }
            }
            is TitleAndSubTitle -> {
                if (item.title == target) {
                    return index
                }
            }
            is Select -> {
                if (item.title == target) {
                    return index
                }
            }

            is String -> {
                // Plain String items are compared directly with the target.
                if (item == target) {
                    return index
                }
            }
        }
    }

    // Reached on an empty list or when nothing matched.
    return -1
}

/**
 * 该标题是否存在
 */
fun MoreAdapter.hasTitle(str: String): Boolean {
    // Only MemberSortTitle items are checked; other types with the same title do not count.
    this.list.forEach { item ->
        if (item is MemberSortTitle && item.title == str) {
            return true
        }
    }
    return false
}

/**
 * 插入item,已存在的就直接替换，Notices例外
 */
fun MoreAdapter.addFirstItem(data: Any) {
    // Each listed type is a singleton at the head of the list: if one already exists it is
    // replaced at the slot getHisPosition computes, otherwise it is inserted there.
    when (data) {
        is Notices -> {
            // Replace when a Notices item is present and the new one carries notices, insert when
            // none is present but notices exist, and remove every Notices item when the new one
            // has no notices.
            val exist = this.list.filterIsInstance<Notices>().isNotEmpty()
            val noData = data.notices.isNotEmpty()
            if (exist && noData) {
                // Replacing at getHisPosition works because the slot returned for Notices is
                // always 0, which is where it is inserted.
                replaceData(getHisPosition(data), data)
            } else if (noData) {
                loadData(getHisPosition(data), data)
            } else {
                this.list.filterIsInstance<Notices>().forEach {
                    removeData(it)
                }
            }
        }
        is CardPlaceholder ->
            if (this.list.filterIsInstance<CardPlaceholder>().isEmpty()) {
                loadData(getHisPosition(data), data)
            } else {
                replaceData(getHisPosition(data), data)
            }
        is SpannableString -> {
            if (this.list.filterIsInstance<SpannableString>().isEmpty()) {
                loadData(getHisPosition(data), data)
            } else {
                replaceData(getHisPosition(data), data)
            }
        }
        is UploadProgress -> {
            if (this.list.filterIsInstance<UploadProgress>().isEmpty()) {
                loadData(getHisPosition(data), data)
            } else {
                replaceData(getHisPosition(data), data)
            }
        }
        is Coterie -> {
            if (this.list.filterIsInstance<Coterie>().isEmpty()) {
                loadData(getHisPosition(data), data)
            } else {
                replaceData(getHisPosition(data), data)
            }
        }
        is ChildSpace -> {
            if (this.list.filterIsInstance<ChildSpace>().isEmpty()) {
                loadData(getHisPosition(data), data)
            } else {
                replaceData(getHisPosition(data), data)
            }
        }
        is Public -> {
            if (this.list.filterIsInstance<Public>().isEmpty()) {
                loadData(getHisPosition(data), data)
            } else {
                replaceData(getHisPosition(data), data)
            }
        }
        is SpaceActivity -> {
            if (this.list.filterIsInstance<SpaceActivity>().isEmpty()) {
                loadData(getHisPosition(data), data)
            } else {
                replaceData(getHisPosition(data), data)
            }
        }
        else -> {
            // Types not listed here, BlockStr included, are always inserted and never replaced, at
            // the slot from getHisPosition; for types that function does not know, that slot is 0.
            loadData(getHisPosition(data), data)
        }
    }
}

/**
 * 按固定的类型顺序，根据排在前面且已存在的类型计算插入位置
 */
fun MoreAdapter.getHisPosition(type: Any): Int {
    // Each flag is 1 when at least one item of that type is in the list and 0 otherwise; a type's
    // slot is the sum of the flags of all types ordered before it.
    val hasNotice = if (this.list.filterIsInstance<Notices>().isEmpty()) 0 else 1
    val hasSettingGuide = if (this.list.filterIsInstance<BlockStr>().isEmpty()) 0 else 1
    val hasPlaceHolder = if (this.list.filterIsInstance<CardPlaceholder>().isEmpty()) 0 else 1
    val hasTitle = if (this.list.filterIsInstance<SpannableString>().isEmpty()) 0 else 1
    val hasUploadProgress = if (this.list.filterIsInstance<UploadProgress>().isEmpty()) 0 else 1
    val hasCoterie = if (this.list.filterIsInstance<Coterie>().isEmpty()) 0 else 1
    val hasChildSpace = if (this.list.filterIsInstance<ChildSpace>().isEmpty()) 0 else 1
    val hasPublic = if (this.list.filterIsInstance<Public>().isEmpty()) 0 else 1
    // Example: with a Notices and a Coterie present and no other head types, a ChildSpace gets 1 +
    // 0 + 0 + 0 + 0 + 1 = 2, just after them; replacing the Coterie targets slot 1, which is its
    // index only if the head types keep this order.
    return when (type) {
        is Notices -> {
            0
        }
        is BlockStr -> {
            hasNotice
        }
        is CardPlaceholder -> {
            hasNotice + hasSettingGuide
        }
        is SpannableString -> {
            hasNotice + hasSettingGuide + hasPlaceHolder
        }
        is UploadProgress -> {
            hasNotice + hasSettingGuide + hasPlaceHolder + hasTitle
        }
        is Coterie -> {
            hasNotice + hasSettingGuide + hasPlaceHolder + hasTitle + hasUploadProgress
        }
        is ChildSpace -> {
            hasNotice + hasSettingGuide + hasPlaceHolder + hasTitle + hasUploadProgress + hasCoterie
        }
        is Public -> {
            hasNotice + hasSettingGuide + hasPlaceHolder + hasTitle + hasUploadProgress + hasCoterie + hasChildSpace
        }
        is SpaceActivity -> {
            hasNotice + hasSettingGuide + hasPlaceHolder + hasTitle + hasUploadProgress + hasCoterie + hasChildSpace + hasPublic
        }
        else -> 0
    }
}

// return -1 if not exist
fun MoreAdapter.indexOfUploadProgress(): Int {
    // Only the leading slice from subListSafe(0, 6) is searched, so an UploadProgress further down
    // yields -1; the index returned is that of the first equal item in the full list.
    list.subListSafe(0, 6).filterIsInstance<UploadProgress>().forEach {
        return list.indexOf(it)
    }
    return -1
}

fun MoreAdapter.hasSettingGuide(): Int {
    // Returns the index of the first CardPlaceholder within the same leading slice, or -1 if there
    // is none.
    list.subListSafe(0, 6).filterIsInstance<CardPlaceholder>().forEach {
        return list.indexOf(it)
    }
    return -1
}

fun MoreAdapter.removeDatas(dates: List<Any>) {
    // Entries not in the list are skipped; each entry removes only the first equal item, so
    // duplicates in the adapter stay behind.
    dates.forEach { date ->
        if (list.contains(date)) {
            removeData(list.indexOf(date))
        }
    }
}

/**
 * 动态详情页使用的通用注册文件
 */

fun MoreAdapter.registerDetail(injectValueMap: Map<String, Any>) {
    // A missing identifier becomes an empty string; both click listeners below capture it for
    // their coterie lookups.
    val identifier = injectValueMap["identifier"]?.toString() ?: ""
    logDebug("registerDetail", "identifier=$identifier")
    // TopicTitleHolder and AudioAttachmentViewHolder are registered without the injected map.
    register(TopicTitleHolder::class.java)

    register(TopicTextHolder::class.java, injectValue = injectValueMap)

    register(
        TopicImageViewHolder::class.java,
        object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                super.onItemClick(view, position)
                when (view.id) {
                    R.id.gif, R.id.trueImage -> {
                        // Taps are refused with a toast while the cached coterie's space is
                        // blocked; an uncached coterie lets the preview open.
                        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                        if (coterie?.space?.blocked == true) {
                            ToastUtils.show(R.string.try_after_unblocked.getString())
                            return
                        }

                        // If either tag is missing or of another type, the tap is ignored.
                        val imageWidth = view.getTag(R.id.image_width) as? Int ?: return
                        val imageData = view.getTag(R.id.image_data) as? AttachmentImage ?: return
                        val previews = mutableListOf<PhotoPreViewBean>()
                        // The preview gallery holds every AttachmentImage in the adapter, in list
                        // order, and opens at the tapped image's url.
                        this@registerDetail.list.filterIsInstance<AttachmentImage>().forEach {
                            previews.add(PhotoPreViewBean(it.url, it.original_pic, it.filesize))
                        }
                        PhotoPreviewActivity.launcher.start(
                            view.context as Activity,
                            previews,
                            imageData.url,
                            if (imageWidth > 0) {
                                ImageUrlUtils.ossResizeSuffixCapped(
                                    imageWidth,
                                    imageData.width,
                                    imageData.height
                                )
                            } else {
                                null
                            }
                        )
                    }
                }
            }
        },
        injectValueMap
    )

    register(
        TopicListViewHolder::class.java,
        injectValue = injectValueMap
    )

    register(
        AudioAttachmentViewHolder::class.java
    )

    register(
        LinkCardHolder::class.java,
        injectValue = injectValueMap
    )

    register(
        AutoVideoHolder::class.java,
        injectValue = injectValueMap
    )

    register(
        FeedFileViewHolder::class.java,
        object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                super.onItemClick(view, position)
                // When login is needed, the helper handles the redirect and the tap stops here.
                if ((view.context as AppCompatActivity).redirectToLoginIfNeeded()) {
                    return
                }
                val file = view.tag as AttachmentFile
                // Files marked isPreview do not open.
                if (file.isPreview) {
                    return
                }
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)

                if (coterie?.space?.blocked == true) {
                    ToastUtils.show(R.string.try_after_unblocked.getString())
                    return
                }
                // The preview needs the space identifier, so nothing opens when the coterie or its
                // space is not cached.
                coterie?.space?.let {
                    FilePreviewActivity.launcher.launch(view.context as Activity, file, it.identifier)
                }
            }
        }
    )
    register(
        VoteHolder::class.java,
        injectValue = injectValueMap
    )
}

fun MoreAdapter.setItems(data: Any) {
    // Clears the list first, so data replaces the current items instead of being appended to them.
    removeAllData()
    loadData(data)
}

/**
 * Shows the punch card for [spaceActivity], or removes it when there is none.
 */
fun MoreAdapter.setPunchActivity(spaceActivity: SpaceActivity? = null) {
    // Calling with no argument takes the removal branch.
    if (spaceActivity == null) {
        removePunch()
    } else {
        addPunch(spaceActivity)
    }
}
