/*
 * Screen with a form for IP, gateway, prefix and two DNS values, saved in the same preferences
 * file the log uses. onCreate fills the fields from preferences. When the intent has an "ip"
 * extra, the fields are overwritten from the extras, and a true "autosave" extra saves at once.
 * Saving writes the fields, logs a marker and calls NetworkUtils.validateAndApply. A receiver
 * registered in onCreate and unregistered in onDestroy appends broadcast log lines to the terminal
 * view.
 */
package com.zaltania.ipsetter

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var editIp: EditText
    private lateinit var editGateway: EditText
    private lateinit var editPrefix: EditText
    private lateinit var editDns1: EditText
    private lateinit var editDns2: EditText
    private lateinit var btnSalvar: Button
    private lateinit var btnLimparLog: Button
    private lateinit var chkLogs: CheckBox
    private lateinit var tvLog: TextView
    private lateinit var scrollLog: ScrollView

    // Recebe os logs do AppLogger e imprime na tela
    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.getStringExtra("logLine")?.let { 
                tvLog.append(it)
                // Posted so the scroll runs after the appended text is laid out and reaches the
                // new last line.
                scrollLog.post { scrollLog.fullScroll(ScrollView.FOCUS_DOWN) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        editIp = findViewById(R.id.editIp)
        editGateway = findViewById(R.id.editGateway)
        editPrefix = findViewById(R.id.editPrefix)
        editDns1 = findViewById(R.id.editDns1)
        editDns2 = findViewById(R.id.editDns2)
        btnSalvar = findViewById(R.id.btnSalvar)
        btnLimparLog = findViewById(R.id.btnLimparLog)
        chkLogs = findViewById(R.id.chkLogs)
        tvLog = findViewById(R.id.tvLog)
        scrollLog = findViewById(R.id.scrollLog)

        val prefs = getSharedPreferences("EthernetPrefs", Context.MODE_PRIVATE)

        editIp.setText(prefs.getString("ip", ""))
        editGateway.setText(prefs.getString("gateway", ""))
        // Prefix is stored as an int with a default of 24, so a first launch shows "24".
        editPrefix.setText(prefs.getInt("prefix", 24).toString())
        editDns1.setText(prefs.getString("dns1", ""))
        editDns2.setText(prefs.getString("dns2", ""))
        
        // Carrega a opção de logs
        chkLogs.isChecked = prefs.getBoolean("enable_logs", true)
        // The placeholder appears only if no log was ever stored; after clearLog the stored empty
        // string shows as blank.
        tvLog.text = prefs.getString("terminal_log", "Aguardando logs...\n")

        // Registered before any autosave below, so log broadcasts from that save can reach tvLog.
        registerReceiver(logReceiver, IntentFilter("com.zaltania.ipsetter.UPDATE_LOG"))

        chkLogs.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("enable_logs", isChecked).apply()
        }

        btnLimparLog.setOnClickListener {
            AppLogger.clearLog(this)
            // The view is cleared here because clearLog sends no broadcast.
            tvLog.text = ""
        }

        if (intent != null && intent.hasExtra("ip")) {
            editIp.setText(intent.getStringExtra("ip"))
            editGateway.setText(intent.getStringExtra("gateway"))
            // A missing prefix extra leaves the field empty, and saving then stores 24.
            editPrefix.setText(intent.getStringExtra("prefix"))
            editDns1.setText(intent.getStringExtra("dns1"))
            editDns2.setText(intent.getStringExtra("dns2") ?: "")

            if (intent.getBooleanExtra("autosave", false)) {
                salvarEIniciar()
            }
        }

        btnSalvar.setOnClickListener { salvarEIniciar() }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(logReceiver)
    }

    private fun salvarEIniciar() {
        val prefs = getSharedPreferences("EthernetPrefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("ip", editIp.text.toString())
            putString("gateway", editGateway.text.toString())
            // Empty or non-numeric text falls back to 24, so "abc" saves 24.
            putInt("prefix", editPrefix.text.toString().toIntOrNull() ?: 24)
            putString("dns1", editDns1.text.toString())
            putString("dns2", editDns2.text.toString())
            apply()
        }
        
        // Logged before validateAndApply runs, so this marker comes first in the log for each
        // save.
        AppLogger.log(this, "--- NOVA CONFIGURAÇÃO SALVA ---")
        NetworkUtils.validateAndApply(this, 0)
    }
}
