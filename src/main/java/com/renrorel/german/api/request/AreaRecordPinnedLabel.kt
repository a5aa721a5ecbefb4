package com.renrorel.german.api.request

import java.io.Serializable

//置顶记录实体
data class AreaRecordPinnedLabel ( val ids: List<String>) : Serializable
