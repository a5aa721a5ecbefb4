/*
 * Empty payload type carried in ShareData.shareApp, and @Keep stops shrinking from removing it.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep

@Keep
class ShareApp
