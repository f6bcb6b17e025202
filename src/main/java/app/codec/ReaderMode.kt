package app.codec

/** State of the peripheral side. */
enum class ReaderMode { IDLE, ADVERTISING, SUSPENDED }
