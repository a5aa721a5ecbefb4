package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
enum class SubjectMode {
    /**
     * Each constant name is kept unchanged by Keep, so values matched by name stay valid.
     */
    unvisiable,  // unvisiable 不显示搜索、排序列表
    onlytext,    // onlytext    查询结果，只显示 搜索列表
    showpop,     // showpop    查询结果，只显示 排序结果
    calendarlist // 通过 日历 选择 查询页面
}
