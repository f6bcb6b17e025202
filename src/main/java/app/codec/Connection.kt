package app.codec

/** The connection that a PeripheralController holds for the opening in progress. */
typealias Connection = DeviceConnection
