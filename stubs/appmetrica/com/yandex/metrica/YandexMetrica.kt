// Stand-in for the AppMetrica analytics SDK: keeps the activated config, sends nothing anywhere.
package com.yandex.metrica

import android.app.Application
import android.content.Context

object YandexMetrica {
    var config: YandexMetricaConfig? = null
        private set
    var tracking: Application? = null
        private set

    /**
     * Ignores context and only stores config; the real SDK starts reporting here.
     */
    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        this.config = config
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        checkNotNull(config) { "YandexMetrica.activate must run first" }
        tracking = application
    }
}
