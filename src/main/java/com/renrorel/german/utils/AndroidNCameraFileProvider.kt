/*
 * Empty FileProvider subclass; all its behavior comes from androidx FileProvider.
 */
package com.renrorel.german.utils

import androidx.core.content.FileProvider

class AndroidNCameraFileProvider : FileProvider()
