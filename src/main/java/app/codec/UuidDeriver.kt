package app.codec

import java.util.UUID

/** GATT UUIDs of a lock service code, derived from a base UUID. */
object UuidDeriver {
    /** [base] with [index] in the low 16 bits of its first group (as 16-bit Bluetooth UUIDs are). */
    @JvmStatic
    fun deriveUuid(base: String, index: Int): UUID {
        val uuid = UUID.fromString(base)
        val msb = (uuid.mostSignificantBits and (0xffffL shl 32).inv()) or ((index.toLong() and 0xffff) shl 32)
        return UUID(msb, uuid.leastSignificantBits)
    }

    /** [base] with [index] as its last 32 bits. */
    @JvmStatic
    fun deriveUuidWithSuffix(base: String, index: Int): UUID {
        val uuid = UUID.fromString(base)
        val lsb = (uuid.leastSignificantBits and 0xffffffffL.inv()) or (index.toLong() and 0xffffffffL)
        return UUID(uuid.mostSignificantBits, lsb)
    }
}
