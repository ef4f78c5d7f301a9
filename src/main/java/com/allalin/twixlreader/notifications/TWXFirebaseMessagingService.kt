/*
 * Defines an Android Service that refuses every bind by returning null from onBind and adds no
 * other behaviour.
 */
package com.allalin.twixlreader.notifications

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TWXFirebaseMessagingService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

}
