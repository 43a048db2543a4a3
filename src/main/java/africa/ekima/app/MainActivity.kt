/*
 * Hosts the subscription screen as this activity's whole Compose content, inside MaterialTheme.
 */
package africa.ekima.app

import africa.ekima.app.feature.subscription.SubscriptionScreen
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Passing finish as onBack means leaving the screen closes this activity, which
            // backArrowLeavesTheScreen checks through isFinishing.
            MaterialTheme { SubscriptionScreen(onBack = ::finish) }
        }
    }
}
