// Stand-in for com.werb.okcurl.OkCurlWorker (werb okcurl, not served): writes an OkHttp request as a cURL command line.
package com.werb.okcurl

import okhttp3.Request
import okio.Buffer
import java.io.IOException

class OkCurlWorker(private val request: Request) {

    /** The request as `curl -X <method> -H '<name>: <value>' ... --data '<body>' '<url>'`. */
    fun work(): String {
        val command = StringBuilder("curl -X ").append(request.method())
        val body = request.body()
        val contentType = body?.contentType()
        if (contentType != null && request.header("Content-Type") == null) {
            command.append(" -H ").append(quote("Content-Type: $contentType"))
        }
        val headers = request.headers()
        for (i in 0 until headers.size()) {
            command.append(" -H ").append(quote("${headers.name(i)}: ${headers.value(i)}"))
        }
        if (body != null && !body.isOneShot) {
            try {
                val buffer = Buffer()
                body.writeTo(buffer)
                val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                command.append(" --data ").append(quote(buffer.readString(charset)))
            } catch (e: IOException) {
            }
        }
        command.append(' ').append(quote(request.url().toString()))
        return command.toString()
    }

    // Single quotes for the shell: a quote inside becomes '\''.
    private fun quote(text: String): String = "'" + text.replace("'", "'\\''") + "'"
}
