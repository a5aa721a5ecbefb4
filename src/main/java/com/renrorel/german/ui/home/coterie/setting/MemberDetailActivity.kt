/*
 * Shows a coterie membership (VIP) detail screen. It loads a VipDetail through VipViewModel, then
 * restyles a header card and rebuilds a list of description items each time that live data emits.
 * The member name and avatar come from a coterie cached under the identifier extra, and the same
 * identifier feeds the pay dialog, the adapter registration and every share path. A purchase
 * result of true reloads the detail, so the card and list refresh after buying. The toolbar share
 * item opens a dialog whose choice leads to a screenshot share, an in-app message card or a copied
 * link.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.SingleCoterieCache as CoterieDetailCache
import com.renrorel.german.R
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.parseColor as parseColorOrDefault
import com.renrorel.german.extension.registerDetail
import com.renrorel.german.extension.isVisibility as visibleOrGone
import com.renrorel.german.extension.createDrawCacheBitmap as captureBitmap
import com.renrorel.german.im.presentation.model.IMVipCardCoterie
import com.renrorel.german.im.presentation.model.VipCardMessage
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Division
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.ShareVip
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.base.BaseTopicActivity
import com.renrorel.german.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.BlurTransformation
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.widget.ScrollSpeedLinearLayoutManger
import com.renrorel.german.widget.card.CoterieSettingTitleData
import com.renrorel.german.widget.card.CoterieSettingTitleHolder
import com.renrorel.german.widget.card.DotText
import com.renrorel.german.widget.card.DotTextViewHolder
import com.renrorel.german.widget.dialog.VipPayDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.share.ShareToXActivity
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_member_detail.*
import com.renrorel.german.widget.GradientColorTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundDetailTransformation

class MemberDetailActivity : BaseTopicActivity(), ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {

	companion object {
		/**
		 * Opens the screen with the identifier as an extra, unless redirectToLoginIfNeeded returns
		 * true, in which case nothing is started; activity must be an AppCompatActivity or the
		 * cast throws.
		 */
		fun start(activity: Activity, identifier: String) {
			if (redirectToLoginIfNeeded(activity as AppCompatActivity)) {
				return
			}
			val intent = Intent(activity, MemberDetailActivity::class.java)
			intent.putExtra(KeyConstants.keys.identifierKey, identifier)
			activity.startActivity(intent)
			activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
		}
	}

	override fun isStatusBarColored(): Boolean = false

	/**
	 * From API 21 the layout is drawn under a fully transparent status bar, and from API 23 the
	 * light-status-bar flag is added as well; below API 21 nothing is changed.
	 */
	override fun applyStatusBarStyle() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
			} else {
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			}
			window.statusBarColor = 0x00000000
		}
	}

	override fun onPageStarted(): RecyclerView? {
		return recyclerView
	}

	/**
	 * Order matters: the views exist only after setContentView, the toolbar and header are set up
	 * before the list, and the observers are registered before the first load so its result is not
	 * missed.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_member_detail)
		onPageFinished()
		initRecyclerView()
		viewModel.getVipDetailData().observe(this, Observer {
			// A null emission is ignored, so the card and list keep their last content.
			if (it == null) return@Observer
			bindVipCard(it)
			rebuildDetailItems(it)
		})
		viewModel.getBuyResultData().observe(this, Observer {
			if (it == true) {
				ToastUtils.show(string(R.string.buy_succeed))
				// Resetting to null means LiveData, which hands its last value to a new observer,
				// does not repeat the toast and reload for the same purchase.
				viewModel.getBuyResultData().postValue(null)
				viewModel.loadVipDetail(identifier)
			}
		})
		viewModel.loadVipDetail(identifier)

		// An offset of 0 means the app bar is fully expanded; only then is the toolbar background
		// transparent, and any scroll gives it the window background color.
		appbarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
			if (verticalOffset == 0) {
				appbar.setBackgroundColor(0)
			} else {
				appbar.setBackgroundColor(color(R.color.colorWindowBg))
			}
		})

	}

	/**
	 * Scoped to this activity; first used in onCreate after setContentView.
	 */
	private val viewModel: VipViewModel by lazy {
		ViewModelProviders.of(this).get(VipViewModel::class.java)
	}

	/**
	 * Does nothing when vip or vipCoverColorVo is null. The cover is plain when it is the default
	 * cover or vipStatus is 0, and otherwise blurred with an overlay image. The buttons get the
	 * server gradient only when vipStatus is 1 and grey otherwise, and their text depends on
	 * member.isVip. Example: vipStatus 2 with isVip true gives grey buttons reading
	 * pause_renew_vip and a deadline line, and the buttons stay enabled.
	 */
	private fun bindVipCard(b: VipDetail) = b.vip?.run {
		vipCoverColorVo?.run {
			val colors = intArrayOf(vipAvatarBeginColor.parseColorOrDefault(), vipAvatarEndColor.parseColorOrDefault())
			avatarBG.background = createGradientDrawable(dp2pxFloat(60f), colors, GradientDrawable.Orientation.TL_BR)
			val needMask = false
			if (b.vip.vipCoverDefault == 1 || b.vip.vipStatus == 0) {
				GlideLoader.with(memberDetailBG).load(b.vip.vipCover).placeholder(R.drawable.member_detail_bg).transform(RoundDetailTransformation(4f, 4f, 0f, 0f)).into(memberDetailBG)
				memberDetailBGCover.visibleOrGone(false)

			} else {
				// Blur with radius 20 is applied first, then the corners are rounded by 4 at the
				// top only, so the blur does not undo the rounding.
				GlideLoader.with(memberDetailBG)
					.load(b.vip.vipCover)
					.placeholder(R.drawable.member_detail_bg)
					.transform(BlurTransformation(20), RoundDetailTransformation(4f, 4f, 0f, 0f))
					.into(memberDetailBG)


				GlideLoader.with(memberDetailBGCover).load(R.drawable.member_detail_bg_cover).transform(RoundDetailTransformation(4f, 4f, 0f, 0f)).into(memberDetailBGCover)
				memberDetailBGCover.visibleOrGone(true)
			}
			name.setGradientColors(vipMemberBeginColor.parseColorOrDefault(), vipMemberEndColor.parseColorOrDefault())

			// Only status 1 uses the server gradient on openNow2; openNow keeps the fixed resource
			// gradient.
			if (b.vip.vipStatus == 1) {
				val vipDsColors = intArrayOf(vipButtonBeginColor.parseColorOrDefault(), vipButtonEndColor.parseColorOrDefault())
				val vipDsColors2 = intArrayOf(color(R.color.color_FCECD6), color(R.color.color_D8A486))
				openNow.background = createGradientDrawable(dp2pxFloat(60f), vipDsColors2, GradientDrawable.Orientation.LEFT_RIGHT)
				openNow2.background = createGradientDrawable(dp2pxFloat(60f), vipDsColors, GradientDrawable.Orientation.LEFT_RIGHT)
				openNow.setTextColor(color(R.color.color_714429))
				openNow2.setTextColor(vipButtonTextColor.parseColorOrDefault())
				status.setTextColor(vipTimeColor.parseColorOrDefault())

				if (b.member.isVip) {
					openNow.text = string(R.string.renew)
					openNow2.text = string(R.string.renew)
					status.text = String.format(string(R.string.time_deadline), TimeFormatUtils.formatDotDate(b.member.getVipExpired()))
				} else {
					openNow.text = string(R.string.open_now)
					openNow2.text = string(R.string.open_now)
					status.text = string(R.string.vip_not_dredge)
				}
			} else {
				val color = color(R.color.colorAssistText)
				openNow.background = createGradientDrawable(dp2pxFloat(60f), color)
				openNow2.background = createGradientDrawable(dp2pxFloat(60f), color)
				openNow.setTextColor(color(R.color.colorAssistText))
				openNow2.setTextColor(color(R.color.colorAssistText))
				status.setTextColor(color(R.color.colorCardBgLevel1))

				if (b.member.isVip) {
					openNow.text = string(R.string.pause_renew_vip)
					openNow2.text = string(R.string.pause_renew_vip)
					status.text = String.format(string(R.string.time_deadline), TimeFormatUtils.formatDotDate(b.member.getVipExpired()))
				} else {
					openNow.text = string(R.string.vip_stop_dredge)
					openNow2.text = string(R.string.vip_stop_dredge)
					status.text = string(R.string.vip_not_dredge)
				}
			}
			// The buttons are disabled only when vipStatus is 0.
			openNow.isEnabled = b.vip.vipStatus != 0
			openNow2.isEnabled = b.vip.vipStatus != 0 || needMask
			// The second button forwards to the first, so both share one click handler.
			openNow2.setOnClickListener {
				openNow.performClick()
			}
			openNow.setOnClickListener {
				if (redirectToBindPhoneIfNeeded()) return@setOnClickListener

				// Reads the current live value at click time instead of the bound detail b. A
				// missing vip id is passed as an empty string, and a missing refund flag as false.
				val vipDetail = viewModel.getVipDetailData().value
				if (vipDetail != null) {
					val ft = supportFragmentManager
					VipPayDialog.newInstance().also {
						it.identifier = identifier
						it.setVipId(vipDetail.vip?.id ?: "")
						it.setSupportRefund(vipDetail.vip?.isSupportRefund ?: false)
					}.show(ft, VipPayDialog::class.java.simpleName)
				}
			}
			midTitle.text = b.vip?.vipName
		}
	}

	/**
	 * Every view holder type is registered, and the identifier is passed through registerDetail,
	 * before the adapter is attached to the list.
	 */
	private fun initRecyclerView() {
		val manger = ScrollSpeedLinearLayoutManger(this@MemberDetailActivity)
		manger.updateScrollSpeed()
		recyclerView.run {
			layoutManager = manger
			setNestedScrollingEnabled(false)
			this@MemberDetailActivity.adapter.run {
				userSoleRegister()
				registerDetail(mapOf("identifier" to identifier))
				register(DotTextViewHolder::class.java)
				register(CoterieSettingTitleHolder::class.java)
			}
			attachAdapter(this@MemberDetailActivity.adapter)
			addOnScrollListener(loadMoreListener)
		}
	}

	/**
	 * Clears the list and refills it in a fixed order: a 30dp spacer, the member_desc title, the
	 * coterie detail (only when a cached coterie exists), the exclusive title, one DotText per
	 * description, and a closing spacer. With null descriptions the exclusive title is followed
	 * directly by the spacer.
	 */
	private fun rebuildDetailItems(detail: VipDetail) {
		adapter.removeAllData()
		adapter.loadData(Division(0, dp2px(30f)))
		adapter.loadData(CoterieSettingTitleData(string(R.string.member_desc), color(R.color.colorTitleTextLevel1), 18f, dp2px(20f), Typeface.DEFAULT_BOLD))
		coterie?.run {
			recyclerView.bindDetail(detail, this)
		}

		adapter.loadData(CoterieSettingTitleData(string(R.string.exclusive), color(R.color.colorTitleTextLevel1), 18f, dp2px(20f), Typeface.DEFAULT_BOLD))
		detail.vip?.descriptions?.forEach { des ->
			adapter.loadData(DotText(des))
		}
		adapter.loadData(Division(0, dp2px(30f)))
	}

	/**
	 * Plays the reverse of the slide used in start.
	 */
	override fun finish() {
		super.finish()
		overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
	}

	/**
	 * Falls back to an empty string when the extra is missing, and that value then flows into the
	 * load and share calls.
	 */
	private val identifier: String by lazy {
		intent?.getStringExtra("identifier") ?: ""
	}

	/**
	 * An empty URL is loaded when the cached coterie or its avatar is missing, and the default
	 * head image then serves as both placeholder and error image.
	 */
	fun onPageFinished() {
		applyStatusBarPadding(appbar)
		toolbar.run {
			navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
			setNavigationOnClickListener {
				finish()
			}
		}
		midTitle.setTextColor(color(R.color.colorToolBarText))

		toolbar.inflateMenu(R.menu.toolbar_share)
		toolbar.setOnMenuItemClickListener {
			shareSpaceDialog.show()
			true
		}

		name.text = coterie?.me?.nickname
		GlideLoader.with(avatar)
			.load(coterie?.me?.avatar?.url ?: "")
			.apply(RequestOptions().transform(CircleTransformation())
				.placeholder(R.drawable.svg_select_user_head_img_default_img)
				.error(R.drawable.svg_select_user_head_img_default_img))
			.into(avatar)
	}

	/**
	 * Dismissing before destruction keeps the dialog window from outliving the activity; reading
	 * the lazy property here creates the dialog if it was never opened.
	 */
	override fun onDestroy() {
		shareSpaceDialog.dismiss()
		super.onDestroy()
	}

	/**
	 * Read once from the cache; it is null when nothing is cached for this identifier, and later
	 * cache changes are not seen.
	 */
	private val coterie: Coterie? by lazy {
		val response = CoterieDetailCache.instance.getCoterieDetail(identifier)
		response?.space
	}

	/**
	 * The dialog is closed first. WeChat shares a screenshot as a mini program, IM sends a message
	 * card, and any other target copies a link to the clipboard.
	 */
	override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
		shareSpaceDialog.dismiss()
		if (data.shareTo == ShareTo.WECHAT.name) {
			val shareText = String.format(string(R.string.coterie_vip), coterie?.name)
			// The capture runs on the main thread and the compression on Dispatchers.Default, inside
			// viewModelScope, so the work is cancelled when the view model is cleared.
			viewModel.viewModelScope.launch(Dispatchers.Main) {
				// Screenshot of the window, cropped to start at the header
				val statusBarHeight = header.y.toInt()

				val windowBitmap = window.decorView.captureBitmap()
				// The window capture is cropped to start at the header's y offset. Example: with
				// header.y at 72 and a 1080x2000 capture, the result is 1080x1928, taken from row
				// 72 down.
				val bitmap = windowBitmap?.run {
					Bitmap.createBitmap(this, 0, statusBarHeight, this.width, this.height - statusBarHeight)
				}

				// Compression runs off the main thread, and nothing is shared when the capture
				// returned null.
				withContext(Dispatchers.Default) {
				bitmap?.let {
					ShareDispatcher().share(ShareData(
						ShareTo.WECHAT.name,
						ShareType.MINI_PROGRAM.name,
						shareVip = ShareVip(
							identifier,
							shareText,
							"",
							compressBitmapToBytes(it, 120)
						)))
				}
				}
			}
		} else if (data.shareTo == ShareTo.IM.name) {
			shareVipCardToIm()
		} else {
			// The link is built by formatting the identifier into the AppUrlConfig template.
			val contentShare = String.format(AppUrlConfig.uvwVipLink, identifier)
			val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
			val c = ClipData.newPlainText(null, contentShare)
			cm.primaryClip = c
			com.renrorel.german.utils.ToastUtils.show(string(R.string.copy_success))
		}
	}

	/**
	 * Returns silently when the cached coterie, or its id, name or icon URL, is missing.
	 */
	private fun shareVipCardToIm() {
		val identifier = identifier
		val coterie = coterie ?: return
		val coterieId = coterie.id ?: return
		val coterieName = coterie.name ?: return
		val coterieIcon = coterie.icon?.url ?: return
		val coterie4 = IMVipCardCoterie(
			coterieId = coterieId,
			vipId = identifier,
			coterieName = coterieName,
			coterieIcon = coterieIcon
		)
		val messageData = VipCardMessage(coterie = coterie4)
		ShareToXActivity.launch(this, true, shareVip = messageData)
	}

	/**
	 * Built on first use with the quick share targets; the listener is set to this activity, so a
	 * selection comes back through onShareSelected.
	 */
	private val shareSpaceDialog: ShareTopicDialog by lazy {
		ShareTopicDialog(this, ShareDispatcher().getQuickShareTargets(), false, true).also {
			it.setListener(this)
		}
	}
}
