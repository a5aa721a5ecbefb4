/*
 * Declares a marker annotation that is kept only in source and dropped at compile time.
 */
package com.renrorel.german.api.response

@Retention(AnnotationRetention.SOURCE)
annotation class RuleType
