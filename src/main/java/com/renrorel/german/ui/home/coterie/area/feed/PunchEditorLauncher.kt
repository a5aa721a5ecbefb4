/*
 * Callback for a permission fetch that opens the punch editor for one punch activity in the given
 * coterie. The response is never read: its arrival alone triggers the launch, and the listener
 * supplies the activity used as context.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.utils.RequestCodes

internal class PunchEditorLauncher(
  private val coterie: Coterie,
  private val listener: PunchItemClickListener,
  private val punch: SpaceActivity
) : Function1<GetPermissionByNameResponse, Unit> {
  override fun invoke(response: GetPermissionByNameResponse) {
    this.openPunchEditor(response)
  }

  private fun openPunchEditor(response: GetPermissionByNameResponse) {
    val type = "PUNCH_EDITOR"
    val punchId = punch.id
    // A punch with no subject, or a subject with no id, falls back to the empty default from the
    // elvis operator.
    val subjectId = punch.subject?.id ?: ""
    // The last two constructor arguments are fixed to null and "0" for every punch opened this
    // way.
    val model = TypeEditorExtModel(punchId, subjectId, null, "0")
    // The request code lets the calling activity tell this editor's result apart when the result
    // comes back.
    NewEditorActivity.start(
      listener.activity,
      type,
      coterie,
      spaceActivity = punch,
      typeEditorExtModel = model,
      requestCode = RequestCodes.punchEditorRequestType()
    )
  }
}
