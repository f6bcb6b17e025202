package app.codec

/** Which wait ran out in a session with a reader. */
enum class TimeoutKind {
    /** The reader connected but sent nothing. */
    CONNECTION,

    /** The reader sent no command after a response. */
    APDU,

    /** The reader stopped in the middle of a fragmented command. */
    FRAGMENT
}
