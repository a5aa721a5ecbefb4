/*
 * Shows a settings page for one area (partition) of a group. It has a collapsing header with the
 * area's avatar, a toolbar menu that leads to report dialogs, and a list of setting rows held in a
 * MoreAdapter. Callers open it through start, which passes the partition and identifier extras
 * that onCreate requires. onCreate builds the header and toolbar in onPageStarted, registers the
 * row holders, then calls onPageError, which requests the area's managers and fills the list,
 * including a manager row that the request's result replaces. While the app bar scrolls, the
 * listener shrinks and recenters the avatar icon and toggles its shadow.
 */
package com.renrorel.german.ui.home.coterie.area

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.appendIdentifier
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.findIndexWithTitle as findPositionOf
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setShown
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.model.SettingItemUser
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.UserRequests
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppBarStateChangeListener
import com.renrorel.german.utils.BlurTransformation
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.card.CoterieSettingItemHolder
import com.renrorel.german.widget.card.CoterieSettingTitleData
import com.renrorel.german.widget.card.CoterieSettingTitleHolder
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.card.SettingItemUserViewHolder
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.ReportDialogs.submitReport
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.link.RegisterItem
import kotlin.math.abs
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.RoundBorderTransformation
import com.renrorel.german.model.title
import com.renrorel.german.widget.dialog.adapter
import com.renrorel.german.widget.dialog.loadLine

class AreaSettingActivity : AppBaseActivity() {

    companion object {
        /**
         * Puts both extras that onCreate reads with !!, then plays a slide transition right after
         * startActivity.
         */
        fun start(activity:Activity, partition:String, identifier:String) {
            activity.startActivity(Intent(activity, AreaSettingActivity::class.java).apply {
                putExtra(KeyConstants.PARTITION, partition)
                putExtra(KeyConstants.IDENTIFIER, identifier)
            })
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun isStatusBarColored(): Boolean = false

    /**
     * One adapter is shared by the holder registration in onCreate, the rows loaded in onPageError
     * and the request callback that replaces the manager row by position.
     */
    private val adapter = MoreAdapter()

    private lateinit var partition: String
    private lateinit var identifier: String
    private val appbar by lazy { findViewById<AppBarLayout>(ViewIds.id.appbar) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.id.toolbar) }

    /**
     * Lazy, so the store is read only on first use; partition is lateinit, so touching this before
     * onCreate assigns it throws. A null result leaves the header images, toolbar menu, app bar
     * listener and all list rows unset.
     */
    private val areaDetail by lazy { AreaDetailStore[partition] }

    /**
     * Icon geometry in dp, converted to px: expanded the icon is 94 by 64 at top margin 78,
     * collapsed 41 by 28 at top margin 32, and its left margin moves from 27 to the value that
     * centres it on halfScreen.
     */
    private val minWidth by lazy { dp2px(this, 41f) }
    private val minHeight by lazy { dp2px(this, 28f) }
    private val maxWidth by lazy { dp2px(this, 94f) }
    private val maxHeight by lazy { dp2px(this, 64f) }
    private val minTop by lazy { dp2px(this, 32f) }
    private val maxTop by lazy { dp2px(this, 78f) }
    private val minLeft by lazy { dp2px(this, 27f) }
    private val halfScreen by lazy { getScreenWidth(this) / 2 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_part_area)
        // The !! throws if an extra is absent; start always supplies both.
        partition = intent.getStringExtra(KeyConstants.PARTITION)!!
        identifier = intent.getStringExtra(KeyConstants.IDENTIFIER)!!

        // Runs before the adapter is set up because it only touches the header views, the toolbar
        // and the app bar.
        onPageStarted()
        adapter.apply {
            this@apply.userSoleRegister()
            // Both row holders get the identifier and partition id through this map.
            this@apply.register(RegisterItem(
                    R.layout.layout_coterie_setting_normal,
                    CoterieSettingItemHolder::class.java,
                    null,
                    mapOf("identifier" to identifier, "partition_id" to partition)))
            this@apply.register(RegisterItem(
                    R.layout.layout_coterie_setting_user,
                    SettingItemUserViewHolder::class.java,
                    null,
                    mapOf("identifier" to identifier, "partition_id" to partition)))
            this@apply.register(CoterieSettingTitleHolder::class.java)
            val recyclerView = findViewById<RecyclerView>(ViewIds.id.recyclerView)
            this.attachTo(recyclerView)
        }
        // Loads all rows synchronously and starts the managers request; the request's callback
        // finds its row by title, so that row must already be in the adapter when it fires.
        onPageError()
    }

    fun onPageError() {
        // On success each returned admin gets the role partition_admin, the list is stored on the
        // cached detail and the manager row is swapped. Errors go to an empty handler, so the
        // placeholder row stays. The subscription is bound to this activity's lifecycle.
        UserRequests.getAreaManagers(identifier, partition)
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
                .subscribe({ resp ->
                    val detailRef = AreaDetailStore[partition]?.apply {
                        resp.admins.forEach {
                            it.role = UserRole.partition_admin
                        }
                        admins = resp.admins
                    }
                    // The updated detail is put back into AreaDetailStore keyed by identifier.
                    detailRef?.also { AreaDetailStore.put(identifier, it) }
                    // The title built here must equal the placeholder row's title exactly, since
                    // that text is how the row's position is found.
                    val index = adapter.findPositionOf(appendIdentifier(string(this, R.string.area_manager), identifier))
                    // The first value is the size of partition_admin_ids, or 0 when it is null.
                    // The count text is formatted with the number of returned admins, so 3 admins
                    // fill the format's argument with 3.
                    adapter.replaceData(index, SettingItemUser(
                            (areaDetail?.partition_admin_ids?.size ?: 0).toString(), 0, appendIdentifier(string(this, R.string.area_manager), identifier),
                            String.format(appendIdentifier(string(this, R.string.area_manager_count), identifier), resp.admins.size), true, resp.admins, true))
                }, {}).bindToActivityLifecycle(this)
        // Rows are added only when the cached detail and its partition exist. The order of these
        // calls fixes each row's position in the list.
        areaDetail?.partition?.also { partition ->
            adapter.loadData(Division(0, this.dp2px(61f)))
            // The area name is shown at size 22 in bold, followed by its description at size 14,
            // which is empty when desc is null.
            adapter.loadData(CoterieSettingTitleData(partition.name, this.color(R.color.colorTitleTextLevel2), 22f, this.dp2px(27f), Typeface.DEFAULT_BOLD))
            adapter.loadData(Division(0, this.dp2px(12f)))
            adapter.loadData(CoterieSettingTitleData(
                    partition.desc ?: "", color(this, R.color.colorAssistText), 14f, dp2px(this, 27f)))
            adapter.loadData(Division(0, this.dp2px(23f)))
            adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
            adapter.loadData(Division(0, this.dp2px(10f)))
            // replaced by the loaded manager list once the request above returns
            adapter.loadData(SettingItemUser("12", 0, appendIdentifier(this.string(R.string.area_manager), identifier),
                    appendIdentifier(string(this, R.string.area_manager_count), identifier),
                    true, listOf(), false))
            adapter.loadData(Division(0, this.dp2px(10f)))
            adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
            adapter.loadData(Division(0, this.dp2px(10f)))
            adapter.loadData(SettingItemNormal(getString(R.string.top_label)))
            // The member-permission row is added only when the coterie is cached and the current
            // user's role in it is admin.
            SingleCoterieCache.instance.getCoterie(identifier)?.me?.also {
                if (it.role == UserRole.admin) {
                    adapter.loadData(SettingItemNormal(getString(R.string.setting_member_permission)))
                }
            }
            adapter.loadData(Division(0, this.dp2px(10f)))
            adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))

        }

    }

    /**
     * Fills the header and toolbar from the cached detail; nothing is set up when the detail is
     * null.
     */
    fun onPageStarted() {
        areaDetail?.also { areaDetail ->
            GlideLoader.with(this).load(areaDetail.partition.avatar.url)
                    .placeholder(R.drawable.quanzi_placeholder)
                    .transform(RoundBorderTransformation(4.0f, 2.0f, this.color(R.color.white_card_bg)))
                    .into(findViewById<AppCompatImageView>(ViewIds.id.icon))
            GlideLoader.with(this).load(areaDetail.partition.avatar.url)
                    .transform(CenterCrop(), BlurTransformation(80))
                    .into(findViewById<AppCompatImageView>(ViewIds.id.background))
            // The shadow bitmap is built off the main thread, and setting it on the view is posted
            // to the main looper because views may only be changed there.
            Thread(Runnable {
                val bitmap = createShadowBitmap()
                Handler(Looper.getMainLooper()).post(Runnable {
                    findViewById<AppCompatImageView>(ViewIds.id.icon_shadow).setImageBitmap(bitmap)
                })
            }).start()
            toolbar.apply {
                navigationIcon = getSvgDrawable(this@AreaSettingActivity, R.drawable.svg_back_light)
                setNavigationOnClickListener { finish() }

                // Clearing first keeps a repeated call from stacking duplicate menu items.
                menu.clear()
                inflateMenu(R.menu.toolbar_more)
                // Every menu item opens the same dialog, with a report entry at position 0 and a
                // cancel entry. Each click dismisses that dialog first, so cancel needs no branch
                // of its own.
                setOnMenuItemClickListener {
                    val dialog = ListDialog.newInstance()
                    dialog.adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, object : MoreClickListener() {
                        override fun onItemClick(view: View, position: Int) {
                            dialog.dismiss()
                            // the first entry opens the list of report reasons
                            if (position == 0) {
                                val reasonDialog = ListDialog.newInstance()
                                val reasonAdapter = reasonDialog.adapter
                                reasonAdapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, object : MoreClickListener() {
                                    override fun onItemClick(view: View, position: Int) {
                                        val menu = reasonAdapter.getData(position) as Menu
                                        reasonDialog.dismiss()
                                        // The reason is matched by its title text against the same
                                        // strings loaded below, so report_1 to report_6 map to the
                                        // codes 10 to 60. The cancel entry only closes the dialog.
                                        when (menu.title) {
                                            string(MyApp.instance, R.string.report_1) -> submitReport(this@AreaSettingActivity, 10, null, identifier)
                                            string(MyApp.instance, R.string.report_2) -> submitReport(this@AreaSettingActivity, 20, null, identifier)
                                            string(MyApp.instance, R.string.report_3) -> submitReport(this@AreaSettingActivity, 30, null, identifier)
                                            string(MyApp.instance, R.string.report_4) -> submitReport(this@AreaSettingActivity, 40, null, identifier)
                                            string(MyApp.instance, R.string.report_5) -> submitReport(this@AreaSettingActivity, 50, null, identifier)
                                            string(MyApp.instance, R.string.report_6) -> submitReport(this@AreaSettingActivity, 60, null, identifier)
                                            string(MyApp.instance, R.string.cancel) -> {
                                            }
                                        }
                                    }
                                }))
                                reasonAdapter.loadData(Menu(MyApp.instance.string(R.string.report_1)))
                                reasonAdapter.loadData(Menu(MyApp.instance.string(R.string.report_2)))
                                reasonAdapter.loadData(Menu(MyApp.instance.string(R.string.report_3)))
                                reasonAdapter.loadData(Menu(MyApp.instance.string(R.string.report_4)))
                                reasonAdapter.loadData(Menu(MyApp.instance.string(R.string.report_5)))
                                reasonAdapter.loadData(Menu(MyApp.instance.string(R.string.report_6)))
                                // A spacer and a line separate the six reasons from the cancel
                                // entry, which has its own text color.
                                reasonAdapter.loadData(Division(color(R.color.colorWindowBg), MyApp.instance.dp2px(10f), false))
                                reasonAdapter.loadData(Line(1, MyApp.instance.dp2px(3f)))
                                reasonAdapter.loadData(Menu(MyApp.instance.string(R.string.cancel), MyApp.instance.color(R.color.color_758C94)))
                                reasonDialog.show(supportFragmentManager, ListDialog::class.java.simpleName)
                            }
                        }
                    }))
                    dialog.apply {
                        loadLine(adapter.apply {
                            loadData(Menu(this@AreaSettingActivity.string(R.string.report)))
                        })

                        adapter.loadData(Menu(this@AreaSettingActivity.string(R.string.cancel)))
                    }
                    dialog.show(supportFragmentManager, ListDialog::class.java.simpleName)
                    true
                }

            }
            // Attached only when the detail exists, so otherwise the icon keeps its layout size
            // while scrolling.
            appbar.addOnOffsetChangedListener(appBarListener)
        }
    }

    /**
     * Built with the activity, before onCreate, so it already exists when onPageStarted attaches
     * it.
     */
    private val appBarListener = object : AppBarStateChangeListener() {

        override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.State) {
        }

        override fun onOffsetChanged(offset: Int) {
            // range is 0 when the app bar is fully expanded and 1 when it has scrolled its whole
            // totalScrollRange; an offset of -150 with a range of 300 gives 0.5.
            val totalOffset = abs(offset).toFloat()
            val topHeight = appbar.totalScrollRange
            val range = totalOffset / topHeight

            val icon_shadow = findViewById<AppCompatImageView>(ViewIds.id.icon_shadow)
            // The shadow shows only in the fully expanded state and is hidden as soon as scrolling
            // starts.
            icon_shadow.setShown(range == 0.0f)

            // move the icon from its expanded size and position towards the collapsed toolbar
            val width = (minWidth + (maxWidth - minWidth) * (1 - range)).toInt()
            // At range 0.5 the icon is 67.5 by 46 dp with a top margin of 55 dp. At range 1 the
            // left margin becomes halfScreen minus half the width, which centres the icon; width /
            // 2 is integer division.
            val height = minHeight + (maxHeight - minHeight) * (1 - range)
            val top = minTop + (maxTop - minTop) * (1 - range)
            val left = minLeft + (halfScreen - minLeft - width / 2) * range
            // Reading, changing and reassigning layoutParams makes the view request a new layout
            // with the new size and margins.
            findViewById<AppCompatImageView>(ViewIds.id.icon).layoutParams = (findViewById<AppCompatImageView>(ViewIds.id.icon).layoutParams as ViewGroup.MarginLayoutParams).apply {
                this.width = width
                this.height = height.toInt()
                topMargin = top.toInt()
                leftMargin = left.toInt()
            }
        }

    }

}
