package garvidex.more.kotleng.wallppr_outdoors

import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app on Robolectric against -Dunsplash.url and prints what the pager shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.vwpgr)
        for (i in 0 until 100) {
            if (pager.getChildAt(0)?.findViewById<ImageView>(R.id.img)?.visibility == View.VISIBLE) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        println("Pages: ${pager.adapter!!.count}")
        activity.imgs.forEach { println(it) }
        val img = pager.getChildAt(0)?.findViewById<ImageView>(R.id.img)
        println("First page shows its photo: ${img?.visibility == View.VISIBLE}")
    }
}
