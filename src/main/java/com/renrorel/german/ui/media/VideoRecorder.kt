/*
 * Drives the legacy Camera and MediaRecorder APIs to record into a single file. The setters fix
 * facing, directory and file name, and setPreviewView registers the surface callback. The camera
 * opens once the surface is valid and closes when the surface is destroyed. startCapture unlocks
 * the open camera and hands it to a new MediaRecorder; stopCapture stops and frees the recorder,
 * then locks the camera again. A non-null recorder marks a recording in progress and blocks camera
 * switches, and release stops everything and removes the callback.
 */
package com.renrorel.german.ui.media

import android.app.Activity
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import java.io.File

/**
 * Records a video from the device camera into one file (the target): the camera's picture is shown
 * on the preview SurfaceView while the surface exists, startCapture / stopCapture record it with
 * MediaRecorder. The recording screen (RecordVideoActivity) switches cameras and the torch, and
 * keeps or discards the target.
 */
class VideoRecorder(private val activity: Activity) : SurfaceHolder.Callback {
    /**
     * Set only between openCamera and closeCamera; openCamera does nothing while it holds a
     * camera.
     */
    private var camera: Camera? = null
    /**
     * Non-null exactly while a recording runs.
     */
    private var recorder: MediaRecorder? = null
    private var facing = Camera.CameraInfo.CAMERA_FACING_BACK
    private var outputDir: File? = null
    private var fileName = "video.mp4"
    private var previewView: SurfaceView? = null
    private var flashOn = false
    private var videoWidth = 0
    /**
     * Taken from the recording profile in startCapture; both stay 0 until the first recording
     * starts.
     */
    private var videoHeight = 0

    val isFrontCamera: Boolean
        get() = facing == Camera.CameraInfo.CAMERA_FACING_FRONT

    /** The camera to start with: Camera.CameraInfo's facing (1 front, 0 back). */
    fun setCameraFacing(facing: Int) {
        this.facing = facing
    }

    fun setOutputDir(dir: File?) {
        outputDir = dir
    }

    fun setFileName(name: String) {
        fileName = name
    }

    fun setPreviewView(view: SurfaceView) {
        previewView = view
        view.holder.addCallback(this)
        // A callback added after the surface already exists gets no surfaceCreated call, so the
        // camera is opened here.
        if (view.holder.surface?.isValid == true) openCamera()
    }

    /** Where the recording is written. */
    val targetFilePath: String
        get() = File(outputDir ?: activity.cacheDir, fileName).absolutePath

    /** The recorded clip (its length is set by the screen, which counts the seconds). */
    val targetVideoBean: VideoBean
        get() = VideoBean(path = targetFilePath, width = videoWidth, height = videoHeight)

    fun switchCamera() {
        // No switching while recording, because the recorder holds the unlocked camera.
        if (recorder != null) return
        facing = if (isFrontCamera) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
        // Cleared so the next toggleFlash call turns the torch on for the newly opened camera.
        flashOn = false
        closeCamera()
        openCamera()
    }

    /** The torch of the back camera on or off (the front camera has none). */
    fun toggleFlash() {
        val cam = camera ?: return
        if (isFrontCamera) return
        val parameters = cam.parameters
        // Returns without flipping flashOn when the camera offers no torch, so the state stays
        // false.
        if (parameters.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) != true) return
        flashOn = !flashOn
        parameters.flashMode = if (flashOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        cam.parameters = parameters
    }

    fun startCapture() {
        if (recorder != null) return
        if (camera == null) openCamera()
        // Returns silently when there is still no camera, that is, when there is no valid surface
        // or the device has no camera.
        val cam = camera ?: return
        val id = cameraId() ?: return
        val target = File(targetFilePath)
        target.parentFile?.mkdirs()
        // The highest-quality profile of that camera; its frame size is kept for targetVideoBean.
        val profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH)
        videoWidth = profile.videoFrameWidth
        videoHeight = profile.videoFrameHeight
        // MediaRecorder can only use the camera once it is unlocked; stopCapture locks it again.
        cam.unlock()
        recorder = MediaRecorder().apply {
            // MediaRecorder needs this order: sources before setProfile, output and preview before
            // prepare, and prepare before start. Any other order throws IllegalStateException.
            setCamera(cam)
            setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setProfile(profile)
            // Rotates playback to match the portrait preview: 90 for the back camera and 270 for
            // the front one.
            setOrientationHint(if (isFrontCamera) 270 else 90)
            setOutputFile(target.absolutePath)
            setPreviewDisplay(previewView?.holder?.surface)
            prepare()
            start()
        }
    }

    fun stopCapture() {
        val current = recorder ?: return
        // Cleared before stop so that a stop which throws still leaves no recording marked as
        // running.
        recorder = null
        try {
            current.stop()
        } catch (e: RuntimeException) {
            // Stopped before any frame was written: there is no video, so no file either.
            File(targetFilePath).delete()
        }
        // Reset and release free the recorder; lock returns the camera to this object so the
        // preview can continue.
        current.reset()
        current.release()
        camera?.lock()
    }

    /** Drops the recorded file. */
    fun discardTarget() {
        File(targetFilePath).delete()
    }

    fun release() {
        // Stops the recording before closing the camera, because the recorder is still using it.
        stopCapture()
        closeCamera()
        previewView?.holder?.removeCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The recording cannot continue without the surface, so it is stopped and the camera
        // freed; surfaceCreated reopens the camera later.
        stopCapture()
        closeCamera()
    }

    /**
     * Returns the first camera with the wanted facing, falls back to id 0 when none matches, and
     * returns null only when the device has no cameras.
     */
    private fun cameraId(): Int? {
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == facing) return id
        }
        return if (Camera.getNumberOfCameras() > 0) 0 else null
    }

    private fun openCamera() {
        if (camera != null) return
        val holder = previewView?.holder ?: return
        val id = cameraId() ?: return
        camera = Camera.open(id).apply {
            // Turns the sensor's landscape image upright for a portrait screen.
            setDisplayOrientation(90)
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    private fun closeCamera() {
        camera?.apply {
            stopPreview()
            release()
        }
        // Cleared so that openCamera can open a camera again.
        camera = null
    }
}
