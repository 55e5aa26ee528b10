package com.velmebex.express.receiver

import android.content.Intent
import com.velmebex.express.AppTestSupport
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/** Work without a user: the system's language change (LocalLanguageChangeReceiver). */
@RunWith(RobolectricTestRunner::class)
class SystemEventsTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun languageChangeIsFollowed() {
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            LocalLanguageChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent(Intent.ACTION_LOCALE_CHANGED))
            assertEquals("zh_CN", ConfigurationReader.LANGUAGE)
            Locale.setDefault(Locale("th", "TH"))
            // Another action is not a language change.
            LocalLanguageChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent(Intent.ACTION_TIME_CHANGED))
            assertEquals("zh_CN", ConfigurationReader.LANGUAGE)
            LocalLanguageChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent(Intent.ACTION_LOCALE_CHANGED))
            assertEquals("th", ConfigurationReader.LANGUAGE)
        } finally {
            Locale.setDefault(before)
        }
    }
}
