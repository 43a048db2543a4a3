/*
 * Drives MainActivity through the Compose test APIs against EkimaBackendStub. Payments are seeded
 * before launch or settled mid-test, which moves them to FAILED or SUCCEEDED while the screen is
 * open. The h1000dp qualifier gives every test here a 1000dp-tall screen.
 */
package africa.ekima.app.feature.subscription

import africa.ekima.app.AppHarness
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job of the subscription screen, driven as a learner would, through MainActivity and the stand-in. */
@Config(qualifiers = "h1000dp")
class SubscriptionScreenTest : AppHarness() {

    /**
     * Advances the paused main looper's clock by 5 seconds, running any task delayed up to then;
     * tests call it after settling so the next status check can see the change.
     */
    private fun passPollInterval() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun showsPlanAndPaymentHistory() {
        val backend = startBackend()
        // The labels serve as distinct idempotency keys, so two separate payments exist. second is
        // the JSON half of the (code, body) pair.
        backend.checkout(backend.planUid, "+255712345678", "pending")
        val failed = backend.checkout(backend.planUid, "+255712345678", "failed").second.getString("uid")
        backend.settle(failed, "FAILED")
        launch()
        awaitText("30,000")
        compose.onNodeWithText("TZS").assertExists()
        compose.onNodeWithText("/ 12 months").assertExists()
        // Rows show 30000 ungrouped while the plan shows 30,000; onNodeWithText matches each whole
        // text exactly.
        compose.onNodeWithText("30000 TZS -- Awaiting confirmation").assertExists()
        compose.onNodeWithText("30000 TZS -- Failed").assertExists()
        // Only the pending payment offers Check status.
        assertEquals(1, compose.onAllNodesWithText("Check status").fetchSemanticsNodes().size)
    }

    @Test
    fun loadErrorOffersRetry() {
        // No backend runs yet, so the first load fails; starting it before Retry lets the second
        // load succeed.
        launch()
        awaitText("Couldn't load your subscription.")
        startBackend()
        compose.onNodeWithText("Retry").performClick()
        awaitText("Ekima Annual")
    }

    @Test
    fun checkoutFollowsThePaymentUntilSubscribed() {
        val backend = startBackend()
        launch()
        awaitText("Subscribe")
        val subscribe = compose.onNodeWithText("Subscribe")
        // The phone field is still empty here.
        subscribe.assertIsNotEnabled()
        compose.onNodeWithText("Mobile-money phone number").performTextInput("0712")
        subscribe.performClick()
        awaitText("0712 is not a mobile-money phone number.")

        compose.onNodeWithText("Mobile-money phone number").performTextReplacement("+255712345678")
        subscribe.performClick()
        awaitText("Approve the payment request on your phone.")
        // single() also asserts that the refused 0712 attempt created no payment, since the server
        // rejects the number before storing anything.
        backend.settle(backend.payments.keys.single(), "FAILED", "Insufficient balance.")
        passPollInterval()
        awaitText("Insufficient balance.")

        // After the failure Subscribe is enabled again. The next tap makes a second payment, which
        // last() finds because the map keeps insertion order.
        subscribe.assertIsEnabled().performClick()
        awaitText("Approve the payment request on your phone.")
        backend.settle(backend.payments.keys.last(), "SUCCEEDED")
        passPollInterval()
        awaitText("You're subscribed")
        // settle computes the expiry the same way, as today plus the plan's 12 months.
        compose.onNodeWithText("Renews/expires ${LocalDate.now().plusMonths(12)}").assertExists()
    }

    @Test
    fun checkStatusReconcilesAndReloads() {
        val backend = startBackend()
        // Seeded before launch, so the first load already lists it as pending.
        val payment = backend.checkout(backend.planUid, "+255712345678", "pending").second.getString("uid")
        launch()
        awaitText("Check status")
        backend.settle(payment, "FAILED")
        // The server changed after the screen loaded, so FAILED can only appear if Check status
        // fetches again.
        compose.onNodeWithText("Check status").performClick()
        awaitText("30000 TZS -- Failed")
        // Once failed, the payment no longer offers Check status.
        compose.onNodeWithText("Check status").assertDoesNotExist()
    }

    @Test
    fun backArrowLeavesTheScreen() {
        startBackend()
        val app = launch()
        awaitText("Subscribe")
        compose.onNodeWithContentDescription("Back").performClick()
        // isFinishing turns true once finish is called, so this shows the back arrow reached
        // onBack.
        app.onActivity { assertTrue(it.isFinishing) }
    }
}
