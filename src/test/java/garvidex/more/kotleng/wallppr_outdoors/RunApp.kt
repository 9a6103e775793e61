/*
 * Launches MainActivity against whatever server unsplash.url names and only prints what it shows,
 * with no assertions.
 */
package garvidex.more.kotleng.wallppr_outdoors

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app on Robolectric against -Dunsplash.url and prints what the pager shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // false after about a second instead of failing, so the counts still print.
        val shown = activity.pageLoaded()
        println("Pages: ${activity.pager().adapter!!.count}")
        activity.imgs.forEach { println(it) }
        println("First page shows its photo: $shown")
    }
}
