/*
 * Runs on the main thread after compression and passes the compressed bytes to submitRegistration.
 */
package com.renrorel.german.ui.login

internal class ImageUploadRunnable(private val activity: ImprovePersonalInfoActivity, private val task: ImprovePersonalInfoActivity.ImageCompressTask, private val bytes: ByteArray) : Runnable {
    override fun run() {
        activity.submitRegistration(bytes)
    }

}
