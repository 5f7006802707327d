package com.welteza.deviceinfo.Adapters

/**
 * Implemented by the activity. SettingsFragment calls it when leaving after the activity was
 * recreated for a theme change, so the activity's kept state starts over.
 */
interface ActivityRecreatedVariablesReset {
    fun resetVariables()
}
