/*
 * Builds the spinner's list anew on every read, so its first entry always mirrors the config that
 * is running at that moment.
 */
package com.renrorel.appconfig

/**
 * The configs AppConfigActivity offers, in the order of its spinner (R.array.app_config_check).
 */
object AppConfig {

    /**
     * Index 0 is the custom entry: a copy of the running config whose API host AppConfigActivity replaces; then the
     * configs of the app's bundle (ConfigManager.configs).
     */
    val configList: List<ConfigInfo>
        get() = listOf(custom()) + ConfigManager.configs

    /**
     * DomainParams is copied (schema included), so changing the custom entry leaves the running config as it is.
     */
    private fun custom(): ConfigInfo {
        val running = ConfigStore.configInfo
        val domainParams = running.domainParams.copy()
        // Set explicitly so the copy carries the running schema; thirdSdkKey is not copied like
        // the other two objects and is shared with the running config.
        domainParams.schema = running.domainParams.schema
        return ConfigInfo(domainParams, running.thirdSdkKey, running.webPageUrl.copy())
    }
}
