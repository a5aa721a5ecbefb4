package com.renrorel.german.network.viewmodel

/*
 * The view models under the names their callers use.
 */

/** Bills of the wallet (MyBillActivity, BillViewHolder, DeepLinkRouter). */
typealias WalletViewModel = BillViewModel

/** The push settings (PushSettingsActivity). */
typealias SettingViewModel = PushSettingViewModel
