/*
 * Read count keyed by id; id is mutable, read_num is not.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

@Keep
class Read{
    var id:String = ""
    val read_num:Int =0
}
