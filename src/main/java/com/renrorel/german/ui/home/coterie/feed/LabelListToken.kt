/*
 * Gson type token for reading JSON into a List<Label>.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.Label

class LabelListToken : TypeToken<List<Label>>()
