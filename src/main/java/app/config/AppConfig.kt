package app.config

object AppConfig {
    /**
     * The channel API's base URL; the system property "api.base.url" sets it.
     */
    val baseUrl: String
        get() = System.getProperty("api.base.url", "http://localhost:8089/")

    /**
     * Read on each call, so a test can set "api.key" beforehand.
     */
    fun getApiKey(): String {
        return System.getProperty("api.key", "")
    }
}
