/*
 * Lets the user pick a backend environment from a spinner, or type a custom API host, and commit
 * it through AppConfigManager, whose configInfo is the active setting. The local configInfo is
 * delegated to ConfigInfoObserver, so each spinner pick updates the selection label. Apply
 * compares the picked config with the active one to choose between the custom-host path and a
 * plain switch. The remaining buttons fire a deep-link intent carrying an operator name.
 */
package com.renrorel.appconfig

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_app_config.*

class AppConfigActivity : AppCompatActivity() {
    // Starts as the active config; the observer's label update runs only on later assignments.
    private var configInfo by ConfigInfoObserver(
        AppConfigManager.configInfo,
        this
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_config)

        hostInfo.text = AppConfigManager.configInfo.name
        customApi.setText(
            ("${AppConfigManager.configInfo.domainParams.schema}://${AppConfigManager.configInfo.domainParams.apiHost}")
        )

        // Fills a fixed host, then reuses apply's handler so the same checks and confirmation
        // apply.
        rd1.setOnClickListener {
            customApi.setText("https://rd1.sampleapp.example")
            apply.performClick()
        }

        switchAccount.setOnClickListener {
            dispatchOperator("switchAccount")
        }

        uploadLog.setOnClickListener {
            dispatchOperator("uploadLog")
        }

        reset.setOnClickListener {
            AppConfigManager.reset(this)
        }

        apply.setOnClickListener {
            // Equal hosts mean the spinner still shows the active environment, so the text field
            // is treated as a custom host; otherwise the field is ignored.
            if (configInfo.domainParams.apiHost == AppConfigManager.configInfo.domainParams.apiHost) {
                if (configInfo.domainParams.apiHost != customApi.text.toString() && !customApi.text.isNullOrBlank()) {
                    AlertDialog.Builder(this)
                        .setTitle("自定义 api 只可用于测试环境,是否切换?")
                        .setNegativeButton("取消") { dialog, _ ->
                            dialog.dismiss()
                        }.setPositiveButton("确认") { _, _ ->
                            val configInfo = AppConfig.configList[0]
                            // The object taken from configList[0] is changed in place, so that
                            // list entry carries the custom host.
                            val api = customApi.text.toString()
                            // Accepts either "scheme://host" or a bare host
                            if (api.contains("://")) {
                                val split = api.split("://")
                                if (split[0].startsWith("http"))
                                    configInfo.domainParams.schema = split[0]
                                configInfo.domainParams.apiHost = split[1]
                            } else {
                                configInfo.domainParams.apiHost = api
                            }
                            configInfo.name = hostInfo.text.toString() + "自定义 api"
                            AppConfigManager.updateConfig(configInfo, this)
                        }.create()
                        .show()
                }
            } else {
                AlertDialog.Builder(this)
                    .setTitle("是否切换到 ${configInfo.name}")
                    .setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                    }.setPositiveButton("确认") { _, _ ->
                        AppConfigManager.updateConfig(configInfo, this)
                    }.create()
                    .show()
            }
        }

        ArrayAdapter.createFromResource(
            this,
            R.array.app_config_check,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
        }
        // Matched by name; with no match the spinner keeps its default row.
        AppConfig.configList.find { it.name == configInfo.name }?.let {
            spinner.setSelection(AppConfig.configList.indexOf(it))
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position indexes configList directly, so the resource array must list entries in
                // the same order.
                configInfo = AppConfig.configList[position]
            }
        }
    }

    private fun dispatchOperator(operator: String) {
        // If no installed activity handles this URI, startActivity throws
        // ActivityNotFoundException.
        val builder = Uri.parse("circles://com.renrorel.circles/module_dispatcher").buildUpon()
        builder.appendQueryParameter("operator", operator)
        val uri = builder.build()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }
}
