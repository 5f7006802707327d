// Stand-in for com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback (the
// PiracyChecker library, which is not served): the answer of a PiracyChecker check.
package com.github.javiersantos.piracychecker.callbacks

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError
import com.github.javiersantos.piracychecker.enums.PirateApp

abstract class PiracyCheckerCallback {
    /** Not allowed: the check failed with [error]; [app] is a pirate app found, if any. */
    abstract fun a(error: PiracyCheckerError, app: PirateApp?)

    /** Allowed. */
    abstract fun b()

    /** The check itself could not be run. */
    abstract fun c(error: PiracyCheckerError)
}
