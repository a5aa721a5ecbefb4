/*
 * Defines fixed snake_case string keys; each is a const val, so its value is inlined wherever it
 * is used, and changing one changes every comparison built on it.
 */
package com.renrorel.german.api.response

/**
 * The next ten keys differ only by a trailing number, 1 to 10.
 */
const val CHECK_IN_GET_SCOORE_1 = "check_in_get_score_1"
const val CHECK_IN_GET_SCOORE_2 = "check_in_get_score_2"
const val CHECK_IN_GET_SCOORE_3 = "check_in_get_score_3"
const val CHECK_IN_GET_SCOORE_4 = "check_in_get_score_4"
const val CHECK_IN_GET_SCOORE_5 = "check_in_get_score_5"
const val CHECK_IN_GET_SCOORE_6 = "check_in_get_score_6"
const val CHECK_IN_GET_SCOORE_7 = "check_in_get_score_7"
const val CHECK_IN_GET_SCOORE_8 = "check_in_get_score_8"
const val CHECK_IN_GET_SCOORE_9 = "check_in_get_score_9"
const val CHECK_IN_GET_SCOORE_10 = "check_in_get_score_10"
const val OPEN_CHAT_SEND_MESSAGE = "open_chat_send_message"
const val REACH_LEVEL = "reach_level"
const val TOPIC_CREATE = "topic_create"
const val TOPIC_COMMENT = "topic_comment"
const val TOPIC_BE_DIGESTED = "topic_be_digested"
const val TOPIC_GET_COMMENT = "topic_get_comment"
const val TOPIC_GET_LIKE = "topic_get_like"
const val TOPIC_LIKE = "topic_like"
/**
 * The single_topic keys differ from topic_get_comment and topic_get_like only by a prefix, so
 * comparisons must be exact rather than by suffix.
 */
const val SINGLE_TOPIC_GET_COMMENT = "single_topic_get_comment"
const val SINGLE_TOPIC_GET_LIKE = "single_topic_get_like"
const val TOPIC_SHARE = "topic_share"
const val USER_INVITE = "user_invite"
/**
 * check_in is also the start of several other keys here, so matching on that prefix would catch
 * them all.
 */
const val CHECK_IN = "check_in"
const val CHECK_IN_BE_DIGESTED = "check_in_be_digested"
const val CHECK_IN_COMMENT = "check_in_comment"
const val CHECK_IN_GET_COMMENT = "check_in_get_comment"
const val CHECK_IN_GET_LIKE = "check_in_get_like"
const val CHECK_IN_LIKE = "check_in_like"
const val CHECK_IN_SHARE = "check_in_share"
const val CHECK_IN_REMIND = "check_in_remind"
const val ADDiTION_SIGN_IN = "addition_sign_in"
const val DAY_SIGN_IN = "day_sign_in"
