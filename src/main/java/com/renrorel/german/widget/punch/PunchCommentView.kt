/*
 * Renders one remark on a check-in topic: the author's name, avatar and role badge, an optional
 * score with a read-only star bar, text, an audio attachment, a divider and a top margin. The
 * coterie and current user come from SingleCoterieCache once, at construction. bind() stores the
 * topic and remark, and the click menu and deletion later read them. On a tap, a user who is
 * neither admin nor the remark's author is sent to the coterie detail screen; anyone else gets a
 * ListDialog with edit, delete and cancel choices. Deletion goes through PunchViewModel, updates
 * the topic's remark list and posts a TopicAction on EventBus.
 */
package com.renrorel.german.widget.punch

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.setVipNickName as decorateName
import com.renrorel.german.extension.dp2px as dip2px
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as showOrGone
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.editor.EditorPNScoreActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.audio.AudioPlayView
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.widget_view_punch_comment_item.view.*
import org.greenrobot.eventbus.EventBus
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.werb.glideman.CircleTransformation
import com.renrorel.german.widget.avatarUrl
import com.renrorel.german.widget.dialog.loadLine
import com.renrorel.german.widget.listAdapter

/**
 * identifier is the key for the cache lookup in init. The click menu, the editor launch and the
 * view model cast the context to Activity or AppCompatActivity, so the view is expected to live in
 * such an activity.
 */
class PunchCommentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, val identifier: String) : FrameLayout(context, attrs, defStyleAttr) {
    private var topic: Topic? = null
    private var remarkModel: RemarkModel? = null
    /**
     * Both stay null when the cache has no entry for identifier; with no current user, taps on the
     * view do nothing.
     */
    private val coterie: Coterie?
    private val me: UserInfo?

    init {
        // Coterie and current user are read once from the cache when the view is created
        val response = SingleCoterieCache.instance.getCoterie(this.identifier)
        coterie = response?.space
        me = response?.me
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.widget_view_punch_comment_item, this)
        // The star bar only displays the score and cannot be changed by touch.
        starBar.touchAble = false
    }

    /**
     * Must run before the view is tapped, because showMenu and deleteComment read the topic and
     * remark stored here. showLine toggles the divider, and noEditor picks a 12dp or an 18dp top
     * margin.
     */
    fun bind(topic: Topic, remarkModel: RemarkModel, showLine: Boolean, noEditor: Boolean) {
        this.topic = topic
        this.remarkModel = remarkModel
        // The nickname goes through ellipsize(5) before decoration; a missing author gives an
        // empty name and no VIP mark.
        name.decorateName(remarkModel.author?.is_vip ?: false, remarkModel.author?.nickname?.ellipsize(5)
                ?: "", identifier, imageSize = 12f.dp2px)
        GlideLoader.with(this).load(remarkModel.author?.avatar?.url + ImageUrlUtils.ossResizeSuffixForView(avatar)).transform(CircleTransformation()).placeholder(R.drawable.svg_select_user_head_img_default_img).into(avatar)
        remarkModel.author?.role?.let {
                it.bindRoleBadge(badge, 34)
        }

        // A null score hides the number, its label and the star bar together. Otherwise the star
        // mark is the score times ten, so a score of 4.5 sets starMark to 45.0.
        if (remarkModel.score == null) {
            score.showOrGone(false)
            scoreText.showOrGone(false)
            starBar.showOrGone(false)
        } else {
            score.showOrGone(true)
            scoreText.showOrGone(true)
            starBar.showOrGone(true)
            score.text = "${remarkModel.score}"
            starBar.starMark = remarkModel.score!! * 10.0
        }


        // Null or blank content hides the text view entirely.
        punch_comment.showOrGone(!remarkModel.content.isNullOrBlank())
        punch_comment.text = remarkModel.content
        if (remarkModel.audio != null) {
            audioPlayView.showOrGone(true)
            // The audio object is changed in place before it is bound. It gets the topic id, the
            // NOTE float type, this view's coterie and the avatar of the topic's author, not the
            // remark's author. The player receives a map with a single entry under key "0".
            remarkModel.audio?.let { audio ->
                audioPlayView.bind(
                        mutableMapOf(
                                Pair(
                                        "0",
                                        audio.apply {
                                            topicId = topic.id
                                            floatAudioType = AttachmentAudio.FloatAudioType.NOTE
                                            coterie = this@PunchCommentView.coterie
                                            avatarUrl = topic.author?.avatar?.url

                                        }
                                )
                        )
                )
            }
        } else {
            audioPlayView.showOrGone(false)
        }


        line.showOrGone(showLine)

        if (noEditor) {
            // The cast requires the parent of layout to use margin-aware layout params.
            val lp = (layout.layoutParams as ViewGroup.MarginLayoutParams)
            lp.topMargin = MyApp.instance.dip2px(12f)
        } else {
            val lp = (layout.layoutParams as ViewGroup.MarginLayoutParams)
            lp.topMargin = MyApp.instance.dip2px(18f)
        }

        // The listener is set again on every bind, so it captures the topic from the latest call.
        setOnClickListener {
            showMenu(topic)
        }
    }

    fun onAudioStateChanged(audioStateEvent: AudioStateEvent) {
        audioPlayView.onAudioStateEvent(audioStateEvent)
    }

    fun stopAudio() {
        audioPlayView.updateSpeedLabel()
    }

    private fun showMenu(topic: Topic) {
        // With no current user, the tap is ignored.
        val me = me ?: return
        val sameOwner = remarkModel!!.author?.id == me.id
        // A user who is neither admin nor author gets no menu. If a coterie is known and the
        // screen is not already CoterieDetailActivity, they are taken there, opened as a note
        // detail when the topic type matches CHECK_IN_NOTE.
        if (me.role != UserRole.admin && !sameOwner) {
            coterie?.also { c ->
                if (context !is CoterieDetailActivity) {
                    CoterieDetailActivity.launch(
                        context as Activity,
                        c.identifier,
                        topic.id,
                        isNoteDetail = topic.type == TopicType.CHECK_IN_NOTE.type,
                    )
                }
            }
            return
        }

        var dialog: ListDialog? = null
        if (topic != null && remarkModel != null) {
            // Each menu row carries its TitleColor in the view tag, and the action is chosen by
            // comparing the title with string resources; choosing cancel only dismisses the
            // dialog.
            val adapter = object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    dialog?.dismiss()
                    val title = (view.tag as Menu).title
                    if (title == string(R.string.punch_comment_comment_edit)) {
                        // Edit opens the score editor, keyed by the remark's id, together with the
                        // coterie and topic.
                        EditorPNScoreActivity.start(
                            this@PunchCommentView.context as Activity, TypeEditorExtModel(remark_id = remarkModel!!.id!!),
                            coterie, topic
                        )
                    } else if (title == string(R.string.punch_comment_comment_delete)) {
                        deleteComment(coterie)
                    } else if (title == string(R.string.cancel)) {

                    }
                }
            }

            dialog = ListDialog.newInstance().apply {
                listAdapter.register(
                    RegisterItem(
                        R.layout.layout_menu_feed, MenuFeedCard::class.java, adapter
                    )
                )
                listAdapter.run {
                    // The author gets both edit and delete, while an admin who is not the author
                    // gets delete only. Any other case returns from showMenu before the dialog is
                    // shown.
                    if (sameOwner) {
                        loadData(Menu(MyApp.instance.string(R.string.punch_comment_comment_edit)))
                        loadData(Menu(MyApp.instance.string(R.string.punch_comment_comment_delete), MyApp.instance.color(R.color.colorAccent)))
                    } else if (me.role == UserRole.admin) {
                        loadData(Menu(MyApp.instance.string(R.string.punch_comment_comment_delete), MyApp.instance.color(R.color.colorAccent)))
                    } else {
                        return
                    }

                    // A separator line comes before the grey cancel row, so cancel is always the
                    // last entry.
                    loadLine(this)
                    loadData(Menu(MyApp.instance.string(R.string.cancel), MyApp.instance.color(R.color.color_758C94)))
                }
            }
            // The dialog is shown only when the context is an AppCompatActivity; otherwise
            // showMenu returns quietly.
            dialog?.show((context as? AppCompatActivity)?.supportFragmentManager ?: return, "cardDialog")
        }
    }

    private fun deleteComment(coterie: Coterie?) {
        // A missing coterie identifier or remark id is sent as an empty string. The callback
        // passed here removes the remark from topic.remarks, then posts a DELETE_NOTE_REMARK
        // TopicAction that carries the updated topic, then shows a success toast.
        punchViewModel.deleteRemark(coterie?.identifier ?: "", remarkModel?.id ?: "") {
            topic?.also {
                remarkModel?.also {r ->
                    it.remarks.remove(r)
                }
                EventBus.getDefault().post(TopicAction(it, TopicOperation.DELETE_NOTE_REMARK))
            }
            ToastUtils.show(MyApp.instance, context.string(R.string.delete_success))
        }
    }

    /**
     * Created on first use and scoped to the hosting activity, so every view in the same activity
     * gets the same PunchViewModel instance.
     */
    private val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(PunchViewModel::class.java)
    }
}
