/*
 * Callback interface that is handed a File once it is ready.
 */
package com.renrorel.german.extension

import java.io.File

interface FileCallback {
    fun onFileReady(file: File)
}
