// Stand-in for com.werb.okcurl.OkCurl (werb okcurl, not served): an OkHttp interceptor that logs each request as a
// cURL command line, after [tag], and passes it on unchanged.
package com.werb.okcurl

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class OkCurl(private val tag: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d("OkCurl", "$tag ${OkCurlWorker(request).work()}")
        return chain.proceed(request)
    }
}
