package com.renrorel.german.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.Label

/**
 * 标签列表的 TypeToken。
 */
internal class LabelListTypeTokenForPublish : TypeToken<List<Label>>()
