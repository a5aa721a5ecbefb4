/*
 * Holds the outcome of a binding attempt, exposes read-only aliases of its fields, and defines
 * value equality over the six stored fields.
 */
package com.renrorel.german.ui.login

import java.io.Serializable

/**
 * 绑定结果（绑定成功或存在冲突用户）的提示信息
 */

class BindResponsInfo : Serializable {
    var bindSuccess: Boolean = false
    var changeBindMethod: String? = null
    var buttonText: String? = null
    var alertTitle: String? = null
    var alertContent: String? = null
    var user: ExistUserInfo? = null

    /* The fields above under the names the account-merge screen reads (ExistAccountInfoFragment). */
    val userInfo: ExistUserInfo? get() = user
    /** The bind method the merge is confirmed with (AccountViewModel.changeBind). */
    val token: String? get() = changeBindMethod
    /**
     * The aliases are computed getters without backing fields, so equals, hashCode and toString
     * leave them out.
     */
    val confirmText: String? get() = buttonText
    val dialogTitle: String? get() = alertTitle
    val dialogMessage: String? get() = alertContent

    override fun equals(other: Any?): Boolean {
      if (this === other) {
        return true
      }
      return if (other is BindResponsInfo) {
        // Every stored field must match, and user is compared through its own equals.
        bindSuccess == other.bindSuccess && changeBindMethod == other.changeBindMethod && buttonText == other.buttonText && alertTitle == other.alertTitle && alertContent == other.alertContent && user == other.user
      } else {
        false
      }
    }

    override fun hashCode(): Int {
      // Example: bindSuccess true with all other fields null gives 1, then 31, 961, 29791, 923521
      // and finally 28629151.
      var result = if (bindSuccess) 1 else 0
      result = 31 * result + (changeBindMethod?.hashCode() ?: 0)
      result = 31 * result + (buttonText?.hashCode() ?: 0)
      result = 31 * result + (alertTitle?.hashCode() ?: 0)
      result = 31 * result + (alertContent?.hashCode() ?: 0)
      result = 31 * result + (user?.hashCode() ?: 0)
      return result
    }

    override fun toString(): String {
      return "BindResponsInfo(bindSuccess=$bindSuccess, changeBindMethod=$changeBindMethod, buttonText=$buttonText, alertTitle=$alertTitle, alertContent=$alertContent, user=$user)"
    }
}
