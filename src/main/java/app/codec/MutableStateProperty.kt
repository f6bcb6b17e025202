/*
 * A property reference bound to a PeripheralController. Its get and set go through the
 * controller's static getConnection and setConnection accessors.
 */
package app.codec

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class MutableStateProperty(receiver: PeripheralController): MutablePropertyReference0(receiver) {
    /**
     * The name and signature are decoded again on every access.
     */
    override val name: String
        get() { return StringDecoder.decodeShort("", '\u00c5', '\u0005') }

    override fun getSignature(): String {
        return StringDecoder.decodeShort("", '\u0088', '\u0003')
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PeripheralController::class.java)
    }

    override fun get(): Any? {
        // The receiver is cast on each call, so a receiver of any other type throws
        // ClassCastException.
        return PeripheralController.getConnection(receiver as PeripheralController)
    }

    override fun set(value: Any?) {
        // A null value passes through the nullable cast to setConnection.
        PeripheralController.setConnection(receiver as PeripheralController, value as Connection?)
    }
}
