/*
 * Shows an about screen with the app icon, a version label, a footer holding two tappable
 * agreement links, and a list of action rows. onCreate sets the layout and then runs three setup
 * steps that all look up views in it: one sets the toolbar, one fills the list, and one styles the
 * footer. Row taps go to MeItemAdapter, which picks an action by comparing the row's name with
 * string resources. The actions are a feedback mail, the store page, a share dialog, and a
 * clipboard copy followed by a confirm dialog. The share dialog reports the chosen target to
 * ShareSelectionListener, which hands link-type ShareData to a ShareDispatcher.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.MeItem
import com.renrorel.german.network.viewmodel.SystemViewModel
import com.renrorel.german.proxy.ShareApp
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.RegisterAgreementActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.getAppVersionName
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as showToastIn
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.card.MeItemCard
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import java.lang.ref.WeakReference
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class AboutUsActivity : AppBaseActivity() {
    /**
     * Lazy, so the ViewModel is created only the first time the store row reports an event, and it
     * is scoped to this activity.
     */
    private val systemViewModel by lazy { ViewModelProvider(this).get(SystemViewModel::class.java) }

    /**
     * A single adapter for the screen; onPageFinished registers its row type and loads its rows.
     */
    private val adapter = MoreAdapter()
    /**
     * This listener is passed into the row registration, so every row tap reaches
     * MeItemAdapter.onItemClick.
     */
    private val itemClickListener = MeItemAdapter()

    companion object {
        // overridePendingTransition must follow startActivity so it applies to this launch. The
        // new screen slides in from the right, and finish() plays the reverse pair.
        fun start(act: Activity) {
            val intent = Intent(act, AboutUsActivity::class.java)
            act.startActivity(intent)
            act.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        // Each of the next three calls reads views from activity_about_us, so they must stay after
        // setContentView.
        clearFloatAudio()
        onPageFinished()
        onPageStarted()
        GlideLoader.load(findViewById<AppCompatImageView>(R.id.icon)).load(R.mipmap.icon_new).into(findViewById<AppCompatImageView>(R.id.icon))
        // The about_us_version resource is used as a String.format pattern, and its placeholder
        // receives the value from getAppVersionName.
        findViewById<AppCompatTextView>(R.id.version).text = String.format(string(R.string.about_us_version), this.getAppVersionName())
    }

    private fun onPageStarted() {
        // The same colour both tints the link ranges and is forced onto the paint in each
        // updateDrawState.
        val color = if (isFeatureEnabled()) {
            color(R.color.color_brand)
        } else {
            color(R.color.colorAccent)
        }
        // The ranges below are counted from the end of this text, so the two link words must stay
        // its last characters at the lengths assumed. A text shorter than 13 characters makes
        // setSpan throw. For example, a 40-character text gives links at [27,33) and [34,40), and
        // index 33 stays plain.
        val text = findViewById<AppCompatTextView>(R.id.agreement).text
        val ss = SpannableStringBuilder(text)
        // The agreement text ends with two links: characters [len-13, len-7) and [len-6, len)
        ss.setSpan(ForegroundColorSpan(color), ss.length - 13, ss.length - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(color), ss.length - 6, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The ClickableSpan over the same first range opens the user protocol page.
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View?) {
                if (isFeatureEnabled()) {
                    // Each tap appends the current millisecond time, so the URL differs every
                    // time. The id parameter is added only while the feature flag is on.
                    RegisterAgreementActivity.open(this@AboutUsActivity, AppUrlConfig.getUserProtocolUrl() + "?t=${System.currentTimeMillis()}&id=sBAKAgj")
                } else {
                    RegisterAgreementActivity.open(this@AboutUsActivity, AppUrlConfig.getUserProtocolUrl() + "?t=${System.currentTimeMillis()}")
                }
            }

            // Because super is not called, ClickableSpan's default underline and link colour are
            // skipped, leaving only the chosen colour.
            override fun updateDrawState(ds: TextPaint?) {
                ds?.color = color
            }
        }, ss.length - 13, ss.length - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The second range opens the privacy policy page and builds its query string in the same
        // way.
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View?) {
                if (isFeatureEnabled()) {
                    RegisterAgreementActivity.open(this@AboutUsActivity, AppUrlConfig.getPrivacyPolicyUrl() + "?t=${System.currentTimeMillis()}&id=sBAKAgj")
                } else {
                    RegisterAgreementActivity.open(this@AboutUsActivity, AppUrlConfig.getPrivacyPolicyUrl() + "?t=${System.currentTimeMillis()}")
                }
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.color = color
            }
        }, ss.length - 6, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<AppCompatTextView>(R.id.agreement).text = ss
        // Without LinkMovementMethod the spans still draw, but taps on them never reach onClick.
        findViewById<AppCompatTextView>(R.id.agreement).movementMethod = LinkMovementMethod.getInstance()
    }

    private fun onPageFinished() {
        // Every row uses layout_me_item bound by MeItemCard.
        adapter.register(RegisterItem(R.layout.layout_me_item, MeItemCard::class.java, itemClickListener))
        adapter.attachTo(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // Rows appear in load order, and each MeItem name is the resource text that MeItemAdapter
        // later matches against.
        adapter.loadData(MeItem(R.drawable.svg_praise_app, getString(R.string.me_recommend1)))
        adapter.loadData(MeItem(R.drawable.svg_help, getString(R.string.me_feedback)))
        // The share row is added only when the feature flag is off, so otherwise the me_recommend
        // branch cannot run.
        if (isFeatureEnabled().not()) {
            adapter.loadData(MeItem(R.drawable.svg_me_heart, getString(R.string.me_recommend)))
        }
        adapter.loadData(MeItem(R.drawable.svg_me_wechat, getString(R.string.me_attention)))
    }

    private fun clearFloatAudio() {
        findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = string(R.string.about_us)
        // The toolbar arrow calls finish(), so closing this way also gets the exit animation set
        // below.
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }

    override fun finish() {
        super.finish()
        // Runs on every finish() call on this activity and plays the mirror of the opening slide.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Declared inner so its branches can call the activity's startActivity, string lookups and
     * system services directly.
     */
    inner class MeItemAdapter : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The cast throws if a row's tag is not a MeItem. Dispatch uses display text, so if
            // two of these resources hold equal text, only the first matching branch runs, and a
            // name that matches none does nothing.
            when ((view.tag as MeItem).name) {
                string(R.string.me_feedback) -> {
                    // The body opens with ten blank lines, followed by the OS, brand, release,
                    // model and app version, each on its own line.
                    val phoneInfoShield = "\n\n\n\n\n\n\n" + "\n\n\n" + "OS:" + "Android" + "\n" + "Phone Brand:" + Build.BRAND + "\n" + "System Version:" + Build.VERSION.RELEASE + "\n" + "Device Model:" + Build.MODEL + "\n" + "App Version:" + this@AboutUsActivity.getAppVersionName()
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that
                    // scheme.
                    val data = Intent(Intent.ACTION_SENDTO)
                    data.data = Uri.parse("mailto:support@app.example")
                    data.putExtra(Intent.EXTRA_SUBJECT, MyApp.instance.string(R.string.comments_feedback))
                    data.putExtra(Intent.EXTRA_TEXT, phoneInfoShield)
                    startActivity(Intent.createChooser(data, MyApp.instance.string(R.string.place_select_email_app)))
                    overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_scale_1_09)
                }

                string(R.string.me_recommend1) -> {
                    try {
                        try {
                            val build = Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse("market://details?id=$packageName")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            startActivity(build)
                            // Reached only when startActivity returned without throwing, so a
                            // failed launch reports no event.
                            systemViewModel.reportEvent("", 0, "circle_setting")
                        } catch (e: Exception) {
                            showToast(string(R.string.praise_error))
                            e.printStackTrace()
                        }
                    } finally {
                    }

                }

                string(R.string.me_recommend) -> {
                    // The dialog lists the targets from getLinkShareTargets, and the listener
                    // receives the dialog so it can close it.
                    ShareTopicDialog(this@AboutUsActivity, ShareDispatcher().getLinkShareTargets()).apply {
                        setListener(ShareSelectionListener(this, this@AboutUsActivity))
                        show()
                    }

                }
                string(R.string.me_attention) -> {
                    // The coterie_team text is copied before the dialog shows, so the clipboard
                    // holds it whether or not the user confirms.
                    val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cmb.text = getString(R.string.coterie_team)
                    val mSupportFragmentManager = supportFragmentManager
                    AskDialog.create().apply {
                        title = string(R.string.me_attention_dialog)
                        sureClick(string(R.string.open_wx)) {
                            // Confirming sends an OPEN_WECHAT ShareData to a dispatcher built
                            // without an activity.
                            ShareDispatcher().share(data = ShareData(shareTo = ShareTo.WECHAT.name, type = ShareType.OPEN_WECHAT.name, shareApp = ShareApp()))
                        }
                        show(mSupportFragmentManager, AskDialog::class.java.simpleName)
                    }
                }
            }
        }

        /**
         * Keeps the dialog to dismiss and the activity to hand to dispatchers, and as an inner
         * class it can still reach the activity's services.
         */
        inner class ShareSelectionListener(
                val dialog: ShareTopicDialog,
                val activity: AboutUsActivity
        ) : ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {
            override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
                // The dialog is dismissed before any branch runs, including the copy branch.
                dialog.dismiss()
                // Each dispatching branch sends LINK-type data whose shareTo equals the picked
                // target, and a target not listed does nothing. The first two branches build a
                // dispatcher without an activity, and the later ones pass a WeakReference that
                // does not keep the activity alive.
                when {
                    data.shareTo == ShareTo.WECHAT.name -> {
                        ShareDispatcher().share(data = ShareData(shareTo = ShareTo.WECHAT.name, type = ShareType.LINK.name, shareApp = ShareApp()))
                    }

                    data.shareTo == ShareTo.WECHAT_MOMENT.name -> {
                        ShareDispatcher().share(data = ShareData(shareTo = ShareTo.WECHAT_MOMENT.name, type = ShareType.LINK.name, shareApp = ShareApp()))
                    }

                    data.shareTo == ShareTo.QQ.name -> {
                        ShareDispatcher(WeakReference(activity)).share(data = ShareData(shareTo = ShareTo.QQ.name, type = ShareType.LINK.name, shareApp = ShareApp()))
                    }

                    data.shareTo == ShareTo.WEIBO.name -> {
                        ShareDispatcher(WeakReference(activity)).share(data = ShareData(shareTo = ShareTo.WEIBO.name, type = ShareType.LINK.name, shareApp = ShareApp()))
                    }

                    data.shareTo == ShareTo.COPY_URL.name -> {
                        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // This copy branch places the app base URL on the clipboard and shows a
                        // toast, with no dispatcher involved.
                        cmb.text = AppUrlConfig.getAppBaseUrl()
                        activity.showToastIn(getString(R.string.copy_success))
                    }

                    data.shareTo == ShareTo.MORE.name -> {
                        ShareDispatcher(WeakReference(activity)).share(data = ShareData(shareTo = ShareTo.MORE.name, type = ShareType.LINK.name, shareApp = ShareApp()))
                    }

                    data.shareTo == ShareTo.FACEBOOK.name -> {
                        ShareDispatcher(WeakReference(activity)).share(data = ShareData(shareTo = ShareTo.FACEBOOK.name, type = ShareType.LINK.name, shareApp = ShareApp()))
                    }

                    data.shareTo == ShareTo.TWITTER.name -> {
                        ShareDispatcher(WeakReference(activity)).share(data = ShareData(shareTo = ShareTo.TWITTER.name, type = ShareType.LINK.name, shareApp = ShareApp()))
                    }
                }
            }
        }
    }
}

/** share() with the argument name this screen writes. */
private fun ShareDispatcher.share(data: ShareData) = share(shareData = data)
