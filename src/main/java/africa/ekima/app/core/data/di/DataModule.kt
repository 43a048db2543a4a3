/*
 * Binds one DefaultSubscriptionRepository per Koin container as the SubscriptionRepository, built
 * with the base URL read through androidContext().getString.
 */
package africa.ekima.app.core.data.di

import africa.ekima.app.R
import africa.ekima.app.core.data.repository.DefaultSubscriptionRepository
import africa.ekima.app.core.data.repository.SubscriptionRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val dataModule = module {
    single<SubscriptionRepository> {
        DefaultSubscriptionRepository(androidContext().getString(R.string.ekima_api_base_url))
    }
}
