/*
 * Shows a form where the user scores a course in stars, writes a comment and publishes it. When
 * the view is created, the stored rating is requested through the view model. If that rating has a
 * score, it fills the star bar and the text box and brings up the keyboard; otherwise the bar
 * keeps its default of 100 points. The star bar works in points, 20 per star: every read divides
 * by 20 and truncates, and the stored score is multiplied by 20 on the way in. Both subscriptions
 * are passed to bindToFragmentLifecycle with this fragment, and a successful publish sets
 * RESULT_OK and closes the activity.
 */
package com.renrorel.german.ui.course

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.showSoft as prepareForInput
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.RatingInfo
import com.renrorel.german.ui.course.viewModel.CourseDetailViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.punch.RatingBar
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CourseCommentFragment : AppBaseFragment() {

    private val args: CourseCommentFragmentArgs by navArgs()

    private val identifier by lazy { args.identifier }

    private val courseId by lazy { args.courseId }

    /**
     * Scoped to this fragment rather than the activity, so each instance of this screen gets its
     * own view model.
     */
    private val viewModel: CourseDetailViewModel by lazy {
        ViewModelProvider(this)[CourseDetailViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_course_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The request goes out before the default mark below is set, so a reply that arrives
        // afterwards overwrites that default with the stored score.
        viewModel.fetchRatingInfo(identifier, courseId).subscribe(
            RatingLoadHandler(this),
            RatingErrorConsumer.INSTANCE
        ).let {
            it.bindToFragmentLifecycle(this)
        }

        view.findViewById<AppCompatImageView>(R.id.clear).setOnClickListener {
            // Resets the mark to 100 points, which is five stars and the same value the form opens
            // with.
            view.findViewById<RatingBar>(R.id.ratingBar).starMark = 100.0
        }

        view.findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener {
            requireActivity().finish()
        }

        // The star mark counts 20 points per star.
        view.findViewById<AppCompatTextView>(R.id.complete).setOnClickListener {
            "complete ${
                    (view.findViewById<RatingBar>(R.id.ratingBar)
                        .starMark / 20).toInt()
                } ${view.findViewById<AppCompatEditText>(R.id.content).text}".logErrorDefaultTag()
            // The star count is truncated, so a mark of 70.0 gives 70 / 20 = 3.5 and is sent as 3.
            // The completion Action, not the onNext consumer, shows the toast, returns RESULT_OK
            // to the calling activity and closes it.
            viewModel.submitCourseRating(
                identifier,
                courseId,
                (view.findViewById<RatingBar>(R.id.ratingBar).starMark / 20).toInt(),
                view.findViewById<AppCompatEditText>(R.id.content).text.toString()
            ).subscribe(
                PublishResponseConsumer.INSTANCE,
                PublishErrorConsumer.INSTANCE,
                Action {
                    ToastUtils.show(string(R.string.publish_success))
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                }
            ).let {
                it.bindToFragmentLifecycle(this)
            }
        }

        view.findViewById<RatingBar>(R.id.ratingBar).setOnStarChangeListener(
            object : RatingBar.OnStarChangeListener {
                override fun onStarChange(score: Double) {
                    // A score of 39.0 shows 1 and a score of 19.0 shows 0. Below 20 points the
                    // button is disabled and dimmed to 0.4, so a zero-star rating cannot be
                    // published.
                    view.findViewById<AppCompatTextView>(R.id.score).text =
                        String.format(
                            string(R.string.course_score_point),
                            score.toInt() / 20
                        )
                    if (score.toInt() / 20 <= 0) {
                        view.findViewById<AppCompatTextView>(R.id.complete).isEnabled = false
                        view.findViewById<AppCompatTextView>(R.id.complete).alpha = 0.4f
                    } else {
                        view.findViewById<AppCompatTextView>(R.id.complete).isEnabled = true
                        view.findViewById<AppCompatTextView>(R.id.complete).alpha = 1.0f
                    }
                }
            }
        )
        // Set after the listener is attached, so any change the bar reports also fills the score
        // label and enables the button.
        view.findViewById<RatingBar>(R.id.ratingBar).starMark = 100.0

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Keeps the fragment to reach its view; each requireView call throws if the view is gone by
     * the time the reply arrives.
     */
    private class RatingLoadHandler(private val mFragment: CourseCommentFragment) : Consumer<Any> {
        override fun accept(response: Any) {
            onRatingLoaded(response as RatingInfo)
        }

        private fun onRatingLoaded(ratingInfo: RatingInfo) {
            // Nothing is filled when the stored score is null, which leaves the default mark in
            // place. A stored score of 4 becomes 80.0 points.
            ratingInfo.score?.let { it ->
                mFragment.requireView().findViewById<RatingBar>(R.id.ratingBar)
                    .starMark = (it) * 20.0
                mFragment.requireView().findViewById<AppCompatEditText>(R.id.content)
                    .setText(ratingInfo.comment)
                if (mFragment.requireView().findViewById<AppCompatEditText>(R.id.content)
                        .requestFocus()
                ) {
                    // Runs only if the text box took focus, and opens the keyboard 200 ms later on
                    // the fragment's lifecycleScope.
                    mFragment.lifecycleScope.launch {
                        delay(200)
                        mFragment.requireView().findViewById<AppCompatEditText>(R.id.content)
                            .prepareForInput()
                        (mFragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                            mFragment.requireView().findViewById<AppCompatEditText>(R.id.content),
                            InputMethodManager.SHOW_FORCED
                        )
                    }
                }
            }
        }

    }

    /**
     * Drops load errors without any message, so a failed request leaves the form at its default
     * mark with an empty comment.
     */
    private class RatingErrorConsumer : Consumer<Any> {
        override fun accept(response: Any) {
            onError(response as Throwable)
        }

        private fun onError(e: Throwable) {
        }

        companion object {
            val INSTANCE = RatingErrorConsumer()
        }
    }

    /**
     * Ignores the publish reply itself, since closing the screen is left to the completion Action.
     */
    private class PublishResponseConsumer : Consumer<Any> {
        override fun accept(response: Any) {
            onResponse(response as ListResponse<Void>)
        }

        private fun onResponse(response: ListResponse<Void>) {

        }

        companion object {
            val INSTANCE = PublishResponseConsumer()
        }
    }

    /**
     * A failed publish shows its message in a toast; an error reply or a lost connection, which
     * the response handler has shown already, comes without one. The screen stays open.
     */
    private class PublishErrorConsumer : Consumer<Any> {
        override fun accept(response: Any) {
            onError(response as Throwable)
        }

        private fun onError(e: Throwable) {
            ToastUtils.show(e.message)
        }

        companion object {
            /**
             * One shared instance serves every subscription because the class keeps no state.
             */
            val INSTANCE = PublishErrorConsumer()
        }
    }
}
