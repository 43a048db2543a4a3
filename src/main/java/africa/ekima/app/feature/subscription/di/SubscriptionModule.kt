/*
 * Registers a Koin module that supplies SubscriptionViewModel instances.
 */
package africa.ekima.app.feature.subscription.di

import africa.ekima.app.feature.subscription.SubscriptionViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val subscriptionModule = module {
    // get() resolves the constructor argument by type from Koin.
    viewModel { SubscriptionViewModel(get()) }
}
