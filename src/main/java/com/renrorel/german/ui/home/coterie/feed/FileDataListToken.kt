/*
 * Gson type token that carries the generic List<FileData> type for deserialization.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.google.gson.reflect.TypeToken
import com.renrorel.german.ui.editor.main.FileData

class FileDataListToken : TypeToken<List<FileData>>()
