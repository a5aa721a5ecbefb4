/*
 * Bundles a weakly referenced Context, a nullable order string and a PayCallback; the
 * WeakReference lets the Context be garbage-collected while this holder lives.
 */
package com.renrorel.german.api.response

import android.content.Context
import com.renrorel.german.pay.PayCallback
import java.lang.ref.WeakReference

class AliPayWarpper(val context: WeakReference<Context>,
                    val orderStr: String?,
                    val callback: PayCallback)
