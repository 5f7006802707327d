// Stand-in for com.github.javiersantos.piracychecker.enums.PiracyCheckerError (the PiracyChecker
// library, which is not served): why a check refused.
package com.github.javiersantos.piracychecker.enums

enum class PiracyCheckerError {
    NOT_LICENSED
}
