/*
 * Runs the app-update flow. It asks UpdateRepository for a notice, through a login-dependent check
 * or a plain version fetch, and exposes the repository's notice, forced-notice and loading
 * LiveData. On request it decides whether to show an UpdateInfoDialog. From that dialog, a type 1
 * notice passes a storage permission check and then either installs a cached APK or checks the
 * network before DownloadService starts. A type 2 notice opens its url in BrowserActivity. Rx work
 * is bound to the view model's lifetime, the dialogs need an AppCompatActivity host, and a nested
 * factory builds the view model with its repository.
 */
package com.renrorel.german.api.persistence

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.repository.UpdateRepository
import com.renrorel.german.extension.string as getContextString
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.model.vo.UpdateNotice
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.utils.hasAllPermissions
import com.renrorel.german.utils.hasLogin as isLoggedIn
import com.renrorel.german.utils.isNetworkAvailable
import com.renrorel.german.utils.isWifiConnected
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.UpdateInfoDialog
import com.werb.azure.Azure
import java.io.File

/**
 * 检查更新
 */
class CheckNewVersionViewModel(
    private val checkNewVersionRepository: UpdateRepository
) : RxViewModel() {

    companion object {
        private const val UPDATE_INFO_DIALOG_TAG = "updateInfoDialog"
    }

    /**
     * Latest checked notice; its isForce, not the shown notice's, locks the dialog and reopens it
     * after a declined download.
     */
    val updateNotice: LiveData<UpdateNotice?> = checkNewVersionRepository.notice
    /**
     * Forced notice held by the repository; offered ahead of updateNotice on automatic checks
     * only.
     */
    private val pendingNotice: LiveData<UpdateNotice?> = checkNewVersionRepository.forcedNotice
    val loading: LiveData<Boolean> = checkNewVersionRepository.newVersionFlag

    fun checkNewVersion() {
        //是否完成登录
        if (isLoggedIn()) {
            // Logged-in users get the repository's notice check, others a non-manual version
            // fetch; both subscriptions are bound to this view model.
            checkNewVersionRepository.checkNotice().bindToViewModel(this)
        } else {
            checkNewVersionRepository.fetchUpdate(false).bindToViewModel(this)
        }
    }

    fun checkVersion(manual: Boolean) {
        checkNewVersionRepository.fetchUpdate(manual).bindToViewModel(this)
    }

    /**
     * Reads current LiveData values, so it shows something only after a check has filled them; a
     * dismissal may chain a further dialog.
     */
    fun showNoticeIfNeeded(activity: FragmentActivity, manual: Boolean) {
        //清理文件缓存
        if (updateNotice.value?.hasNewVersion() == false) {
            // A known notice without a new version means any cached APK is stale, so the cache is
            // emptied; a null notice leaves it.
            clearDownloadCache()
        }

        //非手动检查时先尝试缓存的通知
        if (!manual && tryShowNotice(activity, pendingNotice.value, manual)) {
            return
        }

        tryShowNotice(activity, updateNotice.value, manual)
    }

    private fun tryShowNotice(
        activity: FragmentActivity,
        updateNotice: UpdateNotice?,
        user: Boolean
    ): Boolean {
        //检查更新如果不是手动触发，则判断是否需要提示弹框
        fun isNeedToPopup(notice: UpdateNotice): Boolean {
            // A type 1 notice that is manual but not isNotice never pops up automatically.
            if (notice.type == 1 && notice.manual && !notice.isNotice) {
                return false
            }

            return true
        }
        if (updateNotice == null) {
            return false
        }
        //手动检查更新 = 有新版本-->提示
        //自动检查更新 = 有更新 && Notice isShow:Boolean -->提示，false不提示
        if ((!user || !updateNotice.hasNewVersion()) &&
            (user || !(updateNotice.isNotEmpty && updateNotice.isShow && isNeedToPopup(updateNotice)))
        ) {
            // Example: with user = true and hasNewVersion() false it returns here; with user =
            // false it returns unless the notice is non-empty, isShow and passes isNeedToPopup.
            return false
        }

        // The lambda runs only when storage permission is missing; once Azure reports it granted,
        // the download-or-install step resumes.
        showInfoDialog(updateNotice, user, activity) { permission ->
            Azure(activity)
                .permissions(permission)
                .subscribe { authorized ->
                    if (authorized) {
                        downloadOrInstall(updateNotice, user, activity)
                    }
                }
                .request()
        }

        // True tells showNoticeIfNeeded a dialog is up, so a shown pending notice suppresses
        // updateNotice.
        return true

    }

    private fun showInfoDialog(
        updateNotice: UpdateNotice?,
        user: Boolean,
        activity: Activity,
        permissionBlock: (String) -> Unit
    ) {
        val manager = (activity as AppCompatActivity).supportFragmentManager
        if (updateNotice != null) {
            val infoDialog = UpdateInfoDialog()
            infoDialog.canceledOnTouchOutside = false
            infoDialog.notice = updateNotice
            infoDialog.forceUpdate = user
            // Follows the view model's latest notice, which may differ from the one shown, such as
            // a pending notice.
            infoDialog.closeLocked = this.updateNotice.value?.isForce == true
            infoDialog.onUpdateClick = {
                if (updateNotice.type == 1) {
                    if (hasAllPermissions(WRITE_EXTERNAL_STORAGE)) {
                        downloadOrInstall(updateNotice, user, activity)
                    } else {
                        permissionBlock(WRITE_EXTERNAL_STORAGE)
                    }
                } else if (updateNotice.type == 2) {
                    BrowserActivity.launcher.start(activity, updateNotice.url)
                }

                if (updateNotice.type != 1 || !updateNotice.isForce) {
                    infoDialog.dismiss()
                }
            }
            infoDialog.setOnDismissListener {
                // Dismissing an isNotice notice chains to the latest updateNotice, so a pending
                // notice can be followed by the current one.
                if (updateNotice.isNotice) {
                    tryShowNotice(activity as FragmentActivity, this.updateNotice.value, user)
                }
            }
            infoDialog.show(manager, UPDATE_INFO_DIALOG_TAG)
        }
    }

    private fun downloadOrInstall(notice: UpdateNotice, manual: Boolean, activity: Activity) {
        // A null id does nothing; the APK name depends only on the id, so an earlier download for
        // the same id is reused.
        notice.id?.let { id ->
            val fileName = "quanzi_id_$id.apk"

            val file = File(FileStore.CacheDirs.cacheDir(), fileName)
            if (file.exists()) {
                // An existing file is installed directly, skipping the network checks.
                DownloadService.install(file)
            } else {
                file.delete()
                checkMonet(notice, manual, activity)
            }
        }
    }

    private fun checkMonet(updateNotice: UpdateNotice, user: Boolean, activity: Activity) {
        //无网络连接
        if (!isNetworkAvailable()) {
            // With no network only a toast is shown and nothing is downloaded.
            MyApp.instance.showToast(
                MyApp.instance.getContextString(
                    R.string.network_error
                )
            )
            return
        }
        if (!isWifiConnected()) {
            // Off Wi-Fi the user must confirm in AskDialog before the download starts.
            val manager = (activity as AppCompatActivity).supportFragmentManager
            AskDialog.newInstance().apply {
                title = getResString(R.string.monet_check)
                sureClick(getResString(R.string.version_sure)) { startDownload(updateNotice) }
                cancelClick(getResString(R.string.version_cancel)) {
                    // On cancel, a forced latest notice reopens the info dialog with an empty
                    // permission block, so the user keeps being asked.
                    this@CheckNewVersionViewModel.updateNotice.value?.run {
                        if (isForce) {
                            showInfoDialog(updateNotice, user, activity) { }
                        }
                    }
                }
            }.show(manager, AskDialog::class.java.simpleName)
        } else {
            startDownload(updateNotice)
        }
    }

    private fun startDownload(notice: UpdateNotice) {
        DownloadService.start(notice)
    }

    private fun clearDownloadCache() {
        // A null cache directory skips clearing; only its direct children are deleted.
        FileStore.CacheDirs.cacheDir()?.run {
            if (exists() && isDirectory) {
                //删除目录下所有文件
                listFiles().forEach { it.delete() }
            }
        }
    }

    class CheckNewVersionViewModelFactory(private val checkNewVersionRepository: UpdateRepository) :
        ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Always builds a CheckNewVersionViewModel whatever modelClass asks for; the cast to T
            // is unchecked.
            return CheckNewVersionViewModel(checkNewVersionRepository) as T
        }
    }
}
