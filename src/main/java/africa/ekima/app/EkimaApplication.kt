/*
 * Starts Koin once per process with the application context and both feature modules, before any
 * activity asks for a dependency.
 */
package africa.ekima.app

import africa.ekima.app.core.data.di.dataModule
import africa.ekima.app.feature.subscription.di.subscriptionModule
import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class EkimaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@EkimaApplication)
            modules(dataModule, subscriptionModule)
        }
    }
}
