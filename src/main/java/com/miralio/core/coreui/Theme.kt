package com.miralio.core.coreui

import android.graphics.Color

/**
 * Colours shared by the modules. The host may replace them before a module screen is shown.
 */
object Theme {
    /**
     * This is a plain var, so a change reaches only what reads it afterwards.
     */
    var primaryColor: Int = Color.parseColor("#1E3A5F")
}
