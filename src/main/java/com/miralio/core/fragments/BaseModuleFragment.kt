package com.miralio.core.fragments

import androidx.fragment.app.Fragment

/**
 * Base of the fragments a module shows inside its host. The host sets the screen settings before
 * the fragment is added.
 */
open class BaseModuleFragment : Fragment() {
    /**
     * This is a plain field, so it is null until set and is not kept when the fragment is
     * recreated.
     */
    var screenModel: ScreenModel? = null
}
