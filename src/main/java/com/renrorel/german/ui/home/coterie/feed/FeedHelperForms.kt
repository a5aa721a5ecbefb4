/*
 * Forwards the extracted helpers of CoterieFragment and CoterieSettingFragment to members of the
 * adapter, the sign-in view model and the fragment itself. It also sets the preview toolbar's
 * shadow images. Both dissolve names end in deleteSpace and both leave names end in leave, so a
 * caller may use either name.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.graphics.Bitmap
import android.widget.ImageView
import com.renrorel.german.R
import com.renrorel.german.widget.dialog.signin.SignInViewModel
import com.werb.library.MoreAdapter
import io.reactivex.disposables.Disposable

// The forms the extracted helpers of CoterieFragment (ConfirmDeadlineAction, SignInClickListener) call.

internal fun MoreAdapter.removeItem(data: Any) = removeData(data)

/**
 * Returns the request's Disposable so the caller can dispose of it when its screen goes away.
 */
internal fun SignInViewModel.coterieSignIn(identifier: String, memberId: String): Disposable = requestSignIn(identifier, memberId)

// The forms the extracted helpers of CoterieSettingFragment (DissolveAction, LeaveSpaceAction, ...) and its
// nested listeners call.

/** Dissolving the coterie, once the owner has confirmed. */
internal fun CoterieSettingFragment.confirmDissolve() = deleteSpace()

/**
 * Same call as confirmDissolve.
 */
internal fun CoterieSettingFragment.sureDissolve() = deleteSpace()

/** Leaving the coterie [identifier], once confirmed; [block] replaces the default follow-up. */
internal fun CoterieSettingFragment.confirmLeave(identifier: String, block: (() -> Unit)? = null) = leave(identifier, block)

/**
 * Same call as confirmLeave, always with the default follow-up.
 */
internal fun CoterieSettingFragment.confirmLeaveSpace(identifier: String) = leave(identifier)

/**
 * Reads the fragment's current detail at call time, so the value changes whenever the fragment
 * replaces it.
 */
internal fun CoterieSettingFragment.getCoterieDetail() = coterieDetail

/** The toolbar's shadowed icon backgrounds (as CoterieFragment.initToolbarIcons sets them): the large one and the small one behind the avatar. */
internal fun CoteriePreviewFragment.applyShadowBitmaps(shadow: Bitmap, smallShadow: Bitmap) {
    // view is null before the fragment's view exists or after it is destroyed; the safe calls then
    // skip both images, as they do when an id is absent from the layout.
    view?.findViewById<ImageView>(R.id.icon_bg)?.setImageBitmap(shadow)
    view?.findViewById<ImageView>(R.id.action_avatar_bg)?.setImageBitmap(smallShadow)
}
