/*
 * Mutable box for a possibly null value; create returns one holding null.
 */
package app.codec

class ValueHolder<T>(var value: T?) {

    companion object {
        @JvmStatic
        fun <T> create(): ValueHolder<T> {
            return ValueHolder<T>()
        }
    }

    private constructor() : this(null)
}
