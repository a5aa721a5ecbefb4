/*
 * Sealed family of coterie actions, each overriding identifier as a data-class property so it
 * takes part in equals, hashCode and copy. A when over CoterieAction can cover all four cases
 * without an else branch.
 */
package com.renrorel.german

import androidx.annotation.Keep
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.login.UserInfo

/**
 * 协会的一系列动作
 */
@Keep
sealed class CoterieAction (open var identifier:String){
    /**
     * 更新协会
     */
    @Keep
    data class CoterieSync(override var identifier: String, val coterieDetailResponse: CoterieDetailResponse):CoterieAction(identifier)

    /**
     * 协会名称更新
     */
    @Keep
    data class CotrieNameChange(override var identifier: String, val name:String):CoterieAction(identifier)

    /**
     * Carries a UserInfo as me along with the identifier.
     */
    @Keep
    data class CoterieMeUpdate(override var identifier: String, val me: UserInfo):CoterieAction(identifier)

    /**
     * 退出协会
     */
    @Keep
    data class CoterieExit(override var identifier: String):CoterieAction(identifier)
}
