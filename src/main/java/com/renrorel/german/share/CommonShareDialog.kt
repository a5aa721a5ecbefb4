package com.renrorel.german.share

/** The share dialog under the name BaseShareFragment uses. */
typealias CommonShareDialog = ShareDialog
