/*
 * Property delegate that writes the new config's name into the activity's selection label after
 * every assignment, leaving the initial value unshown.
 */
package com.renrorel.appconfig

import kotlinx.android.synthetic.main.activity_app_config.*
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ConfigInfoObserver(initialValue: ConfigInfo, private val activity: AppConfigActivity) :
    ObservableProperty<ConfigInfo>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: ConfigInfo,
        newValue: ConfigInfo
    ) {
        activity.hostInfoCheck.text = "当前所选环境：${newValue.name}"
    }
}
