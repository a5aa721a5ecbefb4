/*
 * Renders a topic's poll as a column of BarView rows and lets the viewer cast or withdraw a single
 * choice. setData rebuilds the title, participant count and one bar per option from the Vote,
 * finds the viewer's existing choice, and decides whether taps vote, open the join-space dialog or
 * do nothing. A tap on an unanswered poll sends a vote request, while a tap on the already chosen
 * option opens a ListDialog whose first item sends a cancel request. On success the local Vote
 * counts change in place, the bars redraw and a TopicAction is posted on EventBus. setData must
 * run before any tap, because the listeners read the lateinit vote and topicData.
 */
package com.renrorel.german.widget

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.repository.VoteRepository
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as show
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.Vote
import com.renrorel.german.model.VoteRequest
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.widget.card.TextHolder
import com.renrorel.german.widget.card.TopicVote
import com.renrorel.german.widget.dialog.ListDialog
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class VoteView : LinearLayout {

  private lateinit var vote: Vote
  private lateinit var topicData: TopicVote
  private var isAuthor: Boolean = false
  private val voteRepo = VoteRepository()

  /**
   * Set by setData and used for cache lookups and in every VoteRequest.
   */
  private var coterieId = ""

  /**
   * Evaluated once, on first use, from whatever coterieId holds at that moment. setData assigns
   * coterieId before reading it, and later id changes don't refresh it.
   */
  private val color by lazy {
    val coterie = SingleCoterieCache.instance.getCoterie(coterieId)
    coterie?.space?.theme_color?.color() ?: color(R.color.colorAccent)
  }

  /**
   * Menu index 0 is the cancel-vote entry that the cancel listeners react to; setUpMenu inserts a
   * Division before the Line.
   */
  private val menuItems = mutableListOf<Any>(string(R.string.vote_cancel), Line(1, dp2px(3f)), string(R.string.cancel))
  private val dialog = ListDialog.newInstance()
  /**
   * Index of the option the viewer has chosen, or -1 for none. ItemClickListener sets it before
   * the request and resets it on failure.
   */
  private var choiceIndex = -1

  /**
   * Blocks a second vote or cancel request while one is in flight; each request's doFinally sets
   * it back to true.
   */
  private var canSubmit = true

  private val optionClickListener = ItemClickListener()

  constructor(context: Context) : super(context) {
    setUpMenu(CancelChoiceListener())
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    setUpMenu(CancelChoiceListener2())
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    setUpMenu(CancelChoiceListener3())
  }

  /**
   * Each constructor runs this once, passing its own cancel listener, so the Division is inserted
   * only once per instance.
   */
  private fun setUpMenu(listener: MoreClickListener) {
    inflate(context, R.layout.layout_vote_view, this)
    val menuAdapter = dialog.adapter
    menuAdapter.register(RegisterItem(
        R.layout.widget_menu_dialog_list_item,
        TextHolder::class.java, listener
    ))
    menuAdapter.removeAllData()
    // With three items, size - 2 is 1, giving the order: cancel vote, Division, Line, cancel.
    menuItems.add(menuItems.size - 2, Division(0, dp2px(MyApp.instance, 10F)))
    menuAdapter.loadData(menuItems)
  }

  // True for previews and for users who are not members of the coterie.
  private fun isVotable(): Boolean {
    if (!topicData.topic.preview) {
      if (SingleCoterieCache.instance.getCoterie(coterieId)?.me != null) {
        return false
      }
    }
    return true
  }

  /**
   * Holds one bar per option in option order, so the bar at list index i matches vote.options[i]
   * and its tag.
   */
  private val bars: MutableList<BarView> = ArrayList()

  private fun isFavorite(): Boolean {
    return topicData.topic.favorite
  }

  /**
   * The option count must drop before setData runs, because setData recomputes choiceIndex, and
   * with every meVote cleared it becomes -1.
   */
  private fun removeMyVote(vote: Vote) {
    ("cancelVote1 = " + vote).logErrorDefaultTag()
    vote.voteMemberCount -= 1
    vote.options.forEach {
      it.meVote = false
    }
    vote.options[choiceIndex].memberCount -= 1
    ("cancelVote2 = " + vote).logErrorDefaultTag()

    setData(topicData)

    val xPeople = findViewById<AppCompatTextView>(ViewIds.xPeople)
    xPeople.text = String.format(string(R.string.x_people_join), vote.voteMemberCount)
    // The event carries the host context's hash code as its index.
    EventBus.getDefault().post(TopicAction(topicData.topic, TopicOperation.VOTE).apply {
      index = context.hashCode()
    })
  }

  /**
   * Updates counts in place and redraws the existing bars instead of rebuilding them. Example: the
   * option had 2 of 9 votes, and after voting it shows 3/10, or 0.3.
   */
  private fun addMyVote(index: Int, vote: Vote) {
    ("vote1 = " + vote).logErrorDefaultTag()
    vote.voteMemberCount += 1
    vote.options[index].memberCount += 1
    vote.options[index].meVote = true
    ("vote2 = " + vote).logErrorDefaultTag()
    val xPeople = findViewById<AppCompatTextView>(ViewIds.xPeople)
    xPeople.text = String.format(string(R.string.x_people_join), vote.voteMemberCount)
    // The chosen bar gets true as its second argument; all others get false.
    bars.forEachIndexed { i, bView ->
      bView.selectColor = color
      if (index == i) {
        bView.updateResult(percentOf(vote.options[i].memberCount, vote.voteMemberCount), true, isAuthor)
      } else {
        bView.updateResult(percentOf(vote.options[i].memberCount, vote.voteMemberCount), false, isAuthor)
      }
    }
    EventBus.getDefault().post(TopicAction(topicData.topic, TopicOperation.VOTE).apply {
      this.index = context.hashCode()
    })
  }

  /**
   * Clears and rebuilds the body and bars on every call, so calling it again after a count change
   * fully redraws the poll.
   */
  fun setData(voteData: TopicVote) {
    // When the topic has no vote, returns before touching any state or view, keeping whatever an
    // earlier call set.
    vote = voteData.topic.vote ?: return
    topicData = voteData
    coterieId = voteData.coterieId
    isAuthor = voteData.isMyTopic()

    // If several options have meVote set, the last one wins.
    choiceIndex = -1
    vote.options.forEachIndexed { i, o ->
      if (o.meVote) {
        choiceIndex = i
      }
    }

    ("setData hasChoice = " + choiceIndex).logErrorDefaultTag()
    ("setData mData = " + vote).logErrorDefaultTag()

    ("isFavorite = " + isFavorite() + " isPreview = " + isVotable()).logErrorDefaultTag()

    val title = findViewById<AppCompatTextView>(ViewIds.title)
    title.text = vote.title

    val titleIcon = findViewById<View>(ViewIds.titleIcon)
    titleIcon.background = context.createGradientDrawable(dp2pxFloat(2F), color)

    val count = findViewById<LinearLayout>(ViewIds.count)
    count.show(true)

    val xPeople = findViewById<AppCompatTextView>(ViewIds.xPeople)
    xPeople.text = String.format(string(R.string.x_people_join), vote.voteMemberCount)

    // One params object is shared by all bars, giving each a 12dp top margin.
    val layoutParams = MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    layoutParams.topMargin = dp2px(12F)

    val body = findViewById<LinearLayout>(ViewIds.body).apply {
      removeAllViews()
    }

    // Dropping the old bars keeps list positions aligned with the new option indices.
    bars.clear()
    vote.options.forEachIndexed { i, data2 ->
      val bar = BarView(context)
      // Bars show the member count and author row only when the viewer is the topic's author,
      // the topic is not a favourite, and isVotable() is false.
      bar.bind(data2, isAuthor && !isFavorite() && !isVotable(), percentOf(data2.memberCount, vote.voteMemberCount))
      bar.selectColor = color
      bar.tag = i

      // Favourites get no click handling at all.
      if (!isFavorite()) {
        if (isVotable()) {
          // This listener goes on the whole VoteView rather than on the bar, and it is reassigned
          // once per option.
          setOnClickListener { context.showJoinSpaceDialog(coterieId) }
        } else {
          bar.setOnClickListener(optionClickListener)
        }
      }

      bar.id = View.generateViewId()
      bars.add(bar)
      body.addView(bar, layoutParams)
      // Results are drawn if the user already chose an option or isAuthor is true. Otherwise the
      // bars stay in their unanswered state.
      if ((choiceIndex >= 0 || isAuthor) && !isFavorite() && (!isVotable())) {
        bar.showResult(percentOf(data2.memberCount, vote.voteMemberCount), choiceIndex == i, isAuthor)
      }
    }
  }

  /**
   * Returns the option's share as a fraction from 0 to 1. For example, 3 of 12 gives 0.25, and a
   * total of 0 gives 0 instead of NaN.
   */
  private fun percentOf(subCount: Int, count: Int) = if (count == 0) {
    0F
  } else {
    1F * subCount.toFloat() / count.toFloat() * 1F
  }

  /**
   * Used by the one-argument constructor. Dismisses the menu first, and only menu index 0 sends a
   * cancel request for the current choiceIndex.
   */
  private inner class CancelChoiceListener : MoreClickListener() {
    override fun onItemClick(view: View, i: Int) {
      dialog.dismissAllowingStateLoss()

      if (i == 0) {
        val vote = this@VoteView.vote
        if (!canSubmit) return
        canSubmit = false
        // When the request completes, removeMyVote runs with the vote captured here. The
        // subscription is tied to the dialog's host activity.
        voteRepo.cancelVote(VoteRequest(coterieId, vote.options[choiceIndex].id,
            vote.id))
            .doFinally(Action { canSubmit = true })
            .subscribe(VoteResultConsumer, VoteErrorConsumer, Action { removeMyVote(vote) })
            .bindToActivityLifecycle(dialog.context as AppCompatActivity)
      }
    }
  }

  /**
   * Same cancel flow, used by the constructor that takes an AttributeSet.
   */
  private inner class CancelChoiceListener2 : MoreClickListener() {
    override fun onItemClick(view: View, i: Int) {
      dialog.dismissAllowingStateLoss()

      if (i == 0) {
        val vote = this@VoteView.vote
        if (!canSubmit) return
        canSubmit = false
        voteRepo.cancelVote(VoteRequest(coterieId, vote.options[choiceIndex].id,
            vote.id))
            .doFinally(Action { canSubmit = true })
            .subscribe(VoteResultConsumer, VoteErrorConsumer, Action { removeMyVote(vote) })
            .bindToActivityLifecycle(dialog.context as AppCompatActivity)
      }
    }
  }

  /**
   * Same cancel flow, used by the three-argument constructor.
   */
  private inner class CancelChoiceListener3 : MoreClickListener() {
    override fun onItemClick(view: View, i: Int) {
      dialog.dismissAllowingStateLoss()

      if (i == 0) {
        val vote = this@VoteView.vote
        if (!canSubmit) return
        canSubmit = false
        voteRepo.cancelVote(VoteRequest(coterieId, vote.options[choiceIndex].id,
            vote.id))
            .doFinally(Action { canSubmit = true })
            .subscribe(VoteResultConsumer, VoteErrorConsumer, Action { removeMyVote(vote) })
            .bindToActivityLifecycle(dialog.context as AppCompatActivity)
      }
    }
  }

  /**
   * Ignores any emitted item, since the vote result is handled only in the completion action.
   */
  private class NoOpConsumer private constructor() : Consumer<Void> {
    override fun accept(v: Void?) {}

    companion object {
      val NO_OP = NoOpConsumer()
    }
  }

  /**
   * Shared by every bar, and tells them apart by the integer tag setData assigned.
   */
  private inner class ItemClickListener : View.OnClickListener {

    override fun onClick(v: View) {
      // Stops here when redirectToLoginIfNeeded returns true.
      if (redirectToLoginIfNeeded(context as AppCompatActivity)) return
      val index = v.tag as Int
      ("vote view onclick hasChoice = " + choiceIndex + " index = " + index).logErrorDefaultTag()
      // Only one choice is allowed. Tapping the chosen option offers cancellation, while tapping
      // another option only shows a toast asking to cancel first.
      if (choiceIndex >= 0) {
        if (choiceIndex == index) {
          (context as? AppCompatActivity)?.let { dialog.show(it.supportFragmentManager, "cancel_vote_dialog") }
        } else {
          ToastUtils.show(string(R.string.re_choice_when_cancel))
        }
        return
      } else {
        // The choice is recorded before the request, so a quick second tap is treated as already
        // chosen.
        choiceIndex = index
      }

      val vote = this@VoteView.vote
      if (!canSubmit) return
      canSubmit = false
      // If the request fails, a server message is shown when one is present and the choice is
      // cleared. On completion, addMyVote applies the new counts locally.
      voteRepo.vote(VoteRequest(coterieId, vote.options[index].id, vote.id))
          .doFinally(Action { canSubmit = true })
          .subscribe(NoOpConsumer.NO_OP, Consumer<Throwable> { throwable ->
            (throwable as? ServerThrowable)?.run { ToastUtils.show(this.error.error.message) }
            choiceIndex = -1
          }, Action { addMyVote(index, vote) })
          .bindToActivityLifecycle(context as AppCompatActivity)
    }
  }

}
