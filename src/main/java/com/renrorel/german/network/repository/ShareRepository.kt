package com.renrorel.german.network.repository

/** The share recorder under the name the topic detail's share actions use. */
typealias ShareRepository = BehaviorShareHelper
