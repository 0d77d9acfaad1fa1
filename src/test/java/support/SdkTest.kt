/*
 * Base for the SDK tests: before each test it opens a fresh PaymentServerStub on a free port and
 * stores its base URL under SP_BASE_URL ahead of init. After each test it closes that server.
 */
package support

import android.app.Application
import android.os.Looper
import com.valdano.intent.sdk.api.PhonePeKt
import model.ConfigProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PaymentServerStub
import util.PgFlowMapper

/** Starts the payment-server stand-in, points the SDK at it and inits the SDK. */
abstract class SdkTest {
    lateinit var server: PaymentServerStub
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startSdk() {
        server = PaymentServerStub()
        // commit() writes synchronously, so the URL is in place before init runs.
        app.getSharedPreferences(ConfigProvider.PREFERENCES, 0).edit().putString(PgFlowMapper.SP_BASE_URL, server.baseUrl).commit()
        assertTrue(PhonePeKt.init(app, "MERCHANT", "FLOW"))
    }

    @After
    fun stopServer() = server.close()

    /** Runs the main looper until done() holds, for up to 10 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Sleeping lets work on other threads, such as the server's handlers, move on between
            // idles.
            Thread.sleep(10)
        }
        // A last check after the deadline fails the test with "timed out" unless done() has turned
        // true.
        assertTrue("timed out", done())
    }
}
