/*
 * Sets up the app's environment configs. loadConfigs uses a bundle id to seed ConfigStore with a
 * starting config and to fill the list of selectable configs. configInfo then reads the current
 * choice back from ConfigStore. Within loadConfigs, ConfigStore.init runs before the optional
 * reset.
 */
package com.renrorel.appconfig

import android.app.Application

object ConfigManager {

    /**
     * Only loadConfigs adds to this list and nothing here clears it, so each call appends again.
     * It stays empty for an unrecognised bundleId.
     */
    val configs = ArrayList<ConfigInfo>()
    fun loadConfigs(context: Application, bundleId: Int, isResetUrl: Boolean) {
        // Picks the initial config and the selectable configs by build bundle id
        when (bundleId) {
            8737 -> {
                ConfigStore.init(context, ConfigFactory.createDomesticTest(), isResetUrl)
                configs.add(ConfigFactory.createDomesticTest())
                configs.add(ConfigFactory.createDomesticProduction())
                configs.add(ConfigFactory.createDomesticPreRelease())
            }
            13105 -> {
                ConfigStore.init(context, ConfigFactory.createDomesticProduction(), isResetUrl)
                configs.add(ConfigFactory.createDomesticTest())
                configs.add(ConfigFactory.createDomesticProduction())
                configs.add(ConfigFactory.createDomesticPreRelease())
            }
            13106 -> {
                ConfigStore.init(context, ConfigFactory.createOverseasTest(), isResetUrl)
                configs.add(ConfigFactory.createOverseasTest())
                configs.add(ConfigFactory.createOverseasProduction())
                configs.add(ConfigFactory.createDomesticPreRelease())
            }
            // This bundle offers just one choice, so the list ends up with a single entry.
            13107 -> {
                ConfigStore.init(context, ConfigFactory.createDomesticPreRelease(), isResetUrl)
                configs.add(ConfigFactory.createDomesticPreRelease())
            }
        }
        // This runs after init, so the reset applies to the config just stored. For an unmatched
        // bundleId, init is skipped but the reset still runs when asked.
        if (isResetUrl) ConfigStore.reset(context)
    }

    /**
     * Read from ConfigStore on every access, so a config chosen later (AppConfigActivity, a test) is seen here.
     */
    val configInfo: ConfigInfo get() = ConfigStore.configInfo

    /**
     * Gives the same live value as configInfo, read from ConfigStore on every access.
     */
    val configInfo4: ConfigInfo get() = configInfo
}
