package com.renrorel.german.model

//角色：member/管理员/副管理员/任何人）
enum class Role {
    /**
     * name() returns these exact lowercase identifiers, underscores included.
     */
    members,//成员
    co_admin,//副管理员
    admin,//管理员
    anyone,//任何人
    partition_admin
}
