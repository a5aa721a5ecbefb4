/*
 * Wraps AppContext.runThirdTask in a singleton Runnable for code that expects a Runnable.
 */
package com.renrorel.german

internal object ThirdTaskRunnable :Runnable{
    override fun run(){
        AppContext.runThirdTask()
    }
}
