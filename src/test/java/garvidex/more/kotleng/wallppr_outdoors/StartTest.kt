package garvidex.more.kotleng.wallppr_outdoors

import android.support.v4.view.ViewPager
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsWithStartScreenAndPager() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertNotNull(YandexMetrica.tracking)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_c) is StartFragment)
        assertTrue(activity.findViewById<ViewPager>(R.id.vwpgr).adapter is MainActivity.SimpleAdapter)
    }
}
