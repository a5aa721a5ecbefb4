/*
 * Rank response with a nullable item list and map, plus a zero-default count.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class RankListResponse :BaseResponse(){
    val list:List<ItemList> ?=null
    val map:ItemMap ?=null
    val dakaUserCount:Int =0
}
