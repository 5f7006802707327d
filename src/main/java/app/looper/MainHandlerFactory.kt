/*
 * Builds Handler objects on a given Looper and, when runAsync is set, prefers asynchronous ones
 * whose messages are not held by synchronization barriers.
 */
package app.looper

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

internal object MainHandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        val mainDispatcher: HandlerDispatcher? = runCatching {
            createMainHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
        }.getOrNull()
    }

    // Uses an asynchronous handler where the platform offers one, found by reflection
    @JvmStatic
    fun createMainHandler(looper: Looper, runAsync: Boolean): Handler {
        return if (runAsync && Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28, the static Handler.createAsync(Looper) is called through
                // reflection.
                val createAsyncMethod = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                createAsyncMethod.invoke(null, looper) as Handler
            } else {
                // Below API 28, the (Looper, Callback, boolean) constructor is looked up; if it is
                // absent, a plain synchronous Handler is returned instead.
                val constructor = try {
                    Handler::class.java.getDeclaredConstructor(
                            Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE)
                } catch (e: NoSuchMethodException) {
                    return Handler(looper)
                }
                constructor.newInstance(looper, null, true)
            }
        } else {
            Handler(looper)
        }
    }
}
