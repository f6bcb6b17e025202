/*
 * Wraps a given Context as an Activity whose application context is that Context, then calls a
 * static method by reflection. The class, method and parameter type names are decoded at run time;
 * the method is looked up by that one parameter type and invoked with the application context.
 */
package app.codec

import android.app.Activity
import android.content.Context
import java.lang.reflect.InvocationTargetException

class ReflectiveCallActivity(private val context: Context) : Activity(), ConnectionGuard {
    override fun getApplicationContext(): Context {
        return context
    }

    override fun runReflectiveCall() {
        // Uses the wrapped context's own application context, not the wrapped context itself.
        val appContext = applicationContext.applicationContext
        val className = TextDecoder.decodeShort("", '{', '\u0004')
        val targetClass = Class.forName(className)
        val methodName = TextDecoder.decode("", '\u00a1', 'o', '\u0000')
        val parameterClass = Class.forName(TextDecoder.decodeShort("", '\u009e', '\u0003'))
        val targetMethod = targetClass.getMethod(methodName, parameterClass)
        try {
            targetMethod.invoke(null, appContext) // Static method
        } catch (e: InvocationTargetException) {
            // Rethrows the invoked method's own exception; lookup failures propagate unchanged.
            throw e.cause!!
        }
    }
}
