/*
 * Turns CommentRepository calls for comment and reply likes, deletions, paged lists and
 * single-item detail into plain callbacks for the UI. Each method subscribes at once and passes
 * the Disposable to RxTransformers.bindToViewModel with this ViewModel. Errors are consumed inside
 * the subscriptions, so callers hear of a failure only where an error callback calls complete.
 * Every method shares the single commentRepos field.
 */
package com.renrorel.german.network.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.response.CommentsResponse
import com.renrorel.german.api.response.RepliesResponse
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.model.CommentReply
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.repository.CommentRepository
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.punch2.PunchToast
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class CommentViewModel : RxViewModel() {

  /**
   * Only the onNext callback acts. The error callback is empty, so on failure neither the toast
   * nor block runs. The toast formats punch_like_succeed with the score notice and passes the
   * notice's length along. For example, a notice "+5" passes 2.
   */
  fun toggleCommentLike(isLike: Boolean, identifier: String, commentId: String, block: () -> Unit) {
    val disposable = commentRepos.likeComment(isLike, identifier, commentId).subscribe(
        {
          // A like with a score notice shows it; without one there is no toast
          if (isLike && it?.receiveScoreNotice != null) {
            val message = MyApp.instance.getResString(R.string.punch_like_succeed)
            val result = String.format(message, it.receiveScoreNotice)
            // The highlight length comes from the score notice, which is non-null here.
            val newStr =
                ImageUrlUtils.buildColoredText(identifier, result, it.receiveScoreNotice?.length ?: 0)
            PunchToast.show(newStr)
          }
          // block runs after every successful like or unlike.
          block()
        },
        {
        }
    )
    RxTransformers.bindToViewModel(disposable, this)
  }

  /**
   * Same flow as toggleCommentLike, but for replies, and it builds the text through
   * ImageUrlUtils.highlight instead of buildColoredText.
   */
  fun toggleReplyLike(isLike: Boolean, identifier: String, replyID: String, block: () -> Unit) {
    val disposable = commentRepos.likeReply(isLike, identifier, replyID).subscribe(
        {
          // A like with a score notice shows it; without one there is no toast
          if (isLike && it?.receiveScoreNotice != null) {
            val message = MyApp.instance.getResString(R.string.punch_like_succeed)
            val result = String.format(message, it.receiveScoreNotice)
            val newStr =
                ImageUrlUtils
                    .highlight(identifier, result, it.receiveScoreNotice?.length ?: 0)
            PunchToast.show(newStr)
          }
          // block runs after every successful like or unlike.
          block()
        },
        {
        }
    )
    RxTransformers.bindToViewModel(disposable, this)
  }

  /**
   * block is tied to onComplete, not onNext, so it runs only when the delete stream ends normally.
   * An error skips it.
   */
  fun deleteComment(identifier: String, commentId: String, block: () -> Unit) {
    val disposable = commentRepos.deleteComment(identifier, commentId)
        .subscribe({ }, { }, { block() })
    RxTransformers.bindToViewModel(disposable, this)

  }

  /**
   * Like deleteComment, block fires only on normal completion.
   */
  fun deleteReply(identifier: String, replyId: String, block: () -> Unit) {
    val disposable = commentRepos.deleteReply(identifier, replyId)
        .subscribe({ }, { }, { block() })
    RxTransformers.bindToViewModel(disposable, this)

  }

  /**
   * On success complete always runs before succeed. On error complete runs alone.
   */
  fun loadComments(identifier: String, topicId: String, cursor: String?, checkFirst: Boolean, isFirst: (result: Boolean) -> Unit, succeed: (data: CommentsResponse) -> Unit, complete: () -> Unit) {
    // zip pairs the first emission of the limit-1 probe, which is sorted by cursor, with the real
    // page. If either stream errors, succeed is not called. isFirst is only ever called with
    // false, when the probe holds at least one comment. An empty probe leaves isFirst uncalled.
    if (checkFirst) {
      // A one-item probe request decides whether this page is the first one
      val disposable = Observable.zip(
          commentRepos.fetchComments(identifier, topicId, limit = 1, sort = cursor),
          commentRepos.fetchComments(identifier, topicId, cursor),
          BiFunction<CommentsResponse, CommentsResponse, CommentsResponse> { beforeList: CommentsResponse, afterList: CommentsResponse ->
            if (beforeList.comments.isNotEmpty()) {
              isFirst(false)
            }
            afterList
          })
          .compose(RxTransformers.applySchedulers())
          .subscribe({
            complete()
            succeed(it)
          }, {
            complete()
          })
      RxTransformers.bindToViewModel(disposable, this)
    } else {
      val disposable = commentRepos.fetchComments(identifier, topicId, cursor)
          .subscribe({
            complete()
            succeed(it)
          }, {
            complete()
          })
      RxTransformers.bindToViewModel(disposable, this)
    }
  }

  /**
   * Reply counterpart of loadComments, with the same order of complete then succeed, and
   * isFirst(false) only for a non-empty probe.
   */
  fun loadReplies(identifier: String, commentID: String, cursor: String?, checkFirst: Boolean, isFirst: (result: Boolean) -> Unit, succeed: (data: RepliesResponse) -> Unit, complete: () -> Unit) {
    if (checkFirst) {
      // A one-item probe request decides whether this page is the first one
      val disposable = Observable.zip(
          commentRepos.fetchReplies(identifier, commentID, limit = 1, sort = cursor),
          commentRepos.fetchReplies(identifier, commentID, cursor),
          BiFunction<RepliesResponse, RepliesResponse, RepliesResponse> { beforeList: RepliesResponse, afterList: RepliesResponse ->
            if (beforeList.replies.isNotEmpty()) {
              isFirst(false)
            }
            afterList
          })
          .compose(RxTransformers.applySchedulers())
          .subscribe({
            complete()
            succeed(it)
          }, {
            complete()
          })
      RxTransformers.bindToViewModel(disposable, this)
    } else {
      val disposable = commentRepos.fetchReplies(identifier, commentID, cursor)
          .subscribe({
            complete()
            succeed(it)
          }, {
            complete()
          })
      RxTransformers.bindToViewModel(disposable, this)
    }
  }

  /**
   * complete is invoked only from the error callback. A successful load reaches succeed, and the
   * completion callback is empty.
   */
  fun loadCommentDetail(identifier: String, commentID: String, succeed: (data: CommentReply) -> Unit, complete: (() -> Unit)? = null) {
    val disposable = commentRepos.fetchComment(identifier, commentID)
        .subscribe({ succeed(it) }, {
          complete?.invoke()
        }, { })
    RxTransformers.bindToViewModel(disposable, this)
  }

  /**
   * Errors are ignored, so a failed load triggers no callback.
   */
  fun loadReplyDetail(identifier: String, replyID: String, succeed: (data: CommentReply) -> Unit) {
    val disposable = commentRepos.fetchReply(identifier, replyID).subscribe({ succeed(it) }, { })
    RxTransformers.bindToViewModel(disposable, this)
  }


  /**
   * Initialized at construction, so it exists before any method above can run.
   */
  private val commentRepos = CommentRepository()

  /**
   * create ignores modelClass and always builds a CommentViewModel. Because the cast is unchecked,
   * asking this factory for another ViewModel type fails with a ClassCastException where the
   * result is used.
   */
  class ViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return CommentViewModel() as T
    }
  }
}
