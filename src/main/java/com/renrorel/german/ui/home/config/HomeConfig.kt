package com.renrorel.german.ui.home.config

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.ui.home.config.vo.SortPattern

/**
 * The app configuration the home screens read (kept by TipConfigStore from the cached config).
 */
object HomeConfig {
    /** The sort orders offered for a space's feed. */
    val sortPatterns: MutableLiveData<ArrayList<SortPattern>> get() = TipConfigStore.getPatterns()
}
