// Stand-in for com.github.javiersantos.piracychecker.PiracyChecker (the PiracyChecker library, which
// is not served). It stands in for the Google Play licence server, which can't be reached here, so
// the check always refuses: v() reports "not licensed" through the callback's a(error, null).
package com.github.javiersantos.piracychecker

import android.content.Context
import android.os.Handler
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError

class PiracyChecker(context: Context) {
    private val handler = Handler(context.mainLooper)
    private var callback: PiracyCheckerCallback? = null

    // Like a server's answer, the refusal arrives later on the main thread, never inside v().
    private val refusal = Runnable { callback?.a(PiracyCheckerError.NOT_LICENSED, null) }

    // r, q and s choose what is checked (licence key, installer, signing certificate). The
    // server refuses whatever is chosen, so none of them changes the answer.
    fun r(licenseKey: String): PiracyChecker = this

    fun q(): PiracyChecker = this

    fun s(signature: String): PiracyChecker = this

    fun l(callback: PiracyCheckerCallback): PiracyChecker {
        this.callback = callback
        return this
    }

    /** Starts the check. */
    fun v() {
        handler.post(refusal)
    }

    /** Destroys the checker: a pending answer is dropped and no callback runs afterwards. */
    fun m() {
        handler.removeCallbacks(refusal)
        callback = null
    }
}
