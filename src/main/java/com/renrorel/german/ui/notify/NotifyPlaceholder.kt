/*
 * Declares an empty marker class with no members or state.
 */
package com.renrorel.german.ui.notify

class NotifyPlaceholder
