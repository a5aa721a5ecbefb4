package com.renrorel.german

import org.junit.Assert.assertEquals
import org.junit.Test

/** ActionStore: every dispatched action changes the state, whether or not a listener is set; a listener hears those sent while it is set. */
class ActionStoreTest {

    @Test
    fun actionsDispatchedWithoutAListenerStillChangeTheState() {
        val store = ActionStore<MutableList<String>, String> { state, action -> state.add(action) }
        val state = mutableListOf<String>()
        val heard = mutableListOf<String>()
        store.dispatch(state, "before")
        store.setOnChange { heard.add(it) }
        store.dispatch(state, "while")
        store.clearOnChange()
        store.dispatch(state, "after")
        assertEquals(listOf("before", "while", "after"), state)
        assertEquals(listOf("while"), heard)
    }
}
