/*
 * Routes a launch by the data URI's operator query parameter. switchAccount shows a
 * SwitchAccountFragment that finishes the activity when done. uploadLog lists local Logan log
 * files in mTvInfo, then sends today's log with app version info and reports through
 * UploadCallback. Any other or missing operator only sets the layout.
 */
package com.renrorel.german.awesome

import com.renrorel.german.R as ViewIds
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import com.dianping.logan.Logan
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity
import java.text.SimpleDateFormat
import java.util.Date

class ModuleDispatcherActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_module_dispatcher)

        // Null when there is no data URI or no such parameter, which matches no branch.
        val operator = intent.data?.getQueryParameter("operator")

        handleOperator(operator)
    }

    private fun handleOperator(operator: String?) {
        when(operator) {
            "switchAccount" -> {
                onPageFinished()
            }
            "uploadLog" -> {
                onPageStarted()
            }
        }
    }

    private fun onPageError() {
        // Returns early when Logan gives no file info, leaving the text unchanged; otherwise
        // writes one line per entry with its date and byte size.
        val logHashMap = Logan.getAllFilesInfo() ?: return
        val logFile = StringBuilder()
        for ((key, value) in logHashMap) {
            logFile.append("文件日期：$key  文件大小（bytes）：$value\n")
        }
        findViewById<AppCompatTextView>(ViewIds.id.mTvInfo).text = logFile.toString()
    }

    private fun onPageStarted() {
        onPageError()
        val uploadUrl = "https://logan-server.example/uvw/logan/upload.json"
        val unionId = "logan-test-unionid"
        val deviceId = "deviceId"
        // Today's date in yyyy-MM-dd picks which day's log is uploaded.
        val date = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))
        var versionName = ""
        var versionCode = ""
        try {
            val packageInfo = this.packageManager.getPackageInfo(packageName, 0)
            versionName = packageInfo.versionName
            versionCode = packageInfo.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = ""
        }

        Logan.s(uploadUrl, date, "2", unionId, deviceId, versionCode, versionName, UploadCallback)
    }

    private fun onPageFinished() {
        // closes this activity once the account switch is done
        val fragment = SwitchAccountFragment.newInstance { finish() }
        // Replaces whatever the container holds under tag "switch", so a recreated activity
        // shows a single fragment.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment, "switch")
                .commit()
    }
}
