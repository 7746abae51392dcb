// The start: runs the app in Robolectric as the box would (see README.md). It registers the
// Ethernet stand-in, launches MainActivity as `am start` would, fires the armed alarms and
// prints the screen. Not part of the test run.
package com.zaltania.ipsetter

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val options = System.getProperty("start.args").split('\n').filter { it.isNotEmpty() }.iterator()
        val app = registerEthernet().first
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        var alarms = 0
        while (options.hasNext()) {
            when (val option = options.next()) {
                "--es" -> intent.putExtra(options.next(), options.next())
                "--ez" -> intent.putExtra(options.next(), options.next().toBoolean())
                "--alarms" -> alarms = options.next().toInt()
                else -> throw IllegalArgumentException("unknown option: $option")
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(alarms) { fireNextAlarm(app) }
        for ((name, id) in listOf("IP" to R.id.editIp, "Gateway" to R.id.editGateway, "Prefixo" to R.id.editPrefix, "DNS1" to R.id.editDns1, "DNS2" to R.id.editDns2)) {
            println("$name: ${activity.findViewById<TextView>(id).text}")
        }
        println("Logs: ${activity.findViewById<CheckBox>(R.id.chkLogs).isChecked}")
        print(activity.findViewById<TextView>(R.id.tvLog).text)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.args", args.joinToString("\n"))
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** Registers the Ethernet stand-in as the box's "ethernet" service. */
        fun registerEthernet(): Pair<Application, EthernetServiceStandIn> {
            val app = RuntimeEnvironment.getApplication()
            val ethernet = EthernetServiceStandIn()
            Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("ethernet", ethernet)
            return app to ethernet
        }

        /** Fires the next alarm that the app armed, as AlarmManager would when its time comes. */
        fun fireNextAlarm(context: Context) {
            val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
            alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm()!!)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
