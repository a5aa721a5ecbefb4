// Stand-in for the openinstall SDK (not served by Maven Central): com.fm.openinstall.model.AppData.
package com.fm.openinstall.model

class AppData(val channel: String?, val data: String?)
