/*
 * Keeps, for each logged-in user, the set of live ids marked as minimized. The set is one
 * comma-joined string under minimized_live in a SharedPreferences file whose name embeds the user
 * id. Every public call first runs refreshPrefsForUser, so reads and writes follow whichever user
 * SessionStore reports at that moment.
 */
package com.renrorel.german.store

import android.content.Context
import android.content.SharedPreferences
import com.renrorel.german.BaseApp
import com.renrorel.german.MyApp
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

object MinimizedLiveStore : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    private  var userId = SessionStore.user?.id ?: ""

    private var livePrefs: SharedPreferences = BaseApp.instance.getSharedPreferences(
        "store_by_user${SessionStore.user?.id}",
        Context.MODE_PRIVATE
    )

    /**
     * Reopens the preferences file only when SessionStore's user id differs from the cached one,
     * so after an account switch from id 7 to id 9 later calls use store_by_user9 instead of
     * store_by_user7.
     */
    private fun refreshPrefsForUser() {
        if (userId != SessionStore.user?.id) {
            livePrefs = BaseApp.instance.getSharedPreferences(
                "store_by_user${SessionStore.user?.id}",
                Context.MODE_PRIVATE
            )
            userId = SessionStore.user?.id ?: ""
        }
    }

    fun isMinimizedLive(liveId: String): Boolean {
        refreshPrefsForUser()
        val list = livePrefs.getString("minimized_live", "")
        // The stored value is a comma-joined string, so it is split into ids before the check.
        return list?.split(",")?.contains(liveId) ?: false
    }

    /**
     * Adds a comma only when the stored string is not empty, so "a" plus "b" becomes "a,b".
     */
    fun addMinimizedLive(liveId: String) {
        refreshPrefsForUser()
        val list = livePrefs.getString("minimized_live", "")
        val liveBuffer = StringBuilder(list ?: "")
        if (liveBuffer.isNotEmpty()) {
            liveBuffer.append(",")
        }
        liveBuffer.append(liveId)
        saveString("minimized_live", liveBuffer.toString())
    }

    private fun saveString(key: String, value: String): Boolean {
        refreshPrefsForUser()
        val editor = livePrefs.edit()
        editor.putString(key, value)
        return editor.commit()
    }
}
