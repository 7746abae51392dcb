package com.zaltania.ipsetter

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application
    private lateinit var ethernet: EthernetServiceStandIn
    /**
     * A getter, not a stored value, so each access reads the preferences of the application set in
     * setUp.
     */
    private val prefs get() = app.getSharedPreferences("EthernetPrefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Start.registerEthernet().let { (application, service) -> app = application; ethernet = service }
    }

    /**
     * The default intent has no extras, so the form fills from saved preferences or defaults;
     * setup() takes the activity through create, start and resume.
     */
    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Order is IP, gateway, prefix, DNS1, DNS2, matching every expected list below.
     */
    private fun MainActivity.fields() = listOf(R.id.editIp, R.id.editGateway, R.id.editPrefix, R.id.editDns1, R.id.editDns2).map { text(it) }

    /**
     * Runs tasks posted to the main looper; the tests call it after logging or clicking so that
     * posted updates reach the TextView before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun opensWithSavedSettingsOrDefaults() {
        val fresh = open()
        // With empty preferences, only the prefix field has a value, "24", the log checkbox starts
        // checked and the log shows a placeholder line.
        assertEquals(listOf("", "", "24", "", ""), fresh.fields())
        assertTrue(fresh.findViewById<CheckBox>(R.id.chkLogs).isChecked)
        assertEquals("Aguardando logs...\n", fresh.text(R.id.tvLog))

        prefs.edit().putString("ip", "10.1.1.5").putString("gateway", "10.1.1.1").putInt("prefix", 16)
            .putString("dns1", "10.1.1.53").putString("dns2", "10.1.1.54").putBoolean("enable_logs", false)
            .putString("terminal_log", "linha antiga\n").apply()
        val saved = open()
        assertEquals(listOf("10.1.1.5", "10.1.1.1", "16", "10.1.1.53", "10.1.1.54"), saved.fields())
        assertFalse(saved.findViewById<CheckBox>(R.id.chkLogs).isChecked)
        assertEquals("linha antiga\n", saved.text(R.id.tvLog))
    }

    @Test
    fun loggedLineReachesTheOpenScreenAndThePrefsAndALongLogIsTrimmed() {
        val activity = open()
        AppLogger.log(app, "linha nova")
        idle()
        // A logged line is expected as "[hh:mm:ss] message" appended after the placeholder, on
        // screen and in "terminal_log".
        assertTrue(activity.text(R.id.tvLog).matches(Regex("Aguardando logs...\n\\[\\d\\d:\\d\\d:\\d\\d] linha nova\n")))
        assertTrue(prefs.getString("terminal_log", "")!!.endsWith("] linha nova\n"))

        // With 20000 characters already stored, logging "fim" must leave exactly 10000 characters
        // ending in the new line, so the newest tail is kept.
        prefs.edit().putString("terminal_log", "x".repeat(20000)).apply()
        AppLogger.log(app, "fim")
        val log = prefs.getString("terminal_log", "")!!
        assertEquals(10000, log.length)
        assertTrue(log.endsWith("] fim\n"))
    }

    @Test
    fun withTheSwitchOffNothingIsLogged() {
        val activity = open()
        activity.findViewById<CheckBox>(R.id.chkLogs).performClick()
        assertFalse(prefs.getBoolean("enable_logs", true))
        AppLogger.log(app, "silencio")
        idle()
        assertEquals("Aguardando logs...\n", activity.text(R.id.tvLog))
        // The key is never written while logging is off, not merely left empty.
        assertFalse(prefs.contains("terminal_log"))
    }

    @Test
    fun clearLogEmptiesScreenAndPrefs() {
        val activity = open()
        AppLogger.log(app, "algo")
        idle()
        activity.findViewById<TextView>(R.id.btnLimparLog).performClick()
        assertEquals("", activity.text(R.id.tvLog))
        // Clearing stores an empty string rather than removing the key.
        assertEquals("", prefs.getString("terminal_log", null))
    }

    @Test
    fun saveStoresTheFieldsAppliesTheStaticIpAndArmsStep1() {
        val activity = open()
        // Prefix "abc" is not a number and is expected to be saved as 24; an empty DNS2 is
        // expected to give a single DNS server.
        listOf(R.id.editIp to "10.1.1.5", R.id.editGateway to "10.1.1.1", R.id.editPrefix to "abc", R.id.editDns1 to "10.1.1.53", R.id.editDns2 to "")
            .forEach { (id, value) -> activity.findViewById<TextView>(id).text = value }
        activity.findViewById<TextView>(R.id.btnSalvar).performClick()
        idle()

        assertSavedAndApplied("10.1.1.5", "10.1.1.1", 24, "10.1.1.53")
        assertTrue(activity.text(R.id.tvLog).contains("--- NOVA CONFIGURAÇÃO SALVA ---"))
    }

    @Test
    fun launchIntentFillsTheFormAndAutosaveAppliesIt() {
        val extras = Intent(app, MainActivity::class.java).putExtra("ip", "10.1.1.5").putExtra("gateway", "10.1.1.1")
            .putExtra("prefix", "16").putExtra("dns1", "10.1.1.53").putExtra("dns2", "10.1.1.54")
        // Intent(extras) is a copy, so adding "autosave" afterwards does not affect this open;
        // without autosave the form fills but nothing is saved.
        assertEquals(listOf("10.1.1.5", "10.1.1.1", "16", "10.1.1.53", "10.1.1.54"), open(Intent(extras)).fields())
        assertFalse(prefs.contains("ip"))

        // With "autosave" true, the fields are saved and applied on opening, with no click.
        open(extras.putExtra("autosave", true))
        assertSavedAndApplied("10.1.1.5", "10.1.1.1", 16, "10.1.1.53", "10.1.1.54")
    }

    /**
     * dns holds one or two servers; a missing second one is expected as "" in preferences and as
     * no entry in dnsServers.
     */
    private fun assertSavedAndApplied(ip: String, gateway: String, prefix: Int, vararg dns: String) {
        assertEquals(listOf(ip, gateway, prefix, dns[0], dns.getOrElse(1) { "" }),
            listOf(prefs.getString("ip", null), prefs.getString("gateway", null), prefs.getInt("prefix", 0), prefs.getString("dns1", null), prefs.getString("dns2", null)))
        val config = ethernet.configuration!!
        assertEquals("STATIC", config.ipAssignment.toString())
        val static = config.staticIpConfiguration!!
        assertEquals("$ip/$prefix", static.ipAddress.toString())
        assertEquals(gateway, static.gateway.hostAddress)
        assertEquals(dns.toList(), static.dnsServers.map { it.hostAddress })
        assertEquals(1, nextAlarmStep(app))
    }
}
