package com.renrorel.german.ui.home.coterie.feed.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.renrorel.german.MyApp
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.PermissionRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PermissionsViewModel : RxViewModel() {

    private val permissionsRepository = PermissionRepository()

    val permissionResult = permissionsRepository.createPermissionResult

    val permissionStatus = permissionsRepository.deletePermissionResult

    fun checkPermission(identifier: String, partitionId: String?) {
        permissionsRepository.checkDeletePermission(identifier, partitionId).bindToViewModel(this)
    }

    fun checkPartitionPermission(identifier: String, partitionId: String?) {
        permissionsRepository.checkCreatePermission(identifier, partitionId).bindToViewModel(this)
    }

    /** The last comment-permission answer ([requestPermission] fills it). */
    val permissionLive = permissionResult

    val permission = permissionResult

    /** Asks ahead of time for the comment permission (the same as [requestPermission]). */
    fun preloadPermission(identifier: String, partitionId: String?) = checkPartitionPermission(identifier, partitionId)

    /** Asks for the comment permission in the space (or its partition); the answer comes in [permissionLive]. */
    fun requestPermission(identifier: String, partitionId: String?) = checkPartitionPermission(identifier, partitionId)

    fun requirePermission(
        identifier: String,
        partitionId: String? = null,
        permission: String,
        showDialog: Boolean = false,
        authorized: (GetPermissionByNameResponse) -> Unit = {}
    ) {
        // The authorized callback runs when access is granted, or when it is denied and showDialog
        // is true, leaving the denial to the caller. On error it never runs.
        permissionsRepository.requestPermission(identifier, partitionId, permission).subscribe(
            {
                // Results are handed to the main thread for the dialog and callback. Launching in
                // viewModelScope drops them once this view model is cleared.
                this.viewModelScope.launch(Dispatchers.Main) {
                    if (!it.is_authorized) {
                        // When showDialog is false the no-permission dialog is shown on the top activity
                        if (!showDialog) {
                            (MyApp.instance.topActivity.get() as? FragmentActivity)?.let { ac ->
                                it.showNoPermissionDialog(ac.supportFragmentManager)
                            }
                        } else {
                            authorized(it)
                        }
                    } else {
                        authorized(it)
                    }
                }
            },
            {
                // errors are ignored
            }
        ).bindToViewModel(this)
    }

    /**
     * The permission check the screens call: [requirePermission] under the callers' name; the
     * callback runs when [permission] is granted (with [showDialog], also when it is denied).
     */
    fun checkPermission(
        identifier: String,
        partitionId: String? = null,
        permission: String,
        showDialog: Boolean = false,
        actions: (GetPermissionByNameResponse) -> Unit = {}
    ) = requirePermission(identifier, partitionId, permission, showDialog, actions)

    /** The check in the form the area screen's punch card calls: [callback] gets the granted permission. */
    fun fetchPermissionByName(
        identifier: String,
        partitionId: String?,
        permission: String,
        callback: (GetPermissionByNameResponse) -> Unit
    ) = requirePermission(identifier, partitionId, permission, authorized = callback)

    /** The same check in the form some callers name: [isToast] leaves a denial to the callback. */
    fun checkPermission(
        identifier: String,
        partitionId: String? = null,
        isToast: Boolean = false,
        permissionName: String,
        onResult: (GetPermissionByNameResponse) -> Unit = {}
    ) = requirePermission(identifier, partitionId, permissionName, isToast, onResult)

    /** The factory under the name the label screen uses. */
    class Factory : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PermissionsViewModel() as T
    }

    class PermissionsViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This always returns PermissionsViewModel whatever modelClass is, so asking for
            // another class fails at the caller's cast.
            return PermissionsViewModel() as T
        }
    }
}
