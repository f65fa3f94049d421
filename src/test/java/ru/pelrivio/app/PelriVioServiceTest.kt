/*
 * Drives PelriVioService through a Robolectric ServiceController. Tests send START, STOP and
 * status-query intents and observe the core and trace log files, the shadow ConnectivityManager's
 * callbacks, the tun recorded by ShadowVpnBuilder and the status broadcasts. The command helper
 * creates one controller per test and reuses it, so later intents reach the running service as a
 * second start would; after the test, the controller is destroyed if it was created. Starting is
 * asynchronous: startRunning waits until the running flag is set and two network callbacks exist.
 * Other tests call the service's platform methods directly on a bare service, against the single
 * loopback network that onlyNetwork sets up.
 */
package ru.pelrivio.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import com.aldefen.libbox.ExchangeContext
import com.aldefen.libbox.InterfaceUpdateListener
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.tun.ShadowVpnBuilder

/** Waits for a background thread of the app, then runs what it posted to the main thread. */
fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling runs everything the background thread has posted so far, so the condition sees
        // the resulting state.
        shadowOf(Looper.getMainLooper()).idle()
        // Checked before the deadline, so a condition that turns true on the last poll still
        // passes.
        if (condition()) return
        // check throws IllegalStateException naming what was awaited, which fails the test.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class PelriVioServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * An absent file reads as empty, so contains checks fail instead of throwing.
     */
    private val coreLog get() = File(app.filesDir, "pelrivio-core.log").let { if (it.exists()) it.readText() else "" }
    private val traceLog get() = File(app.filesDir, "pelrivio-android.log").let { if (it.exists()) it.readText() else "" }
    private lateinit var controller: ServiceController<PelriVioService>

    @Before fun fresh() {
        // Both are class-level state on PelriVioService and would otherwise carry over from one
        // test to the next.
        PelriVioService.running.set(false); PelriVioService.lastPayloadJson = ""
    }

    @After fun stop() { if (::controller.isInitialized) controller.destroy() }

    private fun startIntent(vpnOn: Boolean, aiOn: Boolean, abOn: Boolean, payload: String?) =
        Intent(app, PelriVioService::class.java).setAction(PelriVioService.ACTION_START)
            .putExtra(PelriVioService.EXTRA_VPN_ON, vpnOn).putExtra(PelriVioService.EXTRA_AI_ON, aiOn)
            .putExtra(PelriVioService.EXTRA_AB_ON, abOn).putExtra(PelriVioService.EXTRA_CONFIG_JSON, payload)

    private fun command(intent: Intent): PelriVioService {
        // Created once per test; later commands reuse this instance, like repeated startService
        // calls to one running service.
        if (!::controller.isInitialized) controller = Robolectric.buildService(PelriVioService::class.java).create()
        // Every command uses startId 1, and get returns the same service object each time.
        return controller.withIntent(intent).startCommand(0, 1).get()
    }

    private fun startRunning(vpnOn: Boolean = true, aiOn: Boolean = false, abOn: Boolean = true): PelriVioService {
        // By default, VPN and anti-block are on and AI is off.
        val service = command(startIntent(vpnOn, aiOn, abOn, payload()))
        // the start thread registers the watchdog, next to the core's monitor, as its last step
        waitFor("the whole start") { PelriVioService.running.get() && shadowOf(cm).networkCallbacks.size == 2 }
        return service
    }

    /** A created service that no intent has started, called as the core calls it. */
    private fun bareService() = Robolectric.buildService(PelriVioService::class.java).create().get()

    /**
     * Uses the most recent status broadcast; last throws if the service never sent one.
     */
    private fun lastStatus() = shadowOf(app).broadcastIntents.last { it.action == PelriVioService.BROADCAST_STATUS }
        .getBooleanExtra(PelriVioService.EXTRA_RUNNING, false)

    /**
     * Each core start, the first one or one after a reload, writes one such line, so this counts
     * starts.
     */
    private fun starts() = Regex("service started").findAll(coreLog).count()

    @Test fun startBuildsTheConfigOpensTheTunAndRuns() {
        command(startIntent(true, false, true, payload())) // a START right behind it reloads this core
        val service = startRunning()
        // The START sent before startRunning's makes this run reload once, and the reload is
        // logged in the trace.
        waitFor("the reload") { traceLog.contains("reloaded") }
        // RU3 comes before RU1 although the payload names ru1 first; the finals are Proxy and
        // remote because vpnOn is true.
        assertTrue(coreLog.contains("service started: outbounds=[Proxy, AI-Out, RU3-VLESS, RU3-AI, RU3-HY2, " +
            "RU1-VLESS, RU1-AI, RU1-HY2, direct] route.final=Proxy dns.final=remote"))
        val tun = ShadowVpnBuilder.established
        assertEquals("PelriVio", tun.session); assertEquals(1420, tun.mtu)
        assertEquals(listOf("172.19.2.1/30"), tun.addresses); assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("172.19.2.2"), tun.dnsServers)
        assertTrue(lastStatus())
        // Id 101 is both the posted notification and the foreground one.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101)
        assertEquals("PelriVio подключён", shadowOf(note).contentText)
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        // the core's default-interface monitor and the service's watchdog
        assertEquals(2, shadowOf(cm).networkCallbacks.size)
    }

    @Test fun startWithoutPayloadStopsCleanlyAndTracesTheFailure() {
        val service = command(startIntent(true, true, false, null))
        // After the failure the service stops itself, leaves the foreground, clears running and
        // unregisters every network callback.
        waitFor("the stop after the failure") { shadowOf(service).isStoppedBySelf }
        assertTrue(traceLog.contains("start failed"))
        assertFalse(PelriVioService.running.get())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        startRunning() // the failed start closed its server
    }

    @Test fun secondStartWhileRunningReloadsTheCoreWithTheNewSwitches() {
        // With vpnOn false, unmatched traffic goes direct and DNS ends at the yandex server.
        startRunning(vpnOn = false)
        assertTrue(coreLog.contains("route.final=direct dns.final=yandex"))
        // A START while running reloads the core instead of starting another; the switches now
        // turn VPN and AI on and anti-block off.
        command(startIntent(true, true, false, ""))
        waitFor("the reload") { traceLog.contains("reloaded vpnOn=true aiOn=true abOn=false") }
        // Only the log after the first close is searched, so the match comes from the reloaded
        // core.
        assertTrue(coreLog.substringAfter("service closed").contains("route.final=Proxy dns.final=remote"))
        assertTrue(coreLog.contains("RU3-VLESS, RU3-AI, RU3-HY2")) // anti-block off
    }

    @Test fun handoverBurstGivesOneReloadAndVpnNetworksNone() {
        startRunning()
        val carrier = ShadowNetwork.newInstance(42)
        // Both callbacks, the core's monitor and the watchdog, see the carrier drop and return at
        // once; toList copies the list before delivery.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(carrier); it.onAvailable(carrier) }
        Thread.sleep(3500)
        // The burst must coalesce: after 3.5 seconds exactly one reload has happened, two starts
        // in all.
        waitFor("one reload") { starts() == 2 }
        val vpn = ShadowNetwork.newInstance(43)
        // A network with VPN transport must not count as a handover; three seconds later there is
        // still only the one reload.
        shadowOf(cm).setNetworkCapabilities(vpn,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(vpn) }
        Thread.sleep(3000)
        assertEquals(2, starts())
    }

    @Test fun stopClosesWatchdogServerAndTun() {
        val service = startRunning()
        // Checked without waiting, so STOP takes effect within the command call itself.
        command(Intent(app, PelriVioService::class.java).setAction(PelriVioService.ACTION_STOP))
        assertFalse(PelriVioService.running.get()); assertFalse(lastStatus())
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertTrue(coreLog.endsWith("service closed\n"))
        // Reading the tun's descriptor throws IllegalStateException, which shows the tun was
        // closed.
        assertThrows(IllegalStateException::class.java) { ShadowVpnBuilder.established.tun.fd }
        assertTrue(shadowOf(service).isForegroundStopped); assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun statusQueryBroadcastsTheStatus() {
        // A service that never started still answers the query, reporting not running.
        command(Intent(app, PelriVioService::class.java).setAction(PelriVioService.ACTION_STATUS_QUERY))
        assertFalse(lastStatus())
    }

    @Test fun defaultInterfaceIsPushedAndItsLossReported() {
        val net = onlyNetwork(dns = emptyList())
        val seen = mutableListOf<String>()
        val listener = InterfaceUpdateListener { name, index, expensive, _ -> seen.add("$name/$index/$expensive") }
        val service = bareService()
        // Registering pushes the current default at once: interface lo, its real system index, and
        // not expensive, since the network is unmetered.
        service.startDefaultInterfaceMonitor(listener)
        // Losing the network pushes an empty name with index -1; closing the monitor then
        // unregisters its only callback.
        shadowOf(cm).networkCallbacks.single().onLost(net)
        assertEquals(listOf("lo/${java.net.NetworkInterface.getByName("lo").index}/false", "/-1/false"), seen)
        service.closeDefaultInterfaceMonitor(listener)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test fun interfaceListCarriesFlagsTypesAndAddresses() {
        // The call goes to a bare service, as the core makes it, and lists the host's real
        // interfaces, so lo must exist.
        val list = bareService().interfaces!!
        var lo: com.aldefen.libbox.NetworkInterface? = null
        while (list.hasNext()) list.next().let { if (it.name == "lo") lo = it }
        assertEquals(9, lo!!.flags and 9) // up, loopback
        assertEquals(3, lo!!.type)
        val addresses = generateSequence { if (lo!!.addresses.hasNext()) lo!!.addresses.next() else null }.toList()
        assertTrue(addresses.toString(), "127.0.0.1/8" in addresses)
    }

    @Test fun dnsExchangeUsesThePlatformResolversAndFirstAnswerWins() {
        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0)
        DatagramSocket(53, InetAddress.getByName("127.0.0.1")).use { responder ->
            Thread {
                val buf = ByteArray(512); val p = DatagramPacket(buf, buf.size)
                responder.receive(p)
                // Answers one packet only, echoing the query with its third byte replaced, so the
                // test rebuilds the expected answer the same way.
                responder.send(DatagramPacket(buf.copyOf(p.length).also { it[2] = 0x81.toByte() }, p.length, p.socketAddress))
            }.start()
            // nothing listens on 127.0.0.2, so the first resolver gives no answer
            onlyNetwork(dns = listOf("127.0.0.2", "127.0.0.1"))
            val dns = bareService().localDNSTransport()
            assertTrue(dns.raw())
            val ctx = ExchangeContext()
            dns.exchange(ctx, query)
            assertEquals(query.copyOf().also { it[2] = 0x81.toByte() }.toList(), ctx.answer.toList())
            assertEquals(0, ctx.error)
        }
        // The responder's socket is closed by now, and the only resolver never answers.
        onlyNetwork(dns = listOf("127.0.0.2"))
        val dns = bareService().localDNSTransport()
        val failed = ExchangeContext().also { dns.exchange(it, query) }
        // With no answer, the context keeps a null answer and error 1; a lookup through the same
        // transport fails the same way.
        assertNull(failed.answer); assertEquals(1, failed.error)
        assertEquals(1, ExchangeContext().also { dns.lookup(it, "udp", "example.org") }.error)
    }

    @Test fun coreAskingToStopClosesTheTun() {
        val service = startRunning()
        service.serviceStop()
        assertThrows(IllegalStateException::class.java) { ShadowVpnBuilder.established.tun.fd }
        assertTrue(coreLog.endsWith("service closed\n"))
        assertFalse(lastStatus()); assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test fun traceLogIsCutToItsTailPast128KiB() {
        // 140 KiB of filler is over the 128 KiB limit, so the next trace write must cut it.
        File(app.filesDir, "pelrivio-android.log").writeText("x".repeat(140 * 1024))
        command(startIntent(true, true, false, null))
        waitFor("the start to fail") { traceLog.contains("start failed") }
        assertTrue(traceLog.length < 40 * 1024)
        // The cut keeps a tail: under 40 KiB remain, at least 32 KiB of them the old filler at the
        // front, with the new failure line after it.
        assertTrue(traceLog.startsWith("x".repeat(32 * 1024)))
    }

    /** Leaves one carrier network, on the loopback interface, with the given resolvers. */
    private fun onlyNetwork(dns: List<String>): android.net.Network {
        val net = ShadowNetwork.newInstance(7)
        // Clearing first leaves this as the only network the shadow reports.
        shadowOf(cm).clearAllNetworks()
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Unmetered, which the monitor reports as not expensive.
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        })
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
            // The loopback name ties the network to a real host interface, so looking up its index
            // succeeds.
            interfaceName = "lo"
            dns.forEach { addDnsServer(InetAddress.getByName(it)) }
        })
        return net
    }
}
