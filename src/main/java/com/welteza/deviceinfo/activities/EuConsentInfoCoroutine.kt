/*
 * Fills a TextView with a clickable list of the ad providers known to the consent SDK. Each
 * provider becomes an HTML anchor, which is parsed into a Spanned and appended to the caller's
 * builder in the caller's coroutine context. Only the final view update switches to
 * Dispatchers.Main. Any exception is printed, and the view keeps its old text.
 */
package com.welteza.deviceinfo.activities

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * linkHtml[0] is scratch space that each provider overwrites. The builder is never cleared, so a second
 * call repeats the list.
 */
suspend fun euConsentInfoCoroutine(builder: SpannableStringBuilder, contextReference: WeakReference<Context>, linkHtml: Array<String>, providerList: TextView) {
    try {
        builder.append("Google and its partners:")
        builder.append("\n")
        for (adProvider in ConsentInformation.getInstance(contextReference.get()).adProviders) {
            // For a provider named P with policy location u, this produces <a href=u>P</a>, with
            // the href left unquoted.
            linkHtml[0] = "<a href=" + adProvider.privacyPolicyUrlString + ">" + adProvider.name + "</a>"
            // API 24 and above uses the overload that takes flags; older releases only have the
            // deprecated single-argument form.
            val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(linkHtml[0], Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(linkHtml[0])
            }

            builder.append(spanned)
            builder.append("\n")
        }

        // A TextView must be updated on the main thread, and LinkMovementMethod is what makes the
        // parsed anchors respond to taps.
        withContext(Dispatchers.Main) {
            providerList.movementMethod = LinkMovementMethod.getInstance()
            providerList.text = builder
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
