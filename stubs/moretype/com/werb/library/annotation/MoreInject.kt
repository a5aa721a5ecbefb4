// Stand-in for com.werb.library.annotation.MoreInject (werb MoreType, not served): marks a holder field that the
// adapter fills with the value registered under [key] when it creates the holder.
package com.werb.library.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class MoreInject(val key: String)
