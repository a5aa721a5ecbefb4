package com.renrorel.german.ui.base

import com.renrorel.german.model.Meta
import com.renrorel.german.model.databinding.BaseObservableResponse

/**
 * Callers read `response.meta`; the field itself is private behind getMeta().
 */
val BaseResponse.meta: Meta get() = getMeta()

val BaseObservableResponse.meta: Meta get() = getMeta()
