/*
 * Exposes a PeripheralController's mode as a bound mutable property reference whose get and set
 * read and write the receiver's mode. The name and signature are produced by StringDecoder calls,
 * and the owner is the PeripheralController class.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

// Bound mutable reference to the mode property of a PeripheralController.
class ModePropertyReference(controller: PeripheralController) : MutablePropertyReference0(controller) {
    override val name: String
        get() = StringDecoder.decodeTriple("", '"', '\u00ad', '\u0000')

    override fun getSignature(): String {
        return StringDecoder.decodeChars("", '\u0089', '\u0003')
    }

    override fun getOwner(): KDeclarationContainer {
        return PeripheralController::class
    }

    override fun get(): Any? {
        return (this.receiver as PeripheralController).mode
    }

    override fun set(value: Any?) {
        (this.receiver as PeripheralController).mode = value as ReaderMode
    }
}
