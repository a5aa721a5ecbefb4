package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

/*
* {"chargeMode":0,"enroll":false,"price":0}
 */
data class LiveSignInfo(
    val enroll: Boolean,
    val chargeMode: Int,
    val price: Int
) : Serializable
