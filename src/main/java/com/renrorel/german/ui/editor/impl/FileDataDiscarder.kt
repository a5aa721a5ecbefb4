package com.renrorel.german.ui.editor.impl

import com.renrorel.german.ui.editor.main.FileData

import io.reactivex.functions.Consumer

/**
 * 文件数据丢弃器
 *
 * 用于丢弃上传成功后的FileData对象
 */
object FileDataDiscarder : Consumer<FileData> {
    /**
     * 丢弃文件数据
     *
     * @param t 文件数据对象
     */
    override fun accept(t: FileData) {
        // 仅用于订阅上传结果，不需要处理返回数据
    }
}
