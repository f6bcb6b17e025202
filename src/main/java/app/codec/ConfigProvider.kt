package app.codec

/** Hands out a fresh card session for each reader connection. */
interface ConfigProvider {
    fun loadConfig(): CardSession
}
