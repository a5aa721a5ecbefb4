package com.renrorel.german.ui.editor.impl

import com.renrorel.german.ui.editor.main.FileData

import io.reactivex.functions.Consumer

/**
 * 文件数据接收器
 *
 * 用于丢弃上传成功后的FileData对象
 */
object FileDataSink : Consumer<FileData> {
    /**
     * 处理文件数据
     *
     * @param t 文件数据对象
     */
    override fun accept(t: FileData) {
        // 单个FileData不做处理，上传结果在onComplete中判断
    }
}
