/*
 * Gson TypeToken for List<FileData>, which keeps the element type available at runtime despite
 * generic erasure.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.google.gson.reflect.TypeToken
import com.renrorel.german.ui.editor.main.FileData

class FileDataListType : TypeToken<List<FileData>>()
