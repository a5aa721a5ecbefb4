// Stand-in for TalkingData's com.tendcloud.tenddata.TCAgent (not served by Maven Central).
// Analytics events are not sent anywhere.
package com.tendcloud.tenddata

object TCAgent {
    @JvmStatic
    fun onLogin(accountId: String?, type: TDAccount.AccountType, name: String?) {
    }
}
