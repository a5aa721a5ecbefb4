package com.renrorel.german.ui.service

import com.renrorel.german.model.Topic

/**
 * Describe: 上传任务
 */

class UploadTask(
        /**
         * identifier
         */
     val identifier: String?,
     val uploadTopicId: Long = 0,

        /**
         * 进度
         */
     var progress: Int = 0,//上传进度

        /**
         * 上传状态
         */
      val upload: UpLoad = UpLoad.start,

        /**
         * Topic
         */
     val topic: Topic? = null,
        /**
         * Partition ID
         */
    val partitionId: String? = null
)
