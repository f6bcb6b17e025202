package app.codec

/** Short ids for objects in logs. */
object ObjectIds {
    @JvmStatic
    fun idOf(hash: Int): String = "@" + Integer.toHexString(hash)
}
