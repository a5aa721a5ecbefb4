// Stand-in for TalkingData's com.tendcloud.tenddata.TDAccount (not served by Maven Central).
package com.tendcloud.tenddata

class TDAccount {
    enum class AccountType {
        ANONYMOUS
    }
}
