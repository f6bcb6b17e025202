package app.codec

@JvmOverloads
fun <T>joinWith(sequence: CharSequence, iterable: Iterable<T>, function: ((T) -> String)? = null): String =
    iterable.joinToString(separator = sequence, transform = function)
