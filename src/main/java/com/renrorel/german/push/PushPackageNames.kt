/*
 * Package name values that any code can read but only this object can assign.
 */
package com.renrorel.german.push

object PushPackageNames {

    var appPackage = "com.renrorel.german"
        private set

    var imPackage = "com.renrorel.german.im"
        private set

    var uploadPackage = "com.renrorel.german.upload"
        private set

    var appUpdatePackage = "com.renrorel.german.appupdate"
        private set
}
