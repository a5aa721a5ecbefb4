/*
 * Each holder exposes one fixed Runnable object, so AppContext posts and removes the very same
 * instance for its chain; the task runnables' own code decides which dialog appears.
 */
package com.renrorel.german

/**
 * The runnables AppContext posts 100 ms after a dialog of the chain is dismissed while its queue
 * still holds more: each shows the next dialog of the same level.
 */
internal object SignInDismissRunnable {
    val runnable: Runnable = FirstTaskRunnable
}

internal object ExtraExpDismissRunnable {
    val runnable: Runnable = SecondTaskRunnable
}

internal object LevelUpDismissRunnable {
    val runnable: Runnable = ThirdTaskRunnable
}

internal object NoPermissionDismissRunnable {
    val runnable: Runnable = FourthTaskRunnable
}
