/*
 * Singleton (String) -> Unit callback whose invoke passes each result straight to the private
 * onResult.
 */
package com.renrorel.german.api.persistence

object CheckMonetResultHandler : (String) -> Unit {
    override fun invoke(result: String) {
        onResult(result)
    }

    private fun onResult(it: String) {
    }
}
