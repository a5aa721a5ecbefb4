/*
 * Wraps AppContext.runFourthTask in a singleton Runnable for code that expects a Runnable.
 */
package com.renrorel.german

internal object FourthTaskRunnable :Runnable{
    override fun run(){
        AppContext.runFourthTask()
    }
}
