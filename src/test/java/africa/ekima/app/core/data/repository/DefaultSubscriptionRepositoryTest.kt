/*
 * Runs the real repository against an EkimaBackendStub on a port the system picks, closing it
 * after each test.
 */
package africa.ekima.app.core.data.repository

import africa.ekima.app.core.common.result.AppResult
import africa.ekima.app.stub.EkimaBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** What the screen's tests don't reach: the app always sends a fresh key, so a repeat is tried here. */
class DefaultSubscriptionRepositoryTest {
    private val backend = EkimaBackendStub()
    private val repository = DefaultSubscriptionRepository("http://localhost:${backend.port}/")

    @After
    fun stopBackend() = backend.close()

    @Test
    fun repeatedIdempotencyKeyMakesOnePayment() = runBlocking {
        // The casts fail the test with ClassCastException if either call returns a Failure.
        val first = repository.checkout(backend.planUid, "+255712345678", "key-1") as AppResult.Success
        val again = repository.checkout(backend.planUid, "+255712345678", "key-1") as AppResult.Success
        // Equal payments, and a list holding just one, show that the second call with key-1
        // created nothing new.
        assertEquals(first.data, again.data)
        assertEquals(listOf(first.data), (repository.getPayments() as AppResult.Success).data)
    }
}
