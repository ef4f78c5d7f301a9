// Stand-in for androidx.ads:ads-identifier (not served by the package registry). Only the members
// TWXDeviceKit calls. No advertising-id provider exists here, so the lookup's future always fails,
// like the real library's on a device without a provider.
package androidx.ads.identifier

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class AdvertisingIdInfo(val id: String)

object AdvertisingIdClient {
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Future<AdvertisingIdInfo> =
        CompletableFuture<AdvertisingIdInfo>().apply { completeExceptionally(IllegalStateException("No advertising-id provider")) }
}
