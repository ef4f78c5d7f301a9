/*
 * Builds an entitlement server address by appending the action to the project's base URL with
 * exactly one slash between them: a base ending in api or api/ plus signin gives api/signin. A
 * missing or empty base throws.
 */
package com.allalin.articlelibrary.ui.entitlements

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject

object TWXEntitlementsUtil {
    /** Entitlement server URL for [action] (e.g. "signin"); the project's URL ends in "/". */
    fun urlForAction(project: TWXProject, collection: TWXCollection?, action: String, context: Context): String {
        val base = project.entitlementsUrl
        if (base.isNullOrEmpty()) throw IllegalStateException("The project does not support entitlements")
        return (if (base.endsWith("/")) base else "$base/") + action
    }
}
