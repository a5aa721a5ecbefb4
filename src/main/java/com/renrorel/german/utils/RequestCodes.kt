package com.renrorel.german.utils

object RequestCodes {
    val dimen16 = 16
    val dimen17 = 17
    val dimen18 = 18
    /**
     * dimen19a and dimen19b both hold 19, and dimen53 and dimen53b both hold 53, so code that
     * looks a name up by its value cannot tell these pairs apart.
     */
    val dimen19a = 19
    val dimen19b = 19
    val dimen20 = 20
    val dimen21 = 21
    val dimen22 = 22
    val dimen23 = 23
    val dimen24 = 24
    val dimen25 = 25
    private val dimen32 = 32
    val dimen33 = 33
    val dimen34 = 34
    private val dimen35 = 35
    private val dimen36 = 36
    val dimen37 = 37
    val dimen38 = 38
    val dimen39 = 39
    private val dimen40 = 40
    val dimen41 = 41
    private val dimen48 = 48
    val dimen49 = 49
    val dimen50 = 50
    val dimen51 = 51
    val dimen52 = 52
    val dimen53 = 53
    private val dimen53b = 53
    val dimen54 = 54
    val dimen55 = 55
    val dimen56 = 56
    val dimen57 = 57
    val dimen64 = 64
    val dimen65 = 65
    val dimen66 = 66
    val dimen67 = 67
    val dimen68 = 68
    val dimen69 = 69
    val dimen70 = 70
    val dimen71 = 71
    val dimen72 = 72
}
