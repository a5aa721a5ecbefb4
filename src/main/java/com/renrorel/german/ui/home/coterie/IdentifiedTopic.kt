package com.renrorel.german.ui.home.coterie

import com.renrorel.german.model.Topic

/**
 * 带标识的话题
 * */
class IdentifiedTopic(val identifier: String, val topic: Topic)
