package com.renrorel.appconfig

/**
 * The environments the app can run against, one ConfigInfo per call (a new object each time, so a caller may change
 * it). The hosts are placeholders under sampleapp.example: a run or a test points the API at its own server through
 * ConfigStore / AppConfigManager (schema and apiHost of DomainParams).
 */
object ConfigFactory {

    fun createDomesticTest() = create("test.", "国内测试", intl = false, publish = false)

    fun createDomesticProduction() = create("", "国内正式", intl = false, publish = true)

    fun createDomesticPreRelease() = create("pre.", "国内预发布", intl = false, publish = false)

    fun createOverseasTest() = create("intl-test.", "海外测试", intl = true, publish = false)

    fun createOverseasProduction() = create("intl.", "海外正式", intl = true, publish = true)

    /**
     * Every host of an environment is a sub-domain of "<env>sampleapp.example", e.g. api.test.sampleapp.example.
     */
    private fun create(env: String, name: String, intl: Boolean, publish: Boolean): ConfigInfo {
        // env carries its own trailing dot, so the empty production prefix leaves no stray dot.
        val domain = "${env}sampleapp.example"
        val web = "https://web.$domain"
        // The DomainParams hosts have no scheme, while every WebPageUrl entry is a full https URL;
        // ThirdSdkKey gets the same placeholder keys in every environment.
        return ConfigInfo(
            DomainParams(
                "api.$domain",
                "app.$domain",
                "uvw.$domain",
                "web.$domain",
                "share.$domain",
                "uvw-share.$domain",
                "h5.$domain"
            ),
            ThirdSdkKey("YOUR_WX_APP_KEY", "YOUR_IM_APP_KEY", "YOUR_WX_MINI_USERNAME", "YOUR_VISITOR_TOKEN", "0"),
            WebPageUrl(
                "$web/manager_circle",
                "$web/agreement",
                "$web/wallet_qa",
                "$web/need_help",
                "$web/wallet_recharge",
                "$web/wallet_withdraw",
                "$web/admin_protocol",
                "$web/vip_protocol"
            )
        ).apply {
            // Set after construction, so the environments differ only in their hosts, their name
            // and the intl and publish flags.
            this.name = name
            this.intl = intl
            this.publish = publish
        }
    }
}
