/*
 * Enumerates user roles, each with display text, a level and a numeric value.
 */
package com.renrorel.german.model

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string

/**
 * user role list
 */
enum class UserRole(val desc: String,val level: Int,val value:Int){
    member("",0,3),
    /**
     * All enum constants initialize together on first use, so MyApp.instance must be set before
     * UserRole is touched.
     */
    co_admin(MyApp.instance.string(R.string.co_admin),98,2),
    admin(MyApp.instance.string(R.string.admin),99,1),
    anyone("",0,0),
    partition_admin(MyApp.instance.string(R.string.partition_admin),97,4)//空间管理员
}
