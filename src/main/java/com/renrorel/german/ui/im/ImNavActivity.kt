/*
 * Hosts the chat navigation graph and chooses which chat screen it opens on, based on how it was
 * launched. The companion's start puts the launch extras on the intent, and onCreate copies the
 * identifier and chat ID into an activity-scoped settings view model before it builds the graph.
 * onActivityResult chains an album pick into a crop screen, then uploads the cropped file for the
 * current chat and posts the returned URL into the view model's chatAvatar.
 */
package com.renrorel.german.ui.im

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.german.R
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.german.ui.im.setting.chatAvatar
import com.renrorel.german.ui.im.setting.setRefreshing
import com.renrorel.german.ui.im.setting.uploadHeadImg
import com.renrorel.german.ui.login.CropImageActivity
import com.renrorel.german.utils.KeyConstants.KeyHolder as ExtraKeys
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.logDebug

class ImNavActivity : AppBaseActivity() {
    companion object Launcher {
        /**
         * The chat ID travels under the "value" key, and onCreate stores it as the view model's
         * filterText.
         */
        fun start(activity: AppBaseActivity, witch: String, identifier: String, chatID: String) {
            val intent = Intent(activity, ImNavActivity::class.java)
            intent.putExtra("witch", witch)
            intent.putExtra("value", chatID)
            intent.putExtra("identifier", identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_alpha_0_1, R.anim.activity_anim_alpha_1_0)
        }
    }

    /**
     * Read lazily from the launch intent; it is null when the extra was not supplied.
     */
    private val witch: String? by lazy { intent?.getStringExtra("witch") }

    /**
     * Built through the custom factory and scoped to this activity, so every access returns the
     * same instance.
     */
    private val viewModel: IMSettingViewModel by lazy {
        ViewModelProvider(this, IMSettingViewModel.ViewModelFactory()).get(IMSettingViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_nav)

        // Missing extras fall back to empty strings, so the view model is always given non-null
        // values here.
        val identifier = intent?.getStringExtra("identifier") ?: ""
        val filterText = intent?.getStringExtra("value") ?: ""
        viewModel.filterText = filterText
        viewModel.currentId = identifier
        viewModel.setRefreshing(false) // 数据重置

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.imNav) as NavHostFragment
        val navController = navHostFragment.navController
        val inflater = navController.navInflater
        // The graph is inflated by hand so its start destination can be changed before the
        // controller receives it.
        val imCreateGraph = inflater.inflate(R.navigation.nav_im_create_graph)
        // The launch mode decides which screen the graph starts on
        when(witch) {
            "chat_info" -> {
                imCreateGraph.startDestination = R.id.chatInfo
            }
            "CreateChat" -> {
                imCreateGraph.startDestination = R.id.ChoiceType
            }
            "exploreChat" -> {
                imCreateGraph.startDestination = R.id.exploreChat
            }
        }
        // An unknown or null witch leaves the graph's own default start destination in place.
        navController.graph = imCreateGraph
    }

    /**
     * A fixed name, so each crop reuses the same output file.
     */
    private val cropAvatarFileName = "cropChatAvatar.png"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logDebug("CreateChatFragment", "onActivityResult")
        // Results other than RESULT_OK are ignored for both the pick and the crop request codes.
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == RequestCodes.Codes.pickImageRequestCode) {
                if (data == null) return
                val selectedUri: Uri = data.data
                val photoPath = this.getAlbumPhotoPath(selectedUri)

                if (TextUtils.isEmpty(photoPath)) {

                    return
                }

                // The crop screen reports back with cropRequestCode, so its result arrives in the
                // second branch of this method.
                CropImageActivity.start(this, photoPath, RequestCodes.Codes.cropRequestCode, cropAvatarFileName)
            } else if (requestCode == RequestCodes.Codes.cropRequestCode) {
                // The cropped file path comes back under filePathKey, and an empty or missing path
                // stops the upload.
                val path = data?.getStringExtra(ExtraKeys.filePathKey)
                if (TextUtils.isEmpty(path)) {
                    return
                }
                val chatId = viewModel.currentId ?: return
                // The upload runs on the network schedulers, and the subscription is bound to this
                // activity's lifecycle.
                viewModel.uploadHeadImg(chatId, path!!).applyNetSchedulers().subscribe({ url ->
                    logDebug("CreateChatFragment", "viewModel.chatAvatar postValue")
                    // postValue hands the URL to chatAvatar observers on the main thread.
                    viewModel.chatAvatar.postValue(url)
                }, {}).bindToActivityLifecycle(this)
            }
        }
    }
}
