package app.codec

/** The source that a connection event names: the card-emulation service of this process. */
class ConnectionSource
