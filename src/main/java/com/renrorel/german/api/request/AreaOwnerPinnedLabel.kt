package com.renrorel.german.api.request

import com.renrorel.german.model.Role

import java.io.Serializable

// 置顶属主请求实体
data class AreaOwnerPinnedLabel(
    val owner: Role = Role.anyone,
    val member_ids: List<String> = mutableListOf()
): Serializable
