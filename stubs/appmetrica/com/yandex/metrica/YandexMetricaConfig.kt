// Stand-in for the AppMetrica analytics SDK's config: holds the API key, sends nothing anywhere.
package com.yandex.metrica

class YandexMetricaConfig private constructor(val apiKey: String) {
    /**
     * Only build() exists; the SDK's builder also takes optional settings.
     */
    class Builder(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
