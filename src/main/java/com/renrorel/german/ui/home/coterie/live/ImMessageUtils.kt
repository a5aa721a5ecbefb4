/*
 * Classifies IM SDK messages by their element layout and by the "type" field of the JSON in a
 * custom element's data, then pulls out that element's "value" payload. isContentMessage and
 * isCustomNotifyMessage sort a whole message into one of two kinds. isTypeOf and
 * getCustomNotifyData then work on the single custom element: the first matches a concrete type
 * key and the second deserializes the value. A data payload that is not a JSON object makes the
 * JSONObject constructor throw, and none of these functions catches that.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.logDebug
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMMessage
import org.json.JSONObject

/**
 * 判断是否是普通消息
 */
fun TIMMessage.isContentMessage(): Boolean {
    // Needs exactly two elements, text first and custom second. A single custom element, or custom
    // before text, goes to the else branch and returns false.
    if (elementCount == 2 && getElement(0).type == TIMElemType.Text && getElement(
            1
        ).type == TIMElemType.Custom
    ) {
        val contentJson = getElement(1) as TIMCustomElem
        val customText = String(contentJson.data)
        val json = JSONObject(customText)
        if (json.has("type")) {
            val type = json.getString("type")
            if (type == TencentImCustomType.contentMessageType().key) return true
        }
    } else {
        logDebug(
            "TencentImObserver",
            "is not contentMessage:element size != 2 || element 0 is not text || element 1 is not custom"
        )
    }
    return false
}

//判断custom消息的自定义数据类型是否符合customType
fun <T> TIMCustomElem.isTypeOf(customType: TencentImCustomType<T>): Boolean {
    // Delegates to the string overload with the type's key, so both overloads match in the same
    // way.
    return this.isTypeOf(customType.key)
}

// 判断custom消息的自定义数据类型是否key
fun TIMCustomElem.isTypeOf(customType: String): Boolean {
    val customTextJson = JSONObject(String(this.data))
    if (customTextJson.has("type")) {
        val customTypeKey = customTextJson.getString("type")
        return customTypeKey == customType
    }
    return false
}

/**
 * 判断是否是自定义类型的通知消息
 * 通知消息只能包含一个element且为自定义Element
 */
fun TIMMessage.isCustomNotifyMessage(): Boolean {
    if (elementCount == 1) {
        if (getElement(0).type == TIMElemType.Custom) {
            var extKey=""
            val extElem = getElement(0) as TIMCustomElem
            // ext is optional. When it is absent, extKey keeps its initial value and the message
            // goes on to the type check.
            if(extElem.ext!=null)
            {
                extKey= String(extElem.ext)
            }
            // 白板和会议的扩展消息不作为通知消息
            if(extKey!="" && (extKey==LiveRoomManager.whiteBoardExtKey||extKey==LiveRoomManager.conferenceExtKey))
            {
            logDebug("TencentImObserver", "element count " + elementCount)
            return false
            }
            val customElem = getElement(0) as TIMCustomElem
            val customText = String(customElem.data)
            val json = JSONObject(customText)
            var type = ""
            if (json.has("type")) {
                type = json.getString("type")
            }

            // Six notify type keys are accepted here. Any other key, including the content message
            // key, returns false.
            if (type == TencentImCustomType.firstNotifyType().key ||
                type == TencentImCustomType.secondNotifyType().key ||
                type == TencentImCustomType.thirdNotifyType().key ||
                type == TencentImCustomType.fourthNotifyType().key||
                type == TencentImCustomType.sixthNotifyType().key||
                type == TencentImCustomType.fifthNotifyType().key
            ) {
                logDebug("TencentImObserver", "is custom notify" + String(customElem.data))
                return true
            } else {
                logDebug("TencentImObserver", "is not custom notiry" + type)
            }
        } else {
            logDebug(
                "TencentImObserver",
                "is not custom Element" + getElement(0).type
            )
        }
    } else {
        logDebug("TencentImObserver", "element count " + elementCount)
    }
    return false
}

//获取自定义消息中的具体数据，需要传入反序列化需要的基类. 如果不报错就保证符合这个接口。
fun <T> TIMCustomElem.getCustomNotifyData(clazz: Class<T>): T? {
    val customText = String(this.data)
    val json = JSONObject(customText)
    // Only a parser failure or a missing "value" field is caught here, and either one returns
    // null. A data payload that is not JSON throws from the line above instead.
    try {
        val base = AppConfig.CoterieUtils.getJsonParser().fromJson(json.getString("value"), clazz)
        return base
    } catch (e: Exception) {

    }
    return null
}
