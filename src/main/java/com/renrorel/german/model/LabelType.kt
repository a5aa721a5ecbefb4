package com.renrorel.german.model

/**
 * Constant names are lowercase, so name() yields lowercase strings.
 */
enum class LabelType{
    // 早安笔记，复制链接
    check_in_note,
    // 早安活动，复制链接
    check_in_activity,
    // 普通转发
    normal,
    // 全文转发
    whole,
    // 摘要转发
    digest,
    // 失效的，不是内部文档，或者不是友链
    invalid
}
