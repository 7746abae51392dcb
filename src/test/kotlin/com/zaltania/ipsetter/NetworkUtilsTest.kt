package com.zaltania.ipsetter

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.IpConfiguration
import android.net.LinkAddress
import android.net.StaticIpConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Null when no alarm is pending, which noSavedIpStopsTheChain relies on.
 */
fun nextAlarm(context: Context) = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()

/**
 * Reads the "STEP" extra of the pending alarm's intent, -1 if absent; throws if no alarm is
 * pending.
 */
fun nextAlarmStep(context: Context) = shadowOf(nextAlarm(context)!!.operation).savedIntent.getIntExtra("STEP", -1)

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private lateinit var app: Application
    private lateinit var ethernet: EthernetServiceStandIn

    /** The IPv4 address of this machine's eth interface, as the box's port would hold it. */
    private val ethIp = NetworkInterface.getNetworkInterfaces().toList().filter { it.name.contains("eth") }
        .flatMap { it.inetAddresses.toList() }.first { it is Inet4Address && !it.isLoopbackAddress }.hostAddress!!

    @Before
    fun setUp() {
        Start.registerEthernet().let { (application, service) -> app = application; ethernet = service }
    }

    // Builds a STATIC configuration with no proxy, holding the given address and prefix, gateway
    // and DNS servers.
    private fun static(ip: String, prefix: Int, gateway: String, vararg dns: String) = IpConfiguration(
        IpConfiguration.IpAssignment.STATIC, IpConfiguration.ProxySettings.NONE,
        StaticIpConfiguration().apply {
            ipAddress = LinkAddress(InetAddress.getByName(ip), prefix)
            this.gateway = InetAddress.getByName(gateway)
            dns.forEach { dnsServers.add(InetAddress.getByName(it)) }
        }, null)

    @Test
    fun isConfigCorrectRules() {
        ethernet.configuration = static(ethIp, 24, "10.9.0.1", "10.9.0.53", "10.9.0.54")
        assertTrue(NetworkUtils.isConfigCorrect(app, ethIp, "10.9.0.1", 24, "10.9.0.53", "10.9.0.54"))
        // Same address and servers, but prefix 16 against the applied 24, so the check fails.
        assertFalse(NetworkUtils.isConfigCorrect(app, ethIp, "10.9.0.1", 16, "10.9.0.53", "10.9.0.54"))
        // DNS2 is only checked when one is expected
        assertTrue(NetworkUtils.isConfigCorrect(app, ethIp, "10.9.0.1", 24, "10.9.0.53", ""))
        assertFalse(NetworkUtils.isConfigCorrect(app, ethIp, "10.9.0.1", 24, "10.9.0.53", "10.9.0.55"))

        // an IP that this machine's eth interface does not hold fails the hardware check
        ethernet.configuration = static("203.0.113.9", 24, "10.9.0.1", "10.9.0.53")
        assertFalse(NetworkUtils.isConfigCorrect(app, "203.0.113.9", "10.9.0.1", 24, "10.9.0.53", ""))

        ethernet.configuration = null
        // With no configuration at all, the check fails.
        assertFalse(NetworkUtils.isConfigCorrect(app, ethIp, "10.9.0.1", 24, "10.9.0.53", ""))
    }

    // DNS2 is left out, so only one DNS server is saved.
    private fun saveEthIp(gateway: String = "10.9.0.1") = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("ip", ethIp).putExtra("gateway", gateway).putExtra("prefix", "24")
            .putExtra("dns1", "10.9.0.53").putExtra("autosave", true)).setup()

    private fun assertNextAlarm(step: Int, delay: Long) {
        val alarm = nextAlarm(app)!!
        assertEquals(step, nextAlarmStep(app))
        // the app arms its alarms on the wall clock, so allow the time the test itself takes
        assertEquals(delay.toDouble(), (alarm.triggerAtMs - System.currentTimeMillis()).toDouble(), 5000.0)
    }

    @Test
    fun passingChecksWalkTheStepsToTheTwelveHourAlarm() {
        saveEthIp()
        for ((step, delay) in listOf(1 to 10_000L, 2 to 60_000L, 3 to 120_000L, 4 to 150_000L)) {
            assertNextAlarm(step, delay)
            Start.fireNextAlarm(app)
        }
        // 12 hours is 43,200,000 ms; a nonzero intervalMs marks the step-5 alarm as repeating.
        val twelveHours = 12 * 60 * 60 * 1000L
        assertNextAlarm(5, twelveHours)
        assertEquals(twelveHours, nextAlarm(app)!!.intervalMs)

        // the 12-hour alarm keeps its step when it passes again
        Start.fireNextAlarm(app)
        assertNextAlarm(5, twelveHours)
        // Firing step 5 again leaves exactly one scheduled alarm, not a second one.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun failingCheckReappliesAndRestartsAtStep1() {
        saveEthIp()
        Start.fireNextAlarm(app)
        assertNextAlarm(2, 60_000L)

        // A fresh IpConfiguration has no static settings, so the step-2 check fails.
        ethernet.configuration = IpConfiguration()
        Start.fireNextAlarm(app)
        assertNextAlarm(1, 10_000L)
        // The saved address has been applied again.
        assertEquals("$ethIp/24", ethernet.configuration!!.staticIpConfiguration!!.ipAddress.toString())
    }

    @Test
    fun emptyGatewayPassesOnceApplied() {
        saveEthIp(gateway = "")
        Start.fireNextAlarm(app)
        assertNextAlarm(2, 60_000L)
        // An empty gateway is applied as no gateway (null), and the check still passes and moves
        // on to step 2.
        assertNull(ethernet.configuration!!.staticIpConfiguration!!.gateway)
    }

    @Test
    fun noSavedIpStopsTheChain() {
        saveEthIp()
        // With "ip" removed, the step-1 check finds nothing to check and arms no further alarm.
        app.getSharedPreferences("EthernetPrefs", Context.MODE_PRIVATE).edit().remove("ip").apply()
        Start.fireNextAlarm(app)
        assertNull(nextAlarm(app))
    }
}
