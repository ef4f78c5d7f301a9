/*
 * A singleton with a startup hook that takes a Context and does no work.
 */
package com.allalin.twixlreader.shared.kits

import android.content.Context

object TWXFirebaseKit {

    fun performStartupTasks(context: Context) {
    }

}
