/*
 * Wraps AppContext.runSecondTask in a singleton Runnable for code that expects a Runnable.
 */
package com.renrorel.german

internal object SecondTaskRunnable :Runnable{
    override fun run(){
        AppContext.runSecondTask()
    }
}
