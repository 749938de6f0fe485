// Build staging only, not app code: stands for the real BandiApplication (src/main/java) while the
// packages that it builds join the build one by one; deleted when the root package joins.
package com.bravatro.delivery

import android.app.Application
import com.bravatro.delivery.network.InternetConnectionMonitor

class BandiApplication : Application() {
    internal val internetConnection: InternetConnectionMonitor by lazy { InternetConnectionMonitor(this) }
}
