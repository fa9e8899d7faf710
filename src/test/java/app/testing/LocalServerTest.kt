package app.testing

import android.os.Looper
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app's code against a local server: AppConfig.httpClient is replaced by one that sends
 * every request, whatever host or scheme its URL names, to a MockWebServer on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LocalServerTest {
    val server = MockWebServer()
    private val original = AppConfig.httpClient

    @Before
    fun startServer() {
        server.start()
        AppConfig.httpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val local = request.url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(request.newBuilder().url(local).build())
        }.build()
    }

    @After
    fun stopServer() {
        AppConfig.httpClient = original
        server.shutdown()
        // The database singleton outlives Robolectric's per-test app: each test starts a new one.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as AppDatabase?)?.run {
                // An open that a background job began must end first: Room's close and open wait on each other.
                openHelper.writableDatabase
                close()
            }
            it.set(null, null)
        }
    }

    /** Runs the main looper for about half a second, for work that leaves nothing to wait on. */
    fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    fun respond(body: String, code: Int = 200, vararg headers: Pair<String, String>) {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply {
            headers.forEach { addHeader(it.first, it.second) }
        })
    }
}
