/*
 * Builds a Handler on the main looper and wraps it as a coroutine dispatcher that is created once,
 * when the object is first used. Where the platform allows, the Handler is asynchronous, so its
 * messages are not held back by synchronization barriers. On API 28 and up it uses
 * Handler.createAsync. Below that it tries the three-argument constructor through reflection, and
 * it falls back to a plain Handler.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    // Creation failures are swallowed and leave the handler unset
    private val cachedHandler: HandlerDispatcher? =
        try {
            // The Handler is built when the object initializes, and any Throwable from reflection
            // or construction makes cachedHandler null.
            Result.success(createHandler(Looper.getMainLooper()).asCoroutineDispatcher())
        } catch (e: Throwable) {
            Result.failure(e)
        }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper): Handler =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Handler.createAsync is static, so the reflective invoke gets a null receiver.
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(
                null,
                looper
            )
        } else {
            try {
                // The lookup targets the (Looper, Callback, boolean) constructor, and the true
                // passed to newInstance makes the Handler asynchronous.
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                // This `return` leaves createHandler itself with an ordinary synchronous Handler,
                // which skips the newInstance call.
                return Handler(looper)
            }.newInstance(looper, null, true)
        } as Handler
}
