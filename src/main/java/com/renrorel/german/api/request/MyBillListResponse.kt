/*
 * Response holding the bill list, which starts empty.
 */
package com.renrorel.german.api.request

import com.renrorel.german.model.po.Bill
import com.renrorel.german.ui.base.BaseResponse

class MyBillListResponse : BaseResponse() {
    val list: ArrayList<Bill> = arrayListOf()
}
