package com.renrorel.german.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.Label

/**
 * 草稿标签解析专用的 TypeToken 声明。
 */
class LabelListTypeTokenForDraft : TypeToken<List<Label>>()
