package app.codec

/** The registry's notifications (first reader seen, readers connectable or not, all gone) are scanner lifecycle calls. */
typealias DeviceNotifier = ScanLifecycle

/** ModeController takes the scanner lifecycle calls of the central side. */
typealias ControllerCallbacks = ScanLifecycle

/** What a reader's advertisement resolves to. */
typealias DeviceConfig = ReaderRecord

typealias DeviceDescriptor = ReaderRecord

/** The peripheral side of ModeController. */
typealias BleReaderController = PeripheralController

typealias ConnectionSettings = BleConnectionSettings
