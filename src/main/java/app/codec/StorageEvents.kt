package app.codec

/** Local storage could not encrypt or decrypt its data. */
class StorageEvent(kind: Kind) : BaseEvent(Event.Type.STORAGE, "operation" to kind.name) {
    enum class Kind { ENCRYPT, DECRYPT }
}

/** The key that protected local data is gone or no longer valid. */
class KeyInvalidEvent : BaseEvent(Event.Type.KEY_INVALID)
