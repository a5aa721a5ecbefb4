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
        // With no listener set, dispatch skips deal entirely, so the state is only changed while
        // someone observes.
        onChange?.let {
            deal(state, action)
            it(action)
        }
    }
}
