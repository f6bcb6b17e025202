/*
 * Joins items with a separator using joinToString, optionally transforming each item first.
 */
package app.codec

/**
 * Java callers also get a two-argument overload where transform is null.
 */
@JvmOverloads
fun <T>joinWith(separator: CharSequence, iterable: Iterable<T>, transform: ((T) -> String)? = null): String =
    iterable.joinToString(separator = separator, transform = transform)
