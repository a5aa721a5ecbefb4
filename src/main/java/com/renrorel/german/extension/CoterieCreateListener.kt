/*
 * Koala listener for the create-space request: it passes a non-null Coterie to onSuccess,
 * otherwise shows the message as a toast, and then always calls onDone.
 */
package com.renrorel.german.extension

import com.renrorel.german.api.request.PostCreateSpaceRequest
import com.renrorel.german.model.Coterie
import com.calnonex.koala.koalahttp.KoalaTaskListener

class CoterieCreateListener(
    private val onSuccess: (coterie: Coterie) -> Unit,
    private val onDone: () -> Unit
) : KoalaTaskListener<Coterie, PostCreateSpaceRequest>() {

    override fun onResponse(response: Coterie?, t: PostCreateSpaceRequest, statusCode: Int, msg: String?) {
        response?.let {
            onSuccess.invoke(it)
        } ?: let {
            msg.showToast()
        }

        onDone.invoke()
    }
}
