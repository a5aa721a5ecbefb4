/*
 * Wraps one NewNotify model and exposes it through the read-only notify property.
 */
package com.renrorel.german.ui.notify

import com.renrorel.german.model.NewNotify

class NewNotifyHolder(newNotifyModel: NewNotify) {

    val notify = newNotifyModel
}
