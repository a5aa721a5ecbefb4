/*
 * Confirm callback of the join dialog; running it calls the activity's onLoginSucceeded.
 */
package com.renrorel.german.ui.home.coterie.detail

class JoinAction(private val listener: JoinClickListener): () -> Unit {
   override fun invoke() {
      confirmJoin()
   }

   fun confirmJoin() {
      listener.activity.onLoginSucceeded()
   }
}
