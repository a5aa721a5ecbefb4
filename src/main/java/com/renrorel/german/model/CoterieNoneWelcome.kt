/*
 * Carries a mutable login flag in a single-field value object.
 */
package com.renrorel.german.model

data class CoterieNoneWelcome(var isLogin:Boolean)
