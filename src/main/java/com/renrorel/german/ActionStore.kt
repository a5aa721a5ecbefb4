package com.renrorel.german

class ActionStore<State, Action>(private val deal: (state: State, action: Action) -> Unit) {
    private var onChange: ((action: Action) -> Unit)? = null

    fun setOnChange(change: (repo: Action) -> Unit) {
        onChange = change
    }

    fun clearOnChange() {
        onChange = null
    }

    fun dispatch(state: State, action: Action) {
        // deal changes the state whether or not a listener is set; a listener then hears the action.
        deal(state, action)
        onChange?.let {
            it(action)
        }
    }
}
