/*
 * Captures String as a Kodein type through TypeReference's generic argument.
 */
package com.renrorel.german.ui.editor.main

import org.kodein.di.TypeReference

class StringTokenB : TypeReference<String>()
