/*
 * Decides whether the running device belongs to a platform group by testing its lowercased
 * manufacturer, model and product against a set of predicates. It returns MATCHED if any predicate
 * accepts them and UNMATCHED otherwise. The device strings are read from Build once, in the
 * companion object, and a null field becomes a fallback name. The default set holds one lambda
 * that compares only manufacturer and product.
 */
package app.codec

import android.os.Build
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Matches the device's manufacturer, model and product against a set of platform predicates.
 */
class PlatformMatcher @JvmOverloads constructor(

    val predicates: Set<(manufacturer: String, model: String, product: String) -> Boolean> =
        setOf(
            { manufacturer: String, _: String, product: String ->
                manufacturer == oooomm.bД0414ДДД04140414("", '\u00b2', '\u00e5', '\u0001') &&
                    product == oooomm.bДД0414ДД04140414("", '\u0088', '\u0002')
            }
        )
) {
    companion object {
        private var fallbackName: String = oooomm.bДД0414ДД04140414("", '\u00f5', '\u0003')

        /**
         * Companion initializers run in source order, so this reassignment happens before the
         * three Build fields below are read, and they get this value rather than the one from the
         * declaration.
         */
        init {
            fallbackName = oooomm.bД0414ДДД04140414("", '9', '@', '\u0002')
        }

        private val manufacturer = Build.MANUFACTURER?.lowercase(Locale.getDefault()) ?: fallbackName
        private val product = Build.PRODUCT?.lowercase(Locale.getDefault()) ?: fallbackName
        private val model = Build.MODEL?.lowercase(Locale.getDefault()) ?: fallbackName
    }

    private val log: Logger = LoggerFactory.getLogger(PlatformMatcher::class.java)

    fun matchPlatform(): BleConnectionSettings.Variant {
        // any returns false for an empty set, so a matcher built with no predicates always yields
        // UNMATCHED.
        return if (predicates.any { it(manufacturer, model, product) }) {
        BleConnectionSettings.Variant.MATCHED
        } else {
        BleConnectionSettings.Variant.UNMATCHED
        }
    }
}
