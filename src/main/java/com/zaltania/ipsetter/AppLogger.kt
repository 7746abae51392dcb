/*
 * Appends timestamped lines to a log stored in the EthernetPrefs preferences, and broadcasts each
 * new line so an open screen can show it as it arrives. Nothing is logged when the enable_logs
 * flag is off; the flag defaults to on. clearLog empties the stored text.
 */
package com.zaltania.ipsetter

import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLogger {
    fun log(context: Context, message: String) {
        val prefs = context.getSharedPreferences("EthernetPrefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("enable_logs", true)) return

        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val logMsg = "[$time] $message\n"
        
        // Salva
        var currentLog = prefs.getString("terminal_log", "") ?: ""
        currentLog += logMsg
        // Past 20000 chars, only the last 10000 are kept. For example, a 20050-char log keeps
        // chars 10050 to 20049, so the cut can fall mid-line.
        if (currentLog.length > 20000) currentLog = currentLog.substring(currentLog.length - 10000)
        prefs.edit().putString("terminal_log", currentLog).apply()
        
        // Avisa a tela em tempo real
        val intent = Intent("com.zaltania.ipsetter.UPDATE_LOG")
        intent.putExtra("logLine", logMsg)
        context.sendBroadcast(intent)
    }

    fun clearLog(context: Context) {
        val prefs = context.getSharedPreferences("EthernetPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("terminal_log", "").apply()
    }
}
