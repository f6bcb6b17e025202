package app.codec

class ValueHolder<T>(var value: T?) {

    companion object {
        private val EMPTY: ValueHolder<Any> = ValueHolder<Any>()

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> create(): ValueHolder<T> {
            return EMPTY as ValueHolder<T>
        }
    }

    private constructor() : this(null)
}
