/*
 * Carries one ChatAssistantItem as the argument of the request screen, stored in a Bundle under
 * the key "chatAssistantItem". toBundle and fromBundle use the same key and the same
 * Parcelable-or-Serializable check, so a bundle written by one can be read back by the other.
 */
package com.renrorel.german.ui.notify

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.renrorel.german.ui.home.coterie.notices.ChatAssistantItem
import java.io.Serializable

data class ApplyGroupChatFragmentArgs(
    val chatAssistantItem:ChatAssistantItem
):NavArgs{
    /**
     * Parcelable is checked first, so a type implementing both is stored as Parcelable. A type
     * implementing neither throws instead of producing a bundle.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(ChatAssistantItem::class.java)) {
            result.putParcelable("chatAssistantItem", this.chatAssistantItem as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(ChatAssistantItem::class.java)) {
            result.putSerializable("chatAssistantItem", this.chatAssistantItem as Serializable)
        } else throw  UnsupportedOperationException(ChatAssistantItem::class.java.name +
                " must implement Parcelable or Serializable or must be an Enum.")
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ApplyGroupChatFragmentArgs {
            // Setting this class's loader lets the bundle rebuild the app's own Parcelable type
            // when it is read.
            bundle.classLoader = ApplyGroupChatFragmentArgs::class.java.classLoader
            val __chatAssistantItem : ChatAssistantItem?
            if (bundle.containsKey("chatAssistantItem")) {
                if (Parcelable::class.java.isAssignableFrom(ChatAssistantItem::class.java) ||
                        Serializable::class.java.isAssignableFrom(ChatAssistantItem::class.java)) {
                    // bundle.get returns the stored object in either form, and it is cast back to
                    // the item type.
                    __chatAssistantItem = bundle.get("chatAssistantItem") as ChatAssistantItem?
                    if (__chatAssistantItem == null) {
                        throw  IllegalArgumentException("Argument \"chatAssistantItem\" is marked as non-null but was passed a null value.")
                    }
                } else throw  UnsupportedOperationException(ChatAssistantItem::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            } else {
                // A missing key is an error because the argument has no default value.
                throw  IllegalArgumentException("Required argument \"chatAssistantItem\" is missing and does not have an android:defaultValue")
            }
            return ApplyGroupChatFragmentArgs(__chatAssistantItem)
        }
    }
}
