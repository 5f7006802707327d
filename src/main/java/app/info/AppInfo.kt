package app.info

import android.net.Uri

/**
 * One app of the app manager list, as ApkInfoExtractor builds it. The fields are read as
 * properties while sorting and deduplicating, and through the same-named calls by AppsAdapter.
 */
class AppInfo(
    val appName: String?,
    val packageName: String?,
    val firstInstalled: String?,
    val lastUpdated: String?,
    private val version: String?,
    private val iconUri: Uri,
    private val installType: String?
) {
    fun appName(): String? = appName

    fun packageName(): String? = packageName

    fun iconUri(): Uri = iconUri

    fun versionName(): String? = version

    /** "Installed dd/MM/yyyy", or "" when the lookup failed. */
    fun installedOn(): String? = firstInstalled

    /** "Updated dd/MM/yyyy", or "" when the lookup failed. */
    fun lastUpdated(): String? = lastUpdated

    /** "USER_APP" or "SYSTEM_APP". */
    fun installType(): String? = installType
}
