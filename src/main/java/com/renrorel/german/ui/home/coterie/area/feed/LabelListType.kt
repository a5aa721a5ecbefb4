/*
 * Gson TypeToken for List<Label>, which keeps the element type available at runtime despite
 * generic erasure.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.Label

class LabelListType: TypeToken<List<Label>>()
