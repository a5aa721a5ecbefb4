/*
 * Singleton no-argument callback whose invoke simply delegates to execute.
 */
package com.renrorel.german.ui.home.coterie.detail

object LikeCommentAction: () -> Unit {
   override fun invoke() {
      execute()
   }

   fun execute() {

   }
}
