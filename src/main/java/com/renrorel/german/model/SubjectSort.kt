package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
enum class SubjectSort {
    /**
     * Constant names are lowercase and kept by Keep, so name-based lookups keep matching.
     */
    like,        // 互动贴排序
    score,       // 优质贴排序
    created_at,  // 发布时间排序，创建时间排序
    normal,      // 普通 排序
    punch_day,   // 打卡 排序
    join_time,   // 加入时间排序
    get_all
}
