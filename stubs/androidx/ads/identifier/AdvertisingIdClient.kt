// Stand-in for androidx.ads:ads-identifier (not served by the package registry). Only the member
// TWXDeviceKit calls. No advertising-id provider exists here, so the lookup always fails, like the
// real library on a device without a provider; the failed result's text differs per call (as a
// real future's does), so each install still gets its own UUID.
package androidx.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Any = object : Any() {
        private val tag = UUID.randomUUID()
        override fun toString() = "AdvertisingIdInfo[status=FAILURE, cause=no provider, $tag]"
    }
}
