/*
 * Asks CoterieRepository whether a user holds the given permissions and hands the response to a
 * callback supplied by the caller. The request passes through the default and response-handling
 * transformers before it is subscribed. On success PermissionConsumer calls the callback; any
 * error goes to ErrorConsumer, which drops it.
 */
package com.renrorel.german.ui.home.coterie

import com.renrorel.german.api.response.PermissionResponse
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.CoterieRepository
import io.reactivex.functions.Consumer

class PermissionRequester {
    /**
     * Returns the Disposable from subscribe; when the request fails, the result callback is not
     * called.
     */
    fun requestPermissions(
            identifier: String,
            userId: String?,
            permissions: Array<String>,
            result: (PermissionResponse) -> Unit
    ) =
            CoterieRepository.checkPermissions(identifier, userId, permissions)
                    .compose(RxTransformers.defaultTransformer())
                    .compose(RxTransformers.handleResponse(identifier))
                    .subscribe(PermissionConsumer(identifier, userId, permissions, result), ErrorConsumer)

    private class PermissionConsumer(
            private val identifier: String,
            private val userId: String?,
            private val permissions: Array<String>,
            private val result: (PermissionResponse) -> Unit
    ) : Consumer<PermissionResponse> {
        override fun accept(permissionResponse: PermissionResponse) {
            onResponse(permissionResponse)
        }

        /**
         * 请求权限之后的回调
         *
         * @param permissionResponse
         */
        private fun onResponse(permissionResponse: PermissionResponse) {
            result(permissionResponse)
        }
    }

    /**
     * One shared instance serves every request; it keeps no state.
     */
    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            onError(throwable)
        }

        // 错误被忽略
        private fun onError(throwable: Throwable) {

        }
    }
}
