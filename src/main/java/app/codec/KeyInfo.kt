package app.codec

/** The key an opening uses. */
data class KeyInfo(val keyId: String)
