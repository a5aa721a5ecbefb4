/*
 * Click listeners attached to parts of a feed card, each built with the holder and data it needs.
 * On a click, the partition and goods listeners first read the holder's coterie detail through
 * detailResponseOf. If that space is blocked they show a toast and stop; otherwise they take the
 * host activity from the holder's container view context and open the target screen. The three
 * goods listeners inherit FeedGoodsClickListener's behaviour unchanged. SelfTipClickListener keeps
 * no state.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View
import com.renrorel.german.AppNavigator
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.model.Label
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.mall.model.GoodsList
import com.renrorel.german.utils.showToast
import com.werb.library.MoreViewHolder

/*
 * The click listeners of the topic feed card (CoterieFeedViewHolder): its goods, partition,
 * label, highlight avatar and the tip button on one's own topic.
 */

/** A tap on a label of a feed card. */
interface OnLabelClickListener {
    fun onLabelClick(label: Label)
}

/** Opens the partition's feed of the card's topic, unless the coterie is blocked. */
class FeedPartitionClickListener(
    private val holder: MoreViewHolder<*>,
    private val content: CharSequence,
    private val topic: Topic
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // With no partition on the topic there is nothing to open, and the tap is dropped without
        // a toast.
        val partition = topic.partition ?: return
        // Only an explicit true blocks the tap. A missing detail or space lets it through, and
        // unlike the goods listener there is no fallback to topic.space.
        if (holder.detailResponseOf()?.space?.blocked == true) {
            MyApp.instance.showToast(MyApp.instance.string(R.string.try_after_unblocked))
            return
        }
        // A context that is not an Activity drops the tap silently.
        val activity = holder.containerView.context as? Activity ?: return
        AreaFeedActivity.start(activity, holder.identifier, partition)
    }
}

/** Opens the detail page of the first goods of a feed card, unless the coterie is blocked. */
open class FeedGoodsClickListener(
    private val goodsList: GoodsList,
    private val holder: MoreViewHolder<*>,
    private val topic: Topic
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only the first goods is ever opened; an empty list ignores the tap.
        val goods = goodsList.goods.firstOrNull() ?: return
        // If the holder has no detail, the topic's own space is used, so cards bound without a
        // detail still get the blocked check.
        val coterie = holder.detailResponseOf()?.space ?: topic.space
        if (coterie?.blocked == true) {
            MyApp.instance.showToast(MyApp.instance.string(R.string.try_after_unblocked))
            return
        }
        // This listener requires an AppBaseActivity, which is stricter than the plain Activity the
        // other listeners accept.
        val activity = holder.containerView.context as? AppBaseActivity ?: return
        // The goods' own identifier wins over the holder's, and goodsId is passed as text.
        AppNavigator.openGoodsDetail(activity, goods.goodsId.toString(), goods.identifier ?: holder.identifier)
    }
}

/** The buy button of the big goods card. */
class GoodsBuyClickListener(goodsList: GoodsList, holder: MoreViewHolder<*>, topic: Topic) :
    FeedGoodsClickListener(goodsList, holder, topic)

/** The small goods card (a single goods). */
class SmallGoodsClickListener(goodsList: GoodsList, holder: MoreViewHolder<*>, topic: Topic) :
    FeedGoodsClickListener(goodsList, holder, topic)

/** The big goods card. */
class BigGoodsClickListener(goodsList: GoodsList, holder: MoreViewHolder<*>, topic: Topic) :
    FeedGoodsClickListener(goodsList, holder, topic)

/** Opens the profile of the member who highlighted the topic. */
class HighlightAvatarClickListener(
    private val member: UserInfo,
    private val holder: MoreViewHolder<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = holder.containerView.context as? Activity ?: return
        // The holder's identifier names the space whose profile opens.
        ProfileActivity.launch(activity, holder.identifier, member)
    }
}

/** The tip button on one's own topic: members cannot tip themselves. */
class SelfTipClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        MyApp.instance.showToast(MyApp.instance.string(R.string.tuo_ta_support_myself))
    }

    companion object {
        /**
         * One shared instance serves every card, since the listener holds nothing.
         */
        val INSTANCE = SelfTipClickListener()
    }
}
