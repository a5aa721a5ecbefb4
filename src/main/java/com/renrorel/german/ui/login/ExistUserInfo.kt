/*
 * Holds one existing user's profile fields and activity counts as an immutable value that Java
 * serialization can write and read whole.
 */
package com.renrorel.german.ui.login

import java.io.Serializable

/**
 * Private fields still count in equals, hashCode, toString and copy, and serializing fails unless
 * any non-null avatar is itself Serializable.
 */
data class ExistUserInfo(
    val avatar: Avatar?,
    val balance: String?,
    val countryCode: String?,
    val createdSpacesCount: Int,
    private val id: String?,
    val joinedSpacesCount: Int,
    private val loginMethods: List<String>?,
    val nickname: String?,
    private val no: String?,
    val phoneNumber: String?,
    val registrationTime: Int,
    val topicsCount: Int,
    val wechatNickname: String?
) : Serializable
