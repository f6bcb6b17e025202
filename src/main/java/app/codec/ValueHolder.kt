package app.codec

class ValueHolder<T>(var value: T?) {

    companion object {
        @JvmStatic
        // A new empty holder each time: a shared one would pass on the value that one caller sets.
        fun <T> create(): ValueHolder<T> {
            return ValueHolder<T>()
        }
    }

    private constructor() : this(null)
}
