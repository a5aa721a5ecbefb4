// Stand-in for org.kodein.di.android.x.androidXModule (Kodein 6 kodein-di-framework-android-x, not served), written on
// top of the served Kodein core: a module binding the application and its context.
package org.kodein.di.android.x

import android.app.Application
import android.content.Context
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance

/**
 * Binds no system services, unlike Kodein's androidXModule.
 */
fun androidXModule(app: Application): Kodein.Module = Kodein.Module(name = "androidXModule") {
    bind<Application>() with instance(app)
    bind<Context>() with instance(app)
}
