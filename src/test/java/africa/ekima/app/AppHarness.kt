/*
 * Base for Robolectric UI tests. It launches the app through its launch intent so that
 * EkimaApplication starts Koin as on a device, and it starts EkimaBackendStub only when a test
 * asks for it.
 */
package africa.ekima.app

import africa.ekima.app.stub.EkimaBackendStub
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin

/** Starts the app as its launcher does, beside the stand-in backend on the port the app's setting names. */
@RunWith(AndroidJUnit4::class)
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var backend: EkimaBackendStub? = null

    /**
     * Takes the port from the same base URL the app uses, so the app's requests reach this server;
     * a test that launches first finds nothing listening.
     */
    fun startBackend() = EkimaBackendStub(URL(context.getString(R.string.ekima_api_base_url)).port).also { backend = it }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    /**
     * Waits up to 10 seconds for any node containing the text; past that, waitUntil throws and the
     * test fails.
     */
    fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @After
    fun stopApp() {
        backend?.close()
        // startKoin fails while a Koin context is still running, so it is stopped before the next
        // test's application starts it again.
        stopKoin()
    }
}
