/*
 * Shows and edits one coterie's space: a collapsing header with background, icon and name, and a
 * list holding the coterie info and its creation date. start() passes the identifier, and
 * assigning it in onCreate loads coterieDetail from SingleCoterieCache through the observable
 * delegate; the header, the select buttons and the list are all then built from that cached
 * detail. Users who are not members and not expired can pick an image, which goes through
 * CropImageActivity, is compressed off the main thread and is sent as an UpdateSpaceRequest. A
 * response updates and saves the cache and posts SpaceUpdateEvent; this activity's own subscriber
 * then re-reads the cache and rebuilds the page. onPageFinished must run before loadData, because
 * it sets themeColorId, which loadData needs.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.UpdateSpaceRequest
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.ColorType
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.SystemViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.login.CropImageActivity
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ImageUrlUtils as TimeUtils
import com.renrorel.german.utils.compressImageFile
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.showDialog as handleRequestError
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.widget.card.ColorIdWrapper
import com.renrorel.german.widget.card.CoterieInfo
import com.renrorel.german.widget.card.CoterieSettingHolder
import com.renrorel.german.widget.card.CreatedTimeViewHolder
import com.renrorel.german.widget.glide.GlideLoader
import com.calnonex.koala.koalahttp.KoalaTaskListener
import com.werb.azure.Azure
import kotlinx.android.synthetic.main.activity_coterie_info_detail.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import kotlin.math.abs
import kotlin.properties.Delegates
import com.werb.library.MoreAdapter
import com.werb.glideman.CircleBorderTransformation

class CoterieInfoDetailActivity : AppBaseActivity() {

    /**
     * One adapter shared by the whole list: view holders are registered in clearFloatAudio, items
     * are replaced in loadData, and audio events refresh position 0 through it.
     */
    private val adapter = MoreAdapter()
    /**
     * The callback runs on every assignment, not only when the value changes. A non-blank
     * identifier replaces coterieDetail with the cache entry, which may be null. A blank one
     * leaves the previous detail untouched. The initial "" is not an assignment, so it loads
     * nothing.
     */
    private val identifierDelegate = Delegates.observable("") { _, _, new ->
        if (new.isNotBlank()) this.coterieDetail = SingleCoterieCache.getCoterie(new)
    }

    private var identifier: String by identifierDelegate

    private val systemViewModel by lazy {
        ViewModelProvider(this).get(SystemViewModel::class.java)
    }

    private val coterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    /**
     * Set from the space's theme color in onPageFinished or from a ColorIdWrapper event; while it
     * is null, loadData fetches nothing.
     */
    private var themeColorId: String? = null

    /**
     * Stays null when the cache has no entry for the identifier; the header, the select buttons
     * and the list then remain at their layout defaults.
     */
    private var coterieDetail: CoterieDetailResponse? = null

    companion object {
        /**
         * Puts the identifier in the extra that onCreate reads with !!, so launches that bypass
         * this helper must supply Param.IDENTIFIER themselves.
         */
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, CoterieInfoDetailActivity::class.java)
            intent.putExtra(Param.IDENTIFIER, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_info_detail)

        applyStatusBarPadding(appbar)

        // Throws if the extra is absent. The assignment below fills coterieDetail before any of
        // the setup calls read it.
        val identi = intent.getStringExtra(Param.IDENTIFIER)!!
        this.identifier = identi

        // The list setup reads identifier for the holder params, so it must follow the assignment
        // above.
        clearFloatAudio()
        onPageFinished()
        loadData()

        setupSelectViews()
    }


    private fun onPageFinished() {
        // The header starts at half the screen width, for example 540 px on a 1080 px screen; the
        // offset listener shrinks it from there.
        val width = (screenWidth() / 2)
        background.layoutParams.height = width

        appBarLayout.addOnOffsetChangedListener(offsetChangedListener)

        // Nothing in the header is filled when the detail or its space is missing.
        coterieDetail?.space?.let { space ->
            space.theme_color?.let {
                themeColorId = it.id
            }
            toolbar.setNavigationOnClickListener { finish() }
            midTitle.text = space.name
            toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_light)
            midTitle.setTextColor(color(R.color.color_FFFFFF))
            // The toolbar starts fully transparent over the image, and the offset listener raises
            // its alpha as the bar collapses.
            appbar.background.alpha = 0

            val tc = space.theme_color
            val bgURl = space.bg_image?.url
            // The gradient from the theme color is set as the view's background in both branches,
            // so it shows behind the image or stands alone when there is no image URL.
            if (space.bg_image != null && bgURl != null) {
                if (tc != null) {
                    background.background = createGradientBackground(tc.covert())
                }
                Glide.with(this)
                    .load(bgURl)
                    .into(this.background)
            } else {
                if (tc != null) {
                    background.background = createGradientBackground(tc.covert())
                }
            }

            // Loads the icon as a circle with a 2f white border.
            GlideLoader.with(this).load(space.icon?.url)
                .transform(CircleBorderTransformation(2f, color(R.color.color_FFFFFF)))
                .into(head_img)
        }
    }

    // Fades in the toolbar and shrinks the header image while the app bar collapses.
    private val offsetChangedListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
        val absOffset = abs(verticalOffset)
        appBarLayout?.let {
            // The collapse fraction runs from 0 (expanded) to 1 (collapsed). For example, an
            // offset of -200 with a totalScrollRange of 400 gives 0.5, so the alpha is 127 and the
            // light back icon is kept.
            val radio = absOffset.toFloat() / it.totalScrollRange.toFloat()
            val bgDrawable = appbar.background
            val alpha = (255 * radio).toInt()
            bgDrawable.alpha = alpha
            // Above 0.8 the toolbar is mostly opaque, so the dark icon and title color are used.
            if (radio > 0.8) {
                toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
                midTitle.setTextColor(color(R.color.colorTitleTextLevel1))
            } else {
                toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_light)
                midTitle.setTextColor(color(R.color.color_FFFFFF))
            }
            midTitle.alpha = radio

            // Interpolates from half the screen width down to 72dp. With 540 px, a dp2px(72) of
            // 216 and a fraction of 0.5: 540 - 324 * 0.5 = 378 px.
            background.layoutParams.height = (screenWidth() / 2 - ((screenWidth() / 2 - dp2px(72f)) * radio)).toInt()
            background.requestLayout()
        }
    }

    private fun clearFloatAudio() {
        this.spaceDescView.addOnScrollListener(scrollListener)
        // This RecyclerView never scrolls vertically itself.
        spaceDescView.layoutManager = object : LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        adapter.register(CreatedTimeViewHolder::class.java)

        val map = hashMapOf<String, Any>()
        map["identifier"] = this.identifier
        // The identifier is handed to CoterieSettingHolder through the params map when it is
        // registered.
        adapter.register(CoterieSettingHolder::class.java, params = map)
        adapter.attachTo(this.spaceDescView)
    }

    private fun setupSelectViews() {
        // Members get invisible select buttons. A null role keeps the layout's visibility.
        coterieDetail?.me?.role?.let {
            if (it == UserRole.member) {
                backgroundSelect.visibility = View.INVISIBLE
                iconSelect.visibility = View.INVISIBLE
            } else {
                backgroundSelect.visibility = View.VISIBLE
                iconSelect.visibility = View.VISIBLE
            }
        }

        // The tap needs a loaded detail with a me entry. Expired users only see a toast, members
        // get nothing, and anyone else is asked for storage read permission before the picker
        // opens.
        this.head_img.setOnClickListener {
            val detail = this.coterieDetail ?: return@setOnClickListener
            val me = detail.me ?: return@setOnClickListener
            if (me.expired) {
                MyApp.instance.showToast(
                    MyApp.instance.string(R.string.not_pay_watch_limit)
                )
                return@setOnClickListener
            }
            if (me.role != UserRole.member) {
                Azure(this).permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe { granted ->
                        if (granted) {
                            openPicker()
                        }
                    }.request()
            }
        }

        // Same checks as the icon, but the gallery result comes back under PICK_BACKGROUND so it
        // takes the background crop path.
        this.backgroundSelect.setOnClickListener {
            val detail = this.coterieDetail ?: return@setOnClickListener
            val me = detail.me ?: return@setOnClickListener
            if (me.expired) {
                MyApp.instance.showToast(
                    MyApp.instance.string(R.string.not_pay_watch_limit)
                )
                return@setOnClickListener
            }
            if (me.role != UserRole.member) {
                Azure(this).permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe { granted ->
                        if (granted) {
                            val intent = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                            startActivityForResult(intent, RequestCodes.PICK_BACKGROUND)
                            overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
                        }
                    }.request()
            }
        }
    }

    /**
     * The result arrives in onActivityResult as PICK_IMAGE.
     */
    private fun openPicker() {
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(intent, RequestCodes.PICK_IMAGE)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Each request code is one step of the chain: a pick leads to a crop, and a crop leads to an
     * upload. Results that are not RESULT_OK, or that lack a uri or path, stop the chain silently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == RequestCodes.PICK_IMAGE) {
            val uri = data?.data ?: return
            val imagePath = this.getAlbumPhotoPath(uri)
            if (TextUtils.isEmpty(imagePath)) {
                return
            }
            // The crop result returns as CROP_IMAGE with the cropped file path in Param.FILE_PATH.
            CropImageActivity.start(
                this, imagePath, RequestCodes.CROP_IMAGE, "crop.png"
            )
        } else if (requestCode == RequestCodes.PICK_BACKGROUND) {
            val uri = data?.data ?: return
            val imagePath = this.getAlbumPhotoPath(uri)
            if (TextUtils.isEmpty(imagePath)) {
                return
            }
            // The background uses CropImageActivity.getModeSecond() and returns as
            // CROP_BACKGROUND.
            CropImageActivity.start(
                this, imagePath, RequestCodes.CROP_BACKGROUND, "crop_bg.png",
                CropImageActivity.getModeSecond()
            )
        } else if (requestCode == RequestCodes.CROP_IMAGE) {
            val path = data?.getStringExtra(Param.FILE_PATH) ?: return
            if (TextUtils.isEmpty(path)) {
                return
            }
            updateIcon(path)
        } else if (requestCode == RequestCodes.CROP_BACKGROUND) {
            val path = data?.getStringExtra(Param.FILE_PATH) ?: return
            if (TextUtils.isEmpty(path)) {
                return
            }
            updateBackground(path)
        } else if (requestCode == RequestCodes.FINISH_PAGE) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun updateIcon(
        path: String
    ) {
        // Compression runs on the IO dispatcher with the arguments 1024, 1024, 1024, writing to
        // temp.jpg in the external image directory. The request is then built back in
        // lifecycleScope's context.
        lifecycleScope.launch(Dispatchers.IO) {
            val compressFile = compressImageFile(
                path, "${getExternalImgDir(this@CoterieInfoDetailActivity)}/temp.jpg",
                1024, 1024, 1024
            )
            withContext(lifecycleScope.coroutineContext) {
                coterieDetail?.space?.identifier?.let { identifier ->
                    val request = UpdateSpaceRequest(identifier)
                    request.AddParam("identifier", identifier)
                    // When compression returns null, the request is still sent, carrying only the
                    // identifier.
                    compressFile?.run {
                        request.AddAttachment(
                            "icon", "avatar${System.currentTimeMillis()}.png",
                            RequestBody.create(MediaType.parse("image/png"), this)
                        )
                    }
                    updateSpace(request)
                    identifier
                }
            }
        }
    }

    private fun updateBackground(
        path: String
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            val compressFile = compressImageFile(
                path, "${getExternalImgDir(this@CoterieInfoDetailActivity)}/temp.jpg",
                1024, 1024, 1024
            )
            withContext(lifecycleScope.coroutineContext) {
                coterieDetail?.space?.identifier?.let { identifier ->
                    val request = UpdateSpaceRequest(identifier)
                    request.AddParam("identifier", identifier)
                    // Unlike updateIcon, a null compressed file here ends the block and sends no
                    // request.
                    if (compressFile == null) return@let
                    request.AddAttachment(
                        "bg_image", "avatar${System.currentTimeMillis()}.png",
                        RequestBody.create(MediaType.parse("image/png"), compressFile)
                    )
                    updateSpace(request)
                    identifier
                }
            }
        }
    }

    private fun updateSpace(
        request: UpdateSpaceRequest?,
        s: String? = null
    ) {
        // Posts the request under the id "update_space". A null request returns before anything is
        // sent.
        val builder = com.calnonex.koala.koalahttp.KoalaRequest.RequestBuilder()
        if (request == null) {
            return
        }
        builder.setRequest(request)
        builder.setId("update_space")
        builder.setListener(object : KoalaTaskListener<Coterie, UpdateSpaceRequest>() {
            override fun onResponse(
                response: Coterie?,
                request: UpdateSpaceRequest?,
                statusCode: Int,
                msg: String?
            ) {
                // The cache entry is looked up by this activity's identifier, not by the request's
                // identifier. It is saved even when the response is null, in which case its space
                // is unchanged.
                val coterie =
                    SingleCoterieCache.getCoterie(this@CoterieInfoDetailActivity.identifier)
                if (response != null) coterie?.run {
                    coterie.space = response
                }
                coterie?.let {
                    FeedCoterieCacheWriter.saveCoterieDetail(this@CoterieInfoDetailActivity.identifier, coterie)
                }

                // The success toast and SpaceUpdateEvent are sent only when a response arrives.
                // The error handler below runs only if a message is also present.
                if (response != null) {
                    toast(string(R.string.modify_succeed))

                    // This activity subscribes to SpaceUpdateEvent itself, so the post also
                    // refreshes this page.
                    EventBus.getDefault().post(SpaceUpdateEvent(this@CoterieInfoDetailActivity.identifier))
                }

                if (response == null && msg != null) {
                    MyApp.instance.handleRequestError(msg, identifier = request?.identifier)
                }
            }
        })
        builder.build().execute()
    }

    private fun loadData() {
        // The callback receives the fetched colors. The list is cleared and refilled in a fixed
        // order: CoterieInfo first at position 0, which the audio events target, then the
        // created-date text.
        systemViewModel.fetchThemeColors(themeColorId ?: return, ColorType.SETTING) {
            coterieDetail?.let { detail ->
                val coterieInfo = CoterieInfo(detail, it)
                this.adapter.removeAllData()
                this.adapter.loadData(coterieInfo)
                this.adapter.loadData(
                    String.format(
                        getString(R.string.space_created),
                        TimeUtils.formatDate(this.coterieDetail?.space?.created_ts?.toLong())
                    )
                )
            }
        }
    }

    override fun onScrolledBy(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolledBy(recyclerView, dx, dy)
    }

    /**
     * Runs on the main thread. Reassigning identifier reloads coterieDetail from the cache the
     * listener just saved, even when the value is the same, and the header and list are then
     * rebuilt from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(spaceUpdateEvent: SpaceUpdateEvent) {
        Log.d("MyEventBus", "${javaClass.name} SpaceUpdateEvent $spaceUpdateEvent")

        this.identifier = spaceUpdateEvent.identifier

        onPageFinished()
        loadData()
    }

    /**
     * No threadMode is given, so this runs on the thread that posted the event. The new color id
     * is stored and then sent as theme_color_id.
     */
    @Subscribe
    fun spaceColorUpdate(colorUpdateEvent: ColorIdWrapper) {
        this.coterieDetail?.space?.identifier?.let { identifier ->
            this.themeColorId = colorUpdateEvent.colorId
            val request = UpdateSpaceRequest(identifier)
            request.AddParam("identifier", identifier)
            request.AddParam("theme_color_id", this.themeColorId)
            updateSpace(request, this.themeColorId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioPlayStateEvent(audioStateEvent: AudioStateEvent) {
        // A partial update with the event as payload, aimed at the CoterieInfo item that loadData
        // places first.
        adapter.notifyItemChanged(0, audioStateEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(audioSpeedEvent: AudioSpeedEvent) {
        // Same as the state event: a payload update to position 0 for a playback speed change.
        adapter.notifyItemChanged(0, audioSpeedEvent)
    }

    /**
     * Returning false here keeps the base activity from coloring the status bar.
     */
    override fun isStatusBarColored(): Boolean {
        return false
    }

    /**
     * Returns true for the base activity's light status bar setting.
     */
    override fun isLightStatusBar(): Boolean {
        return true
    }

    /**
     * The exit animation mirrors the entry animation in start().
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
