/*
 * Carries the arguments of the coterie preview screen: a CoterieDetailResponse, a fromRecommend
 * flag and an inviterId string. toBundle stores them under the keys "coterieDetailResponse",
 * "fromRecommend" and "inviterId", and fromBundle reads the same keys back. The response is
 * required, while the other two have defaults. getInviterId gets the JVM name inviterIdOf because
 * the inviterId property already compiles to a getInviterId getter, and the two signatures would
 * otherwise clash. equals, hashCode and toString cover all three constructor values.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.renrorel.german.api.response.CoterieDetailResponse
import java.io.Serializable

class CoteriePreviewFragmentArgs(
    val coterieDetailResponse: CoterieDetailResponse,
    val fromRecommend: Boolean,
    val inviterId: String
) : NavArgs {

    /* The argument readers the preview fragment calls. */
    @JvmName("inviterIdOf")
    fun getInviterId(): String = inviterId

    /**
     * This is another name for the coterieDetailResponse property and returns the same reference.
     */
    fun getCoterieDetail(): CoterieDetailResponse = coterieDetailResponse

    /** The fragment always shows its space as a preview. */
    fun getIsPreviewMode(): Boolean = true

    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tried first, on the declared class. Only a class that is neither
        // Parcelable nor Serializable reaches the throw in the else branch.
        if (Parcelable::class.java.isAssignableFrom(CoterieDetailResponse::class.java)) {
            result.putParcelable("coterieDetailResponse", this.coterieDetailResponse as Parcelable)
        } else {
            if (!Serializable::class.java.isAssignableFrom(CoterieDetailResponse::class.java)) {
                throw UnsupportedOperationException("${CoterieDetailResponse::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
            }

            result.putSerializable("coterieDetailResponse", this.coterieDetailResponse as Serializable)
        }

        result.putBoolean("fromRecommend", this.fromRecommend)
        // The string is written as it is. fromBundle later accepts only a non-null string under
        // this key.
        result.putString("inviterId", this.inviterId)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other != null && this::class.java == other::class.java) {
                other as CoteriePreviewFragmentArgs
                if (this.coterieDetailResponse != other.coterieDetailResponse) return false
                if (this.fromRecommend != other.fromRecommend) return false
                if (this.inviterId != other.inviterId) return false
                return true
            }

            return false
        } else {
            return true
        }
    }

    override fun hashCode(): Int {
        var result = this.coterieDetailResponse.hashCode()
        result = 31 * result + (if (fromRecommend) 1 else 0)
        // For a response hash h with fromRecommend true, the result is (h*31+1)*31 plus the hash
        // of inviterId.
        result = 31 * result + inviterId.hashCode()
        return result
    }

    override fun toString(): String {
        return "CoteriePreviewFragmentArgs(coterieDetailResponse=$coterieDetailResponse, fromRecommend=$fromRecommend, inviterId=$inviterId)"
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CoteriePreviewFragmentArgs {
            // The class loader is set first so the bundle can unmarshal the app's
            // CoterieDetailResponse class when it was parcelled.
            bundle.classLoader = CoteriePreviewFragmentArgs::class.java.classLoader
            if (bundle.containsKey("coterieDetailResponse")) {
                if (!Parcelable::class.java.isAssignableFrom(CoterieDetailResponse::class.java) && !Serializable::class.java.isAssignableFrom(CoterieDetailResponse::class.java)) {
                    throw UnsupportedOperationException("${CoterieDetailResponse::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
                }

                // A null value under the key throws IllegalArgumentException. A value of another
                // class fails the cast with ClassCastException before that.
                val coterieDetailResponse: CoterieDetailResponse = bundle.get("coterieDetailResponse") as CoterieDetailResponse? ?: throw IllegalArgumentException("Argument \"coterieDetailResponse\" is marked as non-null but was passed a null value.")
                val fromRecommend: Boolean
                // Both branches read inviterId identically. They differ only in fromRecommend,
                // which is false when its key is absent.
                if (bundle.containsKey("fromRecommend")) {
                    fromRecommend = bundle.getBoolean("fromRecommend")
                    // A missing inviterId becomes the four-letter string "null", not a null
                    // reference, while a key present with a null value throws. A bundle holding
                    // only the response thus gives (response, false, "null").
                    val inviterId: String = if (bundle.containsKey("inviterId")) {
                        val theString: String = bundle.getString("inviterId") ?: throw IllegalArgumentException("Argument \"inviterId\" is marked as non-null but was passed a null value.")
                        theString
                    } else {
                        "null"
                    }

                    return CoteriePreviewFragmentArgs(coterieDetailResponse, fromRecommend, inviterId)
                } else {
                    fromRecommend = false
                    val inviterId: String = if (bundle.containsKey("inviterId")) {
                        val theString: String = bundle.getString("inviterId") ?: throw IllegalArgumentException("Argument \"inviterId\" is marked as non-null but was passed a null value.")
                        theString
                    } else {
                        "null"
                    }

                    return CoteriePreviewFragmentArgs(coterieDetailResponse, fromRecommend, inviterId)
                }
            } else {
                // Without the response key no instance can be built, because the response has no
                // default.
                throw IllegalArgumentException("Required argument \"coterieDetailResponse\" is missing and does not have an android:defaultValue")
            }
        }
    }

}
