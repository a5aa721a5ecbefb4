// Stand-in for com.tencent.mmkv.MMKV (Tencent MMKV 1.2, whose store is native code that cannot load on a JVM).
// The default store keeps its entries in a properties file under <filesDir>/mmkv, written on every change.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {

    private val values = Properties().apply {
        if (file.isFile) file.inputStream().use { load(it) }
    }

    fun encode(key: String, value: String?): Boolean = synchronized(values) {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        save()
    }

    fun decodeString(key: String, defaultValue: String?): String? = synchronized(values) {
        values.getProperty(key) ?: defaultValue
    }

    fun clearAll() {
        synchronized(values) {
            values.clear()
            save()
        }
    }

    private fun save(): Boolean = try {
        file.parentFile?.mkdirs()
        file.outputStream().use { values.store(it, null) }
        true
    } catch (e: java.io.IOException) {
        false
    }

    companion object {
        private var rootDir: String? = null
        private var defaultInstance: MMKV? = null

        /** Sets the store's folder to <filesDir>/mmkv and returns its path. */
        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            dir.mkdirs()
            return synchronized(this) {
                if (rootDir != dir.absolutePath) defaultInstance = null
                dir.absolutePath.also { rootDir = it }
            }
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = synchronized(this) {
            val dir = rootDir ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            defaultInstance ?: MMKV(File(dir, "mmkv.default")).also { defaultInstance = it }
        }
    }
}
