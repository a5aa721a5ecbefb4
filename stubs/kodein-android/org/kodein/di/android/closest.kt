// Stand-in for the Kodein 6 Android framework's retrieval functions (org.kodein.di:kodein-di-framework-android-core,
// not served), written on top of the served Kodein core: they find the Kodein container of an Android context.
package org.kodein.di.android

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.LazyDelegate
import kotlin.reflect.KProperty

/** The Kodein of the nearest [KodeinAware] in the context's chain (the context, the contexts it wraps, its application). */
fun closestKodein(context: Context): LazyDelegate<Kodein> = KodeinDelegate { findClosest(context) }

/** The Kodein closest to the view's context. */
fun View.closestKodein(): LazyDelegate<Kodein> = closestKodein(context)

/** The Kodein of the context's application. */
fun kodein(context: Context): LazyDelegate<Kodein> = KodeinDelegate { applicationKodein(context) }

private class KodeinDelegate(private val find: () -> Kodein) : LazyDelegate<Kodein> {
    /**
     * The receiver is ignored, so a KodeinAware context can get its own Kodein; Kodein's Android
     * framework skips the receiver while it searches.
     */
    override fun provideDelegate(receiver: Any?, prop: KProperty<Any?>): Lazy<Kodein> = lazy(find)
}

private fun findClosest(context: Context): Kodein {
    var current: Context? = context
    while (current != null) {
        if (current is KodeinAware) return current.kodein
        val base = (current as? ContextWrapper)?.baseContext
        current = if (base === current) null else base
    }
    return applicationKodein(context)
}

private fun applicationKodein(context: Context): Kodein {
    val app = context.applicationContext
    return (app as? KodeinAware)?.kodein
        ?: throw IllegalStateException("Trying to find a Kodein container but the application ($app) is not KodeinAware")
}
