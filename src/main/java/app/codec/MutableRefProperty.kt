/*
 * Exposes one PeripheralController's connection as a Kotlin mutable property reference bound to
 * that receiver, so reads and writes go through the controller's static connection accessors.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable property reference to the connection held by a [PeripheralController].
 */
class MutableRefProperty(receiver: PeripheralController) : MutablePropertyReference0(receiver) {

    override val name: String
        get() = StringDecoder.decodeChars("", 'p', '\u0002')

    override fun getSignature(): String {
        return StringDecoder.decodeChars("", 'D', '\u0003')
    }

    /**
     * The owner is PeripheralController's KClass, so reflection reports the property as declared
     * there.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PeripheralController::class.java)
    }

    override fun get(): Any? {
        // The receiver is cast each call; a receiver of another type throws ClassCastException.
        return PeripheralController.getConnection(this.receiver as PeripheralController)
    }

    override fun set(value: Any?) {
        // Null is accepted; a value that is not a Connection throws ClassCastException.
        PeripheralController.setConnection(this.receiver as PeripheralController, value as Connection?)
    }
}
