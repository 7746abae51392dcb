package com.zaltania.ipsetter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Recebe os alarmes de NetworkUtils.scheduleNextValidation e roda a checagem do step
class MonitorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NetworkUtils.validateAndApply(context, intent.getIntExtra("STEP", 0))
    }
}
