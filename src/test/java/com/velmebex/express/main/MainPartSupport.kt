package com.velmebex.express.main

import android.content.Intent
import com.velmebex.core.app.ExpressApplication
import com.velmebex.stub.CourierServer
import com.velmebex.stub.MainEndpoints
import org.robolectric.Robolectric

/** The main part's own test helpers (server, login and waiting are in AppTestSupport). */
object MainPartSupport {
    fun endpoints(server: CourierServer): MainEndpoints =
            server.javaClass.getDeclaredField("parts").let { f ->
                f.isAccessible = true
                (f.get(server) as List<*>).filterIsInstance<MainEndpoints>().first()
            }

    /** Opens a screen in CourierShellActivity by class name, as the Me tab does. */
    fun openInShell(fragmentClass: Class<*>): CourierShellActivity {
        val intent = Intent(ExpressApplication.instance(), CourierShellActivity::class.java)
                .putExtra("fragment_class_name", fragmentClass.canonicalName)
        return Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
    }
}
