package app.codec

/** Stand-in for the hidden-string helper that StatusEvent calls: an opaque token of its arguments (see StringDecoder). */
fun decodeTriple(prefix: String, a: Char, b: Char, c: Char): String = StringDecoder.token(prefix, 'y', a, b, c)
