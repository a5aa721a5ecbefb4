/*
 * Gson TypeToken capturing List<Label>, keeping the element type that erasure would lose.
 */
package com.renrorel.german.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.Label

class LabelListTypeToken : TypeToken<List<Label>>()
