/*
 * Time units for a VIP grant, each carrying its lowercase string value.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

@Keep
enum class GiveVipCell(val value:String){
    DAY("day"),
    MONTH("month")
}
