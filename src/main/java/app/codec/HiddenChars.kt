package app.codec

/** Stand-in for the hidden-string helper that the event files call: an opaque token of its arguments (see StringDecoder). */
fun decodeChars(prefix: String, a: Char, b: Char): String = StringDecoder.token(prefix, 'x', a, b)
