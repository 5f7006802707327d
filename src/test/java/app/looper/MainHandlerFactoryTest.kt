/*
 * Checks, under Robolectric's main looper, that the handler factory marks sent messages
 * asynchronous exactly when asked to. The helper builds a handler for each flag, confirms it is
 * bound to the main looper, and reports the flag carried by a message it sends.
 */
package app.looper

import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainHandlerFactoryTest {
    private fun sentMessageIsAsync(runAsync: Boolean): Boolean {
        val handler = MainHandlerFactory.createMainHandler(Looper.getMainLooper(), runAsync)
        assertSame(Looper.getMainLooper(), handler.looper)
        val message = Message.obtain(handler)
        handler.sendMessage(message)
        return message.isAsynchronous
    }

    @Test
    fun createMainHandler_givesAsyncHandlerOnlyWhenAsked() {
        assertEquals(true, sentMessageIsAsync(true))
        assertEquals(false, sentMessageIsAsync(false))
    }
}
