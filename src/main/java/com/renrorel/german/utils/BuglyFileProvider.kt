/*
 * Another empty FileProvider subclass, told apart only by its class name.
 */
package com.renrorel.german.utils

import androidx.core.content.FileProvider

class BuglyFileProvider: FileProvider()
