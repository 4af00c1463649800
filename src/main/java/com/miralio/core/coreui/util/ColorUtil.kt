package com.miralio.core.coreui.util

import android.graphics.Color

object ColorUtil {

    /**
     * Mixes the colour with white. A factor of 0 keeps the colour and 1 gives white; alpha is kept.
     */
    fun getLighterColor(color: Int, factor: Float): Int {
        // Each channel moves toward 255 by factor. For example, 100 at 0.5 gives 100 + 155 * 0.5 =
        // 177.5, truncated to 177.
        fun lighter(channel: Int) = (channel + (255 - channel) * factor).toInt()
        return Color.argb(
            Color.alpha(color),
            lighter(Color.red(color)),
            lighter(Color.green(color)),
            lighter(Color.blue(color))
        )
    }
}
