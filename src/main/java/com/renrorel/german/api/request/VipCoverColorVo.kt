/*
 * Holds four colour strings for a VIP cover and turns each one into an Android colour int. Every
 * getter follows the same pattern: it tries Color.parseColor and falls back to the colorAccent
 * resource when parsing throws. A bad value from the server therefore still yields a usable colour
 * instead of crashing the screen.
 */
package com.renrorel.german.api.request

import android.graphics.Color
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.renrorel.german.R
import com.renrorel.german.extension.color
import java.io.Serializable

@Keep
data class VipCoverColorVo(
    @SerializedName("vip_begin_color")
    val vipBeginColor: String,
    @SerializedName("vip_button_text_color")
    val vipButtonTextColor: String,
    @SerializedName("vip_end_color")
    val vipEndColor: String,
    @SerializedName("vip_time_color")
    val vipTimeColor: String
) : Serializable {

    fun getStartColor(): Int {
        return try {
            // parseColor accepts forms like #RRGGBB or #AARRGGBB, so "#FF8800" gives 0xFFFF8800; a
            // malformed string throws and lands in the catch.
            Color.parseColor(vipBeginColor)
        } catch (e: Exception) {
            // All four getters use this same accent fallback, so an unparsable colour and a real
            // accent colour look the same.
            R.color.colorAccent.color()
        }
    }

    fun getEndColor(): Int {
        return try {
            Color.parseColor(vipEndColor)
        } catch (e: Exception) {
            R.color.colorAccent.color()
        }
    }

    fun getTimeColor(): Int {
        return try {
            Color.parseColor(vipTimeColor)
        } catch (e: Exception) {
            R.color.colorAccent.color()
        }
    }

    fun getButtonTextColor(): Int {
        return try {
            Color.parseColor(vipButtonTextColor)
        } catch (e: Exception) {
            R.color.colorAccent.color()
        }
    }
}
