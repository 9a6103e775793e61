/*
 * Drives MainActivity under Robolectric against a local MockWebServer that plays both the photo
 * list API and the image host. Each test gets a fresh server. Its dispatcher records every request
 * path and answers from the routes map. startServer fills that map with a two-photo list and one
 * solid-colour JPEG per photo. Tests edit routes or stop the server before launch to provoke
 * failures. waitFor lets network threads run in real time while it advances the main looper, so
 * callbacks they post to the UI thread get processed; the pager helpers then read the activity's
 * views.
 */
package garvidex.more.kotleng.wallppr_outdoors

import android.Manifest
import android.app.WallpaperManager
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import com.yandex.metrica.YandexMetrica
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import wallpaper.ShadowWallpaperManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import javax.imageio.ImageIO

/** Moves the main looper's clock in steps until [done], for at most 100 steps. */
internal fun waitFor(done: () -> Boolean): Boolean {
    // Sleeping 10 ms of real time lets OkHttp's background threads progress before idleFor runs
    // what they posted to the main thread; the 100 rounds bound a wait near 1 s of wall time and 5
    // s of looper time.
    for (i in 0 until 100) {
        if (done()) return true
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    // One last check after the final step, so a condition met during the last round still counts;
    // false means it timed out.
    return done()
}

internal fun MainActivity.pager() = findViewById<ViewPager>(R.id.vwpgr)

/**
 * getChildAt gives null while the pager has not yet added that many pages, which lets tests wait
 * for a page to exist.
 */
internal fun MainActivity.page(i: Int) = pager().getChildAt(i)

/**
 * False once waitFor runs out, rather than throwing, so callers decide whether that is a failure.
 */
internal fun MainActivity.pageLoaded() = waitFor { page(0)?.findViewById<View>(R.id.img)?.visibility == View.VISIBLE }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * The second colour, 0x33CC33, has green 0xCC above 0xAA and red 0x33 below 0x55, the bounds
     * the wallpaper test checks.
     */
    private val colors = intArrayOf(0xCC3333, 0x33CC33)
    /**
     * Full paths with their query, in arrival order, so tests can assert exact URLs and count
     * calls.
     */
    private val requests = ArrayList<String>()
    /**
     * Keyed by path without query; tests change entries before launch to alter what the server
     * answers.
     */
    private val routes = HashMap<String, MockResponse>()
    private val server = MockWebServer()

    companion object {
        // ImgsApi reads its base URL once, so every test serves on one port.
        val port = ServerSocket(0).use { it.localPort }.also {
            System.setProperty("unsplash.url", "http://127.0.0.1:$it/collections/289662/")
        }
    }

    @Before
    fun startServer() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request.path)
                // The query is stripped only for lookup, so /p0.jpg?q=85&fit=crop&w=320&h=470
                // finds /p0.jpg but is recorded whole; unknown paths get 404.
                return routes[request.path.substringBefore('?')] ?: MockResponse().setResponseCode(404)
            }
        })
        // Same address and port as the unsplash.url property, so the app's requests reach this
        // server.
        server.start(InetAddress.getByName("127.0.0.1"), port)
        val list = colors.indices.joinToString(",", "[", "]") {
            "{\"id\":\"p$it\",\"urls\":{\"full\":\"${server.url("/p$it.jpg")}?q=85\"}}"
        }
        routes["/collections/289662/photos"] = MockResponse().setBody(list)
        // A solid 320x470 fill keeps every pixel near its colour despite JPEG compression.
        colors.forEachIndexed { i, color ->
            val img = BufferedImage(320, 470, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { this.color = java.awt.Color(color); fillRect(0, 0, 320, 470) } }
            routes["/p$i.jpg"] = MockResponse().setBody(Buffer().write(ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()))
        }
    }

    @After
    fun stopServer() = server.shutdown()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun appStartsWithStartScreenAndPager() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // The stub records the application only after activate has run, so this also proves the
        // two calls came in that order.
        assertTrue(YandexMetrica.tracking is App)
        val activity = launch()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_c) is StartFragment)
        assertTrue(activity.pager().adapter is MainActivity.SimpleAdapter)
    }

    @Test
    fun listGivesOnePagePerPhotoInOrder() {
        val activity = launch()
        // requests[0] must be the list call, since no image URL is known before the list arrives.
        assertTrue(waitFor { activity.pager().adapter!!.count == 2 })
        assertEquals("/collections/289662/photos?client_id=YOUR_UNSPLASH_ACCESS_KEY&per_page=100", requests[0])
        assertEquals(listOf(server.url("/p0.jpg?q=85").toString(), server.url("/p1.jpg?q=85").toString()), activity.imgs)
    }

    @Test
    fun failedListLeavesPagerEmpty() {
        // With the server stopped before launch, the list call cannot connect, and the app logs
        // under the tag fail.
        server.shutdown()
        val activity = launch()
        assertTrue(waitFor { ShadowLog.getLogsForTag("fail").isNotEmpty() })
        assertEquals(0, activity.pager().adapter!!.count)
    }

    @Test
    fun errorStatusLeavesPagerEmptyAndButtonsIdle() {
        routes["/collections/289662/photos"] = MockResponse().setResponseCode(401)
        val activity = launch()
        waitFor { false } // gives the 401 time to arrive
        assertEquals(0, activity.pager().adapter!!.count)
        activity.findViewById<View>(R.id.btn_wllppr).performClick()
        activity.findViewById<View>(R.id.btn_dwnld).performClick()
        // Only the list call reached the server: with no photos, neither button fetches anything.
        assertEquals(1, requests.size)
    }

    @Test
    fun pageShowsSpinnerUntilPhotoArrives() {
        val activity = launch()
        assertTrue(waitFor { activity.page(0) != null })
        // Read right after the page appears, before its image response is handled.
        assertEquals(View.VISIBLE, activity.page(0).findViewById<ProgressBar>(R.id.pb).visibility)
        assertEquals(View.GONE, activity.page(0).findViewById<ImageView>(R.id.img).visibility)
        assertTrue(activity.pageLoaded())
        assertEquals(View.GONE, activity.page(0).findViewById<ProgressBar>(R.id.pb).visibility)
        // The image request keeps the list's q=85 and appends fit=crop with a 320x470 size.
        assertTrue(requests.contains("/p0.jpg?q=85&fit=crop&w=320&h=470"))
    }

    @Test
    fun failedPhotoKeepsSpinner() {
        // Without this route the dispatcher answers the photo with 404.
        routes.remove("/p0.jpg")
        val activity = launch()
        assertTrue(waitFor { requests.any { it.startsWith("/p0.jpg") } })
        waitFor { false } // gives the 404 time to reach the page
        assertEquals(View.VISIBLE, activity.page(0).findViewById<ProgressBar>(R.id.pb).visibility)
        assertEquals(View.GONE, activity.page(0).findViewById<ImageView>(R.id.img).visibility)
    }

    @Test
    fun wallpaperIsCurrentPhotoAtScreenSize() {
        val activity = launch()
        assertTrue(activity.pageLoaded())
        // Page 1 holds the 0x33CC33 photo, so the green check below shows the current page was
        // used, not page 0.
        activity.pager().currentItem = 1
        activity.findViewById<View>(R.id.btn_wllppr).performClick()
        val wallpaper = Shadow.extract<ShadowWallpaperManager>(WallpaperManager.getInstance(activity))
        assertTrue(waitFor { System.gc(); wallpaper.bitmap != null })
        assertEquals(320 to 470, wallpaper.bitmap!!.width to wallpaper.bitmap!!.height)
        // Centre pixel: 320/2 and 470/2.
        val pixel = wallpaper.bitmap!!.getPixel(160, 235)
        assertTrue(Color.green(pixel) > 0xAA && Color.red(pixel) < 0x55)
    }

    @Test
    fun downloadWritesCurrentPhotoAsJpeg() {
        val activity = launch()
        assertTrue(activity.pageLoaded())
        val dir = File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name))
        activity.findViewById<View>(R.id.btn_dwnld).performClick()
        // The first click comes before the storage permission is granted, so the app requests it
        // with code 50 and also shows a toast.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(50, request.requestCode)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        assertTrue(waitFor { System.gc(); ShadowToast.shownToastCount() == 1 })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.pager().currentItem = 1
        activity.findViewById<View>(R.id.btn_dwnld).performClick()
        assertTrue(waitFor { ShadowToast.shownToastCount() == 2 })
        // After the grant, the second click must not ask again, so the last request is still the
        // same object.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        assertEquals("Файл загружен", ShadowToast.getTextOfLatestToast())
        // File names follow the page index: the clicks on pages 0 and 1 must leave image0.jpg and
        // image1.jpg, each decodable at 320x470.
        for (name in listOf("image0.jpg", "image1.jpg")) {
            val img = ImageIO.read(File(dir, name))
            assertEquals(320 to 470, img.width to img.height)
        }
    }

    @Test
    fun tapOnPageTogglesBarAndFullScreen() {
        val activity = launch()
        assertTrue(activity.pageLoaded())
        val bar = activity.findViewById<View>(R.id.btmbr)
        activity.page(0).performClick()
        // 600 ms of looper time lets the delayed bar change complete before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.GONE, bar.visibility)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        activity.page(0).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.VISIBLE, bar.visibility)
        // Alpha must be back at 1, not only visibility restored.
        assertEquals(1f, bar.alpha)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
    }
}
