/*
 * Keeps the Ethernet settings saved in the EthernetPrefs preferences applied to the device. The
 * live interface and the ethernet system service's configuration are read, compared with those
 * settings, and rewritten through reflection on hidden android.net classes when they differ.
 * validateAndApply ties it together: it calls isConfigCorrect, calls applyStaticIp on a mismatch,
 * and then has scheduleNextValidation arm an alarm. That alarm broadcasts the step number to
 * MonitorReceiver. Steps run after 10 s, 60 s, 120 s and 150 s, and after that every 12 h.
 */
package com.zaltania.ipsetter

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object NetworkUtils {

    /**
     * Verifica o estado ATUAL do sistema e do hardware.
     */
    fun isConfigCorrect(context: Context, expectedIp: String, expectedGateway: String, expectedPrefix: Int, expectedDns1: String, expectedDns2: String): Boolean {
        AppLogger.log(context, "> Lendo dados do sistema...")
        // isValid collects every mismatch instead of returning at the first one, so each live and
        // configured value is still logged; only a null configuration object returns early.
        var isValid = true

        try {
            // 1. Hardware Check (O IP fixo está mesmo nas entranhas)
            var hasPhysicalIp = false
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                // Any interface whose name contains "eth" counts, such as eth0 or eth1, and the
                // check passes if any non-loopback IPv4 address on them equals expectedIp exactly
                // as text.
                if (iface.name.contains("eth")) {
                    val addresses = iface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val addr = addresses.nextElement()
                        if (!addr.isLoopbackAddress && addr is Inet4Address && addr.hostAddress == expectedIp) {
                            hasPhysicalIp = true
                        }
                    }
                }
            }
            AppLogger.log(context, "[Hardware] Placa possui o IP? $hasPhysicalIp")
            if (!hasPhysicalIp) isValid = false

            // 2. Software Check (Configuração do Gerenciador Android)
            val service = context.applicationContext.getSystemService("ethernet")
            // getConfiguration is found by reflection on whatever the "ethernet" service name
            // returns; if the service or method is absent, the exception lands in the catch and
            // the check reports false.
            val getConfig = service.javaClass.getMethod("getConfiguration")
            val ipConfig = getConfig.invoke(service)

            if (ipConfig == null) {
                AppLogger.log(context, "[Erro] EthernetManager retornou Null!")
                return false
            }

            // Modo
            val ipAssignmentField = ipConfig.javaClass.getField("ipAssignment")
            // The enum value is compared by its text name, so only the constant STATIC passes and
            // any other assignment fails.
            val currentAssignment = ipAssignmentField.get(ipConfig).toString()
            AppLogger.log(context, "[Config] Modo de IP: $currentAssignment (Exp: STATIC)")
            if (currentAssignment != "STATIC") isValid = false

            // Dados Estáticos
            val staticIpConfigField = ipConfig.javaClass.getField("staticIpConfiguration")
            val staticIpConfig = staticIpConfigField.get(ipConfig)

            if (staticIpConfig == null) {
                AppLogger.log(context, "[Erro] StaticIpConfiguration está Null!")
                return false
            }

            // IP e Prefixo
            val ipAddressField = staticIpConfig.javaClass.getField("ipAddress")
            val linkAddress = ipAddressField.get(staticIpConfig)
            if (linkAddress == null) {
                AppLogger.log(context, "[Erro] LinkAddress está Null!")
                isValid = false
            } else {
                val getAddress = linkAddress.javaClass.getMethod("getAddress")
                val currentIp = (getAddress.invoke(linkAddress) as InetAddress).hostAddress
                val getPrefix = linkAddress.javaClass.getMethod("getPrefixLength")
                val currentPrefix = getPrefix.invoke(linkAddress) as Int
                AppLogger.log(context, "[Config] IP: $currentIp/$currentPrefix (Exp: $expectedIp/$expectedPrefix)")
                if (currentIp != expectedIp || currentPrefix != expectedPrefix) isValid = false
            }

            // Gateway
            val gatewayField = staticIpConfig.javaClass.getField("gateway")
            // An unset gateway becomes an empty string, so an empty saved gateway matches a
            // configuration without one.
            val currentGateway = (gatewayField.get(staticIpConfig) as? InetAddress)?.hostAddress ?: ""
            AppLogger.log(context, "[Config] Gateway: $currentGateway (Exp: $expectedGateway)")
            if (currentGateway != expectedGateway) isValid = false

            // DNS 1 e DNS 2
            val dnsServersField = staticIpConfig.javaClass.getField("dnsServers")
            val dnsServers = dnsServersField.get(staticIpConfig) as? ArrayList<InetAddress>
            // A missing list or too few entries give empty strings, so with one configured server
            // currentDns2 is "" and an empty saved DNS1 matches an empty list.
            val currentDns1 = if (dnsServers != null && dnsServers.size > 0) dnsServers[0].hostAddress else ""
            val currentDns2 = if (dnsServers != null && dnsServers.size > 1) dnsServers[1].hostAddress else ""

            AppLogger.log(context, "[Config] DNS1: $currentDns1 (Exp: $expectedDns1)")
            if (currentDns1 != expectedDns1) isValid = false

            AppLogger.log(context, "[Config] DNS2: $currentDns2 (Exp: $expectedDns2)")
            // Só valida o DNS 2 se você tiver colocado um, evitando o erro de se estiver vazio lá e vazio aqui
            if (expectedDns2.isNotEmpty() && currentDns2 != expectedDns2) isValid = false

            AppLogger.log(context, "> Resultado da checagem: " + if (isValid) "PERFEITO" else "INCORRETO")
            return isValid

        } catch (e: Exception) {
            // Any reflection, cast or service failure ends here with false, which validateAndApply
            // treats as a wrong configuration and so reapplies the settings.
            AppLogger.log(context, "[FALHA CRÍTICA] $e")
            e.printStackTrace()
            return false
        }
    }

    /**
     * Builds an IpConfiguration with STATIC assignment, no proxy and a new StaticIpConfiguration,
     * then hands it to the ethernet service's setConfiguration. Failures are only logged and not
     * rethrown, so the caller cannot tell whether the write happened and relies on the next
     * scheduled check.
     */
    private fun applyStaticIp(context: Context, ip: String, gateway: String, prefix: Int, dns1: String, dns2: String) {
        AppLogger.log(context, ">> APLICANDO IP NA PLACA AGORA <<")
        try {
            val ipAssignmentClass = Class.forName("android.net.IpConfiguration\$IpAssignment")
            val proxySettingsClass = Class.forName("android.net.IpConfiguration\$ProxySettings")
            val staticIpConfigClass = Class.forName("android.net.StaticIpConfiguration")
            val ipConfigClass = Class.forName("android.net.IpConfiguration")
            val proxyInfoClass = Class.forName("android.net.ProxyInfo")

            // The constructor takes assignment, proxy settings, static data and proxy info in that
            // order, and the proxy info is passed as null below.
            val ipConfigConstructor = ipConfigClass.getConstructor(
                ipAssignmentClass, proxySettingsClass, staticIpConfigClass, proxyInfoClass
            )

            // The enum constants are static, so get(null) reads them without an instance.
            val proxySettingsNone = proxySettingsClass.getField("NONE").get(null)
            val ipAssignmentStatic = ipAssignmentClass.getField("STATIC").get(null)

            val linkAddressClass = Class.forName("android.net.LinkAddress")
            val linkAddrConstructor = linkAddressClass.getConstructor(InetAddress::class.java, Int::class.javaPrimitiveType)
            val linkAddress = linkAddrConstructor.newInstance(InetAddress.getByName(ip), prefix)

            val staticIpConfig = staticIpConfigClass.newInstance()
            staticIpConfigClass.getField("ipAddress").set(staticIpConfig, linkAddress)
            // An empty gateway stays unset, as getByName("") would give the loopback address
            if (gateway.isNotEmpty()) staticIpConfigClass.getField("gateway").set(staticIpConfig, InetAddress.getByName(gateway))

            // INJEÇÃO DE DOIS DNS
            val dnsServersField = staticIpConfigClass.getField("dnsServers")
            // The list already in the new instance is reused, or a new one is created and stored
            // in the field, so the adds below land in the object given to IpConfiguration.
            var dnsServers = dnsServersField.get(staticIpConfig) as? ArrayList<InetAddress>
            if (dnsServers == null) {
                dnsServers = ArrayList()
                dnsServersField.set(staticIpConfig, dnsServers)
            }
            // Adiciona o DNS1 se estiver preenchido
            if (dns1.isNotEmpty()) dnsServers.add(InetAddress.getByName(dns1))
            // Adiciona o DNS2 se estiver preenchido
            if (dns2.isNotEmpty()) dnsServers.add(InetAddress.getByName(dns2))

            val ipConfig = ipConfigConstructor.newInstance(ipAssignmentStatic, proxySettingsNone, staticIpConfig, null)

            val service = context.applicationContext.getSystemService("ethernet")
            val setConfig = service.javaClass.getMethod("setConfiguration", ipConfigClass)
            setConfig.invoke(service, ipConfig)

            AppLogger.log(context, ">> COMANDO ENVIADO COM SUCESSO <<")

        } catch (e: Exception) {
            AppLogger.log(context, "[ERRO NA INJEÇÃO] $e")
            e.printStackTrace()
        }
    }

    /**
     * Arms the alarm for one step. The step doubles as the PendingIntent request code, so each
     * step has its own alarm slot, and FLAG_UPDATE_CURRENT with a new alarm only replaces a
     * pending alarm of the same step.
     */
    fun scheduleNextValidation(context: Context, step: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, MonitorReceiver::class.java).apply {
            action = "com.zaltania.ipsetter.VALIDAR_REDE"
            putExtra("STEP", step)
        }
        val pendingIntent = PendingIntent.getBroadcast(context, step, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Step 5 ends the fast checks. From here the check repeats every 12 h instead of being
        // re-armed one alarm at a time.
        if (step == 5) {
            val triggerAt = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, AlarmManager.INTERVAL_HALF_DAY, pendingIntent)
            AppLogger.log(context, "-> Esteira concluída. Repouso agendado (12 em 12 horas).")
        } else {
            // Step 1 waits 10 s, step 2 waits 60 s, step 3 waits 120 s and step 4 waits 150 s,
            // which is logged below as 150s. Any other value, such as 0, falls back to 10 s.
            val delay = when (step) {
                1 -> 10000L   // 10 segundos
                2 -> 60000L  // 1 minuto
                3 -> 120000L // 2 minutos
                4 -> 150000L // 2 minutos e 30 segundos
                else -> 10000L
            }

            val triggerAt = System.currentTimeMillis() + delay
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            AppLogger.log(context, "-> Próxima checagem (Step $step) agendada para ${delay / 1000}s.")
        }
    }

    /**
     * Runs one check: it reads the saved settings and tests them, then either advances the
     * schedule or rewrites the configuration and restarts at step 1.
     */
    fun validateAndApply(context: Context, step: Int) {
        AppLogger.log(context, "=== EXECUTANDO STEP $step ===")
        val prefs = context.getSharedPreferences("EthernetPrefs", Context.MODE_PRIVATE)
        val expectedIp = prefs.getString("ip", "") ?: ""

        // With no saved IP, nothing is checked or scheduled, so the alarm chain stops here.
        if (expectedIp.isEmpty()) return

        val expectedGateway = prefs.getString("gateway", "") ?: ""
        val expectedPrefix = prefs.getInt("prefix", 24)
        val expectedDns1 = prefs.getString("dns1", "") ?: ""
        val expectedDns2 = prefs.getString("dns2", "") ?: ""

        val isOk = isConfigCorrect(context, expectedIp, expectedGateway, expectedPrefix, expectedDns1, expectedDns2)

        if (isOk) {
            // Step 0 is the entry point. A passing check moves one step forward up to step 5, whose
            // 12 h alarm is re-armed, and a failing one applies the settings and restarts at step 1.
            val nextStep = if (step == 0) 1 else minOf(step + 1, 5)
            scheduleNextValidation(context, nextStep)
        } else {
            applyStaticIp(context, expectedIp, expectedGateway, expectedPrefix, expectedDns1, expectedDns2)
            // Step 1 has the 10 s delay, so the rewritten configuration is checked again soon,
            // whether or not applyStaticIp succeeded.
            scheduleNextValidation(context, 1)
        }
    }
}
