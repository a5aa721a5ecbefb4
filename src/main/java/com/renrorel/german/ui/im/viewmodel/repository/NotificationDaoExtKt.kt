/*
 * Exposes the notification database's DAO getter as a property and renames its lookups for the
 * chat list's notification tasks. Each finder passes its arguments straight to one DAO query and
 * returns that query's result unchanged.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.db.notification.UvwNotification
import com.renrorel.german.db.notification.UvwNotificationDao
import com.renrorel.german.db.notification.UvwNotificationDatabase

// The names the chat list's notification tasks use for the notification table's queries.

val UvwNotificationDatabase.notificationDao: UvwNotificationDao get() = getNotificationDao()

/** The row of a user's notifications in one space (identifier "" = the user's own overview row). */
fun UvwNotificationDao.findByUserAndIdentifier(userId: String, identifier: String): UvwNotification? =
    findNotification(userId, identifier)

/**
 * Runs the same single-row query as findByUserAndIdentifier, so the two differ only in the name
 * their callers use.
 */
fun UvwNotificationDao.findOverview(userId: String, identifier: String): UvwNotification? =
    findNotification(userId, identifier)

fun UvwNotificationDao.findAllByUserId(userId: String): MutableList<UvwNotification> =
    findNotificationsByUserId(userId)
