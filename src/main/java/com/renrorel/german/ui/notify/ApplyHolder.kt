/*
 * Wraps one Apply model and exposes it through the read-only apply property.
 */
package com.renrorel.german.ui.notify

import com.renrorel.german.model.Apply

class ApplyHolder(applyModel: Apply) {

    val apply = applyModel
}
