/*
 * Reports whether the WeChat, QQ or Weibo app is installed by fetching the full installed-package
 * list on each call and looking for an exact package-name match; the shorter-named functions just
 * forward to the is-prefixed ones.
 */
package com.renrorel.german.utils

import android.content.pm.PackageInfo
import com.renrorel.german.MyApp

object AppInstallChecker {

fun isWeChatInstalled() = isPackageInstalled("com.tencent.mm")
fun isQqInstalled() = isPackageInstalled("com.tencent.mobileqq") //检测qq是否安装
fun isWeiboInstalled() = isPackageInstalled("com.sina.weibo") //检测微博是否安装

private fun isPackageInstalled(packageName: String): Boolean {
    val pinfo: List<PackageInfo> = MyApp.instance.packageManager.getInstalledPackages(0)
    return pinfo.firstOrNull { it.packageName == packageName } != null
}

fun qqInstalled() = isQqInstalled()

fun weChatInstalled() = isWeChatInstalled()

fun weiboInstalled() = isWeiboInstalled()
}
