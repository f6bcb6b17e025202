/*
 * Small generic helpers for scoping resources, iterating until null, comparing values and
 * validating with a fallback. The fallback lambdas return Nothing, so they must throw or otherwise
 * leave the caller. That lets the validated value come back typed as non-null.
 */
package app.codec

/**
 * Creates a fresh ResourceScope, runs body with it as receiver, and closes the scope through use,
 * even when body throws.
 */
fun <T> use(body: ResourceScope.() -> T): T {
    return ResourceScope().use { it.body() }
}

/**
 * Calls next repeatedly and passes each result to operation. The first null ends the loop, so a
 * next that never returns null never stops.
 */
inline fun <T: Any> forEachUntilNull(crossinline next: () -> T?, operation: (T) -> Unit) {
    for (element in generateSequence { next() }) operation(element)
}

@Suppress("UNCHECKED_CAST")
inline fun <T, U: T> T.ifEqual(value: U, operation: (U) -> Unit) {
    if (this == value) operation(this as U)
}

inline fun <T, U: T> T.ifNotEqual(value: U, operation: T.() -> Unit) {
    if (this != value) operation()
}

fun Any?.isNotNull(): Boolean {
    return this !== null
}

fun Any?.isNull(): Boolean {
    return this === null
}

fun <T> T.isIn(vararg collection: T): Boolean {
    return this in collection
}

inline fun <reified T: Any> reifiedSimpleName(): String {
    val javaClass: Class<*> = T::class.java
    return javaClass.simpleName ?: StringDecoder.decodeChars("", '\u00f7', '\u0005')
}

fun Any.simpleNameOf(): String {
    return javaClass.simpleName ?: StringDecoder.decodeChars("", '\u0014', '\u0005')
}

fun <T> T.asIterable(): Iterable<T> {
    return listOf(this)
}

fun CharSequence?.isNullOrEmpty(): Boolean {
    return this === null || this.isEmpty()
}

/**
 * Returns value when it is non-null and the predicate accepts it; otherwise calls fallback, which
 * cannot return.
 */
inline fun <T> takeIfOrElse(value: T?, predicate: (T) -> Boolean = { true }, fallback: () -> Nothing): T {
    if (value != null && predicate(value)) return value else fallback()
}

/**
 * Both values must be non-null and pass the predicate together before they are paired.
 */
inline fun <T, U> takeIfOrElse(first: T?, second: U?, predicate: (T, U) -> Boolean = { _, _ -> true }, fallback: () -> Nothing): Pair<T, U> {
    if (first !== null && second !== null && predicate(first, second)) return Pair(first, second)
    else fallback()
}

inline fun <T> T?.takeIfValid(predicate: (T) -> Boolean = { true }, fallback: () -> Nothing): T {
    if (this != null && predicate(this)) return this else fallback()
}

inline fun <reified T> T.castOrElse(fallback: () -> Nothing): T {
    // A Boolean receiver is accepted only when true; false goes to fallback before the type check
    // runs.
    if (this is Boolean) if (this) return this as T else fallback()
    return if (this is T) this else fallback()
}

inline fun Boolean.requireTrue(fallback: () -> Nothing): Boolean {
    return if (this) this else fallback()
}

/**
 * Evaluates the lambda once; returns true, or calls fallback when it yields false.
 */
inline fun (() -> Boolean).requireTrueOr(fallback: () -> Nothing): Boolean {
    val boolValue = invoke()
    return if (boolValue) boolValue else fallback()
}
