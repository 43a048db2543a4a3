/*
 * Waits for Subscribe before printing, so the tree shown is the loaded screen and not an earlier
 * loading state.
 */
package africa.ekima.app

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/** The README's start command: the app against the stand-in backend, printing what the screen shows. */
class StartApp : AppHarness() {
    @Test
    fun start() {
        startBackend()
        launch()
        awaitText("Subscribe")
        println(compose.onRoot().printToString())
    }
}
