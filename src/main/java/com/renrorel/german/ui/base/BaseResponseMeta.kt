/*
 * Exposes BaseObservableResponse's getMeta() as a read-only meta property.
 */
package com.renrorel.german.ui.base

import com.renrorel.german.model.Meta
import com.renrorel.german.model.databinding.BaseObservableResponse

val BaseObservableResponse.meta: Meta get() = getMeta()
