package com.renrorel.german.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.Vote

/**
 * 投票列表解析的 TypeToken 具名定义。
 */
class VoteListTypeToken : TypeToken<List<Vote>>()
