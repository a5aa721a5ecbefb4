package com.renrorel.network

import com.renrorel.utils.CommonUtils
import okhttp3.Interceptor
import okhttp3.Response
import com.werb.okcurl.OkCurlWorker

class LoggingInterceptor(private val tag: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Builds a cURL form of the request for logging; the request itself is passed on
        // unchanged.
        val log = OkCurlWorker(request).work()
        CommonUtils.logIgnored(log)

        // Very long cURL commands are also handed to the log file writer
        if(log.length > 3000){
            CommonUtils.writeLogFile(log)
        }

        val response = chain.proceed(request)

        return response
    }
}
