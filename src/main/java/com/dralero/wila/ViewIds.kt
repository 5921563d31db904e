package com.dralero.wila

/**
 * The view ids of fragment_profile under the names ProfileFragment reads them by.
 */
object ViewIds {
    object Ids {
        val view_pager = R.id.view_pager
        val pager_tab_strip = R.id.pager_tab_strip
        val profile_text = R.id.profile_text
    }
}
