/*
 * Wraps AppContext.runFirstTask in a singleton Runnable for code that expects a Runnable.
 */
package com.renrorel.german

internal object FirstTaskRunnable :Runnable{
    override fun run(){
        AppContext.runFirstTask()
    }
}
