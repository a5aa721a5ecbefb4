package com.renrorel.german.utils

import android.hardware.Camera

object CameraHelper {

    /**
     * 检查是否有相机权限
     * 通过反射读取 mHasPermission 字段，读取失败时视为有权限
     */
    fun hasCameraPermission(): Boolean {
        // Opening the camera can throw, which makes this return false. Any exception while reading
        // the field makes this return true, while a missing value or a non-Boolean value in the field returns false.
        val mCamera: Camera = try {
            Camera.open()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return try {
            val mCameraParametersCls: Class<*> = mCamera.javaClass
            val declaredField = mCameraParametersCls.getDeclaredField("mHasPermission")
            declaredField.isAccessible = true
            declaredField[mCamera] as? Boolean ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            true
        } finally {
            mCamera.release()
        }
    }
}
