/*
 * Forwards the result of a space update to a callback, and shows an error dialog when the update
 * fails.
 */
package com.renrorel.german.extension

import com.renrorel.german.MyApp
import com.renrorel.german.api.request.UpdateSpaceRequest
import com.renrorel.german.model.Coterie
import com.renrorel.german.utils.showDialog
import com.calnonex.koala.koalahttp.KoalaTaskListener

class UpdateSpaceListener(private val onCoterie: (Coterie?) -> Unit): KoalaTaskListener<Coterie, UpdateSpaceRequest>() {

    override fun onResponse(
        response: Coterie?, request: UpdateSpaceRequest?, statusCode: Int, errorMessage: String?
    ) {
        // Called before any dialog, null included. The dialog takes its identifier from the
        // request.
        onCoterie(response)
        if (response == null && errorMessage != null) {
            MyApp.instance.showDialog(errorMessage, identifier = request?.identifier)
        }
    }
}
