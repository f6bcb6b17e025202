package app.codec

// Names under which the GATT files use types that they share with others.

/** A GATT server session runs as a task that starts, stops and restarts on its queue. */
typealias SessionBase = ScanTask

/** What a GATT server session reports to and takes its protocol from. */
typealias SessionSettings = ScanConfig

/** The peripheral side advertises while its GATT server session runs: the session is the advertiser. */
typealias Advertiser = ScanTask

/** The server callbacks of a GATT server session. */
typealias ServerCallback = GattCallback
