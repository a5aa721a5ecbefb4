package com.renrorel.german.model

import androidx.annotation.Keep

/**
 * Constant names are matched against the notification kind strings, so renaming or reformatting
 * one breaks parsing for that kind.
 */
@Keep
enum class NotifyKind {
    commented, //评论了你的文章
    replied,  //回复了你的评论
    mentioned_in_topic, //@了你
    mentioned_in_comment, //评论中@了你
    mentioned_in_reply, //回复中@了你
    topic_liked, //点赞了你的文章
    comment_liked, //点赞了你的评论
    reply_liked, //点赞了你的回复
    banned, //您已经被禁言
    manually_unban,//您被解封
    auto_unban,//您被自动解封
    topic_deleted,//系统已删除您的文章
    topic_labels_changed, //文章标签已修改
    set_co_admin,  //设置为联系人,现在具有管理后台的权限
    cancel_co_admin,  //取消联系人
    space_transfer,   //圈主身份已经转让
    join_space_apply_rejected, //加入圈子申请被拒绝
    join_space_apply_approved, //加入圈子申请通过
    remove_member,             //被移出圈子
    join_space_apply_replied,  //申请有新的回复
    join_space_apply_overdued, //圈子申请已过期
    join_fee_received, //费用收入
    wallet_blocked,    //钱包被冻结
    wallet_unblocked,  //钱包被解冻
    service_will_expired,         // 即将到期
    service_expired, //过期
    pay_service_expired,        //续费
    check_in_note_remarked,     //签到批注
    check_in_note_highlighted, //签到重点
    check_in_remind, //签到到点
    topic_digested,
    terminated_service, //服务已经被终止
    renewed_service,    //服务已经被续费
    received_coins_reward, //收到代币奖励
    balance_insufficient,   // 余额不足
    user_invite,   // 邀请消息
    tip_topic, // 打赏文章
    tip_comment,//打赏评论
    /**
     * This and the next two constants carry no note, and nothing here gives their wording.
     */
    topic_deleted_by_operator_for_author,
    topic_deleted_by_machine,

    vip_block_freeze, //  您的VIP已被操作冻结,请联系管理员
    given_vip_to_member, // 成员A 赠送您VIP
    given_vip_from_admin, // 管理员赠送您VIP
    vip_block_unfreeze, // 您的VIP解冻
    // 直播
    close_free_live, // 关闭免费直播
    close_pay_live, // 关闭付费直播
    close_guest_live,
    // 提醒站岗员嘉宾观看直播警告
    alert_manager_look_live,
    // 提醒嘉宾主动发言弹层
    alert_guest_look_live,
    // 提醒成员主动发言弹层
    alert_member_look_live,
    // 邀请嘉宾进入直播间
    invite_guest_live,
    // 上传直播文件失败
    upload_live_files_failed,
    // 主动取消嘉宾权限
    cancel_guest_live,
}
