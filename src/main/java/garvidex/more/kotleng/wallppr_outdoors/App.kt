/*
 * Activates the YandexMetrica analytics SDK once at process start, using the key given to the
 * config builder, and turns on automatic tracking of activity lifecycles.
 */
package garvidex.more.kotleng.wallppr_outdoors

import android.app.Application
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val config = YandexMetricaConfig
            .newConfigBuilder("YOUR_APPMETRICA_API_KEY")
            .build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }
}
