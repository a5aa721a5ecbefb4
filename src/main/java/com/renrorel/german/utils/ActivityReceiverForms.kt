/*
 * Each extension passes the receiving activity to the top-level check of the same name and returns
 * its result unchanged; true means the caller should stop.
 */
package com.renrorel.german.utils

import androidx.appcompat.app.AppCompatActivity

/*
 * The login and phone checks in the form many callers write them, on the activity:
 * `if (activity.redirectToLoginIfNeeded()) return`.
 */

fun AppCompatActivity.redirectToLoginIfNeeded(): Boolean = redirectToLoginIfNeeded(this)

fun AppCompatActivity.redirectToBindPhoneIfNeeded(): Boolean = redirectToBindPhoneIfNeeded(this)

fun AppCompatActivity.checkLoginAndBindPhone(): Boolean = checkLoginAndBindPhone(this)
