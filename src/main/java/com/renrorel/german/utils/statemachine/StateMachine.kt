/*
 * A small state machine with an optional entry action per state and a transition table per source
 * state. setState jumps straight to a state, while trigger moves only along a defined transition;
 * both run the target state's entry action.
 */
package com.renrorel.german.utils.statemachine

class StateMachine<State, Transition> {

    private var currentState: State? = null
    private var currentTransition: Transition? = null

    private val onEnterActions = mutableMapOf<State, () -> Unit>()

    private val transitions = mutableMapOf<State, MutableMap<Transition, State>>()

    private fun enterState(state: State) {
        currentState = state
        onEnterActions[state]?.invoke()
    }

    fun setState(state: State) {
        enterState(state)
    }

    fun onEnter(state: State, block: () -> Unit) {
        onEnterActions[state] = block
    }

    fun addTransition(transition: Transition, from: State, to: State) {
        // Adding the same transition twice from one state keeps only the last target.
        val stateTransitions = transitions[from] ?: mutableMapOf()
        stateTransitions[transition] = to
        transitions[from] = stateTransitions
    }

    /**
     * 执行状态转移
     */
    fun trigger(transition: Transition) {
        // No current state, no transitions from it, or an unknown transition all leave the state
        // unchanged.
        val currentState: State = currentState ?: return
        val stateTransition: MutableMap<Transition, State> = transitions[currentState] ?: return
        val newState = stateTransition[transition] ?: return
        currentTransition = transition
        enterState(newState)
    }

}
