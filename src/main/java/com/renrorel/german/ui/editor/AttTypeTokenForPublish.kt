package com.renrorel.german.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.Att

/**
 * 附件解析的 TypeToken。
 */
internal class AttTypeTokenForPublish : TypeToken<Att>()
