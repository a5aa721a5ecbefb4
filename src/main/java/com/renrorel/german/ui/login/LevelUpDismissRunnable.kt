/*
 * Declares an empty class with no members, constructor parameters or supertype.
 */
package com.renrorel.german.ui.login

class LevelUpDismissRunnable
