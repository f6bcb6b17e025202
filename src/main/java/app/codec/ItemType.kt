package app.codec

/** What a [DownloadEntry] fetches. */
enum class ItemType {
    KEY, CONFIGURATION, FILE
}
