/*
 * Answers a click on any item, whatever its view or position, by asking the user in an AskDialog
 * to confirm joining the coterie; confirming runs JoinAction.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string as getStringRes
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener

class JoinClickListener(val activity: CoterieDetailActivity) : MoreClickListener() {
   override fun onItemClick(view: View, position: Int) {
      // When hideSoftInput reports true, the click ends here and no dialog is shown.
      if(activity.hideSoftInput()) {
         return
      }
      val fragmentManager = activity.supportFragmentManager
      val dialog = AskDialog.create()
      dialog.title(activity.getStringRes(R.string.join_coterie_more_info))
      dialog.sureClick(activity.getStringRes(R.string.join), JoinAction(this))
      // The dialog's simple class name serves as the fragment tag.
      dialog.show(fragmentManager, AskDialog::class.java.simpleName)
   }
}
