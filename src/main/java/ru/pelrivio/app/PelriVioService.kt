/*
 * Runs a VPN whose data plane is a native core reached through libbox. A UI intent stores routing
 * toggles and a server payload in companion fields, then startVpn sets libbox up once, starts a
 * CommandServer and hands it the JSON config built from those fields. The core calls back into
 * this class through PlatformInterface to open the TUN, protect its sockets, watch the underlying
 * network, list interfaces and resolve DNS. A default-network watchdog triggers a debounced reload
 * on handover. stopVpn tears down the watchdog, the server and the TUN in that order before
 * clearing the shared running flag.
 */
package ru.pelrivio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.aldefen.libbox.BridgeOptions
import com.aldefen.libbox.BridgeSession
import com.aldefen.libbox.CommandServer
import com.aldefen.libbox.CommandServerHandler
import com.aldefen.libbox.ConnectionOwner
import com.aldefen.libbox.ExchangeContext
import com.aldefen.libbox.InterfaceUpdateListener
import com.aldefen.libbox.Libbox
import com.aldefen.libbox.LocalDNSTransport
import com.aldefen.libbox.NeighborUpdateListener
import com.aldefen.libbox.NetworkInterfaceIterator
import com.aldefen.libbox.OverrideOptions
import com.aldefen.libbox.PlatformInterface
import com.aldefen.libbox.PlatformUser
import com.aldefen.libbox.SetupOptions
import com.aldefen.libbox.ShellSession
import com.aldefen.libbox.StringIterator
import com.aldefen.libbox.SystemProxyStatus
import com.aldefen.libbox.TunOptions
import com.aldefen.libbox.WIFIState
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The VPN data plane.
 *
 * sing-box (via libbox) opens the TUN through PlatformInterface.openTun: we
 * build the VpnService.Builder and hand it the fd. The config itself is built by SolaConfig.
 *
 * UI control via intent extras:
 *   ACTION_START  (vpn_on, ai_on, ab_on, config_json)
 *   ACTION_STOP
 *   ACTION_STATUS_QUERY  -> broadcast BROADCAST_STATUS {running}
 */
class PelriVioService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Action and extra keys shared with the UI. The toggles and payload below are process-wide
     * statics, so a later service instance in the same process rebuilds its config from what the
     * previous start left behind.
     */
    companion object {
        const val ACTION_START = "ru.pelrivio.app.START"
        const val ACTION_STOP = "ru.pelrivio.app.STOP"
        const val ACTION_STATUS_QUERY = "ru.pelrivio.app.STATUS_QUERY"

        const val EXTRA_VPN_ON = "vpn_on"
        const val EXTRA_AI_ON = "ai_on"
        const val EXTRA_AB_ON = "ab_on"
        const val EXTRA_CONFIG_JSON = "config_json"

        const val BROADCAST_STATUS = "ru.pelrivio.app.BROADCAST_STATUS"
        const val EXTRA_RUNNING = "running"

        /** single source of truth: true only while the core actually runs. */
        val running = AtomicBoolean(false)

        /** routing toggles of the currently running config (used when reloading). */
        @Volatile var vpnOn: Boolean = false
        /**
         * Defaults to true, matching the default read from the start intent.
         */
        @Volatile var aiOn: Boolean = true
        @Volatile var abOn: Boolean = false

        /** last full server payload we started with — used to rebuild config on reload. */
        @Volatile var lastPayloadJson: String = ""

        private const val TAG = "PelriVio"
        private const val CHANNEL_ID = "pelrivio"
        private const val NOTIF_ID = 101

        /**
         * Process-wide, so Libbox.setup runs at most once per process even when the service object
         * is recreated.
         */
        @Volatile private var setupDone = false
    }

    /**
     * Assigned as soon as it is made, so that stopVpn closes it even after a failed start, and
     * cleared by stopVpn; the reload paths read it only while running.
     */
    private var commandServer: CommandServer? = null
    /**
     * Set by openTun and closed by both stopVpn and serviceStop.
     */
    private var tunFd: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                vpnOn = intent.getBooleanExtra(EXTRA_VPN_ON, false)
                aiOn = intent.getBooleanExtra(EXTRA_AI_ON, true)
                abOn = intent.getBooleanExtra(EXTRA_AB_ON, false)
                // An absent or empty config_json keeps the previous payload, so a start that only
                // flips toggles reuses the last server payload.
                intent.getStringExtra(EXTRA_CONFIG_JSON)?.let { if (it.isNotEmpty()) lastPayloadJson = it }
                // The toggles are written before the thread starts, so startVpn sees them.
                // Starting blocks on file IO and the core, which is why it runs off the main
                // thread.
                Thread { startVpn() }.start()
            }
            ACTION_STOP -> stopVpn()
            ACTION_STATUS_QUERY -> broadcastStatus()
        }
        // If the system restarts the service with a null intent, no branch matches and nothing is
        // started.
        return START_STICKY
    }

    /**
     * Both teardown paths funnel into stopVpn, which tolerates being called more than once.
     */
    override fun onDestroy() { stopVpn(); super.onDestroy() }
    override fun onRevoke() { stopVpn(); super.onRevoke() }

    // ---------- libbox bootstrap ----------

    private fun setupLibbox() {
        if (setupDone) return
        val opts = SetupOptions().apply {
            basePath = filesDir.absolutePath
            workingPath = filesDir.absolutePath
            tempPath = cacheDir.absolutePath
            fixAndroidStack = true
            setDebug(false)
        }
        Libbox.setup(opts)
        setupDone = true
    }

    /** SRS rule-sets shipped in assets -> file paths in config. */
    private fun extractRulesets(): File {
        // Each asset is copied only when its file is missing, so it is written once and later
        // starts reuse the copy on disk.
        val dir = File(filesDir, "ruleset").apply { mkdirs() }
        listOf("geosite-category-ru.srs", "geoip-ru.srs",
               "geosite-cn.srs", "geoip-cn.srs").forEach { name ->
            val out = File(dir, name)
            if (!out.exists()) {
                assets.open(name).use { inp -> out.outputStream().use { inp.copyTo(it) } }
            }
        }
        return dir
    }

    // ---------- config build + start/stop ----------

    private fun buildSingboxConfig(): String {
        // Without a held payload it reads config-cache.json; if that file is absent, readText
        // throws and startVpn's catch turns the failure into stopVpn.
        val payload = if (lastPayloadJson.isNotEmpty()) lastPayloadJson
            else File(filesDir, "config-cache.json").readText()
        val rulesets = extractRulesets()
        // core log goes to the app files dir
        val coreLog = coreLogFile().absolutePath
        // The returned string is exactly what the core is started or reloaded with, so every
        // toggle change must go through this method to take effect.
        return SolaConfig.buildJson(payload, rulesets.absolutePath, coreLog,
            vpnOn = vpnOn, aiOn = aiOn, abOn = abOn)
    }

    private fun coreLogFile() = File(filesDir, "pelrivio-core.log")

    /** trace our own events too; the file is trimmed to its tail once it grows past 128 KiB. */
    private fun traceLog(msg: String) {
        try {
            val f = File(filesDir, "pelrivio-android.log")
            // Past 131072 bytes the file is cut to its last 32768 characters before appending. A
            // 140 KiB log therefore shrinks to roughly 32 KiB plus the new line. Logging failures
            // never reach the caller.
            if (f.exists() && f.length() > 128 * 1024) f.writeText(f.readText().takeLast(32 * 1024))
            f.appendText("${Date()} $msg\n")
        } catch (_: Exception) { }
    }

    /** Starts and stops hold the service's lock, so a stop or a second start waits for a start. */
    @Synchronized private fun startVpn() {
        // already running -> rebuild config with the new toggles and hot-reload the core.
        if (running.get()) {
            try {
                commandServer?.startOrReloadService(buildSingboxConfig(), OverrideOptions())
                traceLog("reloaded vpnOn=$vpnOn aiOn=$aiOn abOn=$abOn")
                updateNotification("PelriVio подключён")
                broadcastStatus()
            } catch (e: Exception) {
                Log.e(TAG, "reload failed", e); traceLog("reload failed: ${e.message}")
            }
            return
        }
        // Foreground is entered before the slow start so the service runs as a foreground service
        // while the core comes up.
        startForeground(NOTIF_ID, buildNotification("Подключение…"))
        try {
            traceLog("starting vpnOn=$vpnOn aiOn=$aiOn abOn=$abOn")
            setupLibbox()
            val server = CommandServer(this, this)
            commandServer = server
            server.start()
            server.startOrReloadService(buildSingboxConfig(), OverrideOptions())
            // running flips to true only after the config was accepted, so broadcasts and reload
            // paths never see a half-started core.
            running.set(true)
            traceLog("started successfully")
            updateNotification("PelriVio подключён")
            broadcastStatus()
            // The watchdog is registered last, only after a successful first start.
            startNetWatchdog()
        } catch (e: Exception) {
            Log.e(TAG, "start failed", e)
            // The stack trace is cut to 800 characters to keep the trace log small.
            traceLog("start failed: ${e.stackTraceToString().take(800)}")
            stopVpn()
        }
    }

    /**
     * Network handover: when the default (underlying) network appears or is lost
     * (e.g. Wi-Fi <-> LTE), reload the core so it picks up the new network.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * True while a delayed reload thread is pending; it gates scheduleReload.
     */
    private val reloadScheduled = AtomicBoolean(false)
    private fun startNetWatchdog() {
        // Idempotent: a second call while a callback is registered does nothing.
        if (netCallback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // fire on AVAILABLE (new link up) AND on LOST, ignoring VPN networks.
            override fun onAvailable(network: Network) {
                val caps = connectivityManager.getNetworkCapabilities(network)
                // Networks with VPN transport are skipped so the tunnel's own network does not
                // schedule reloads. Null capabilities still count as a real network.
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
                scheduleReload()
            }
            override fun onLost(network: Network) {
                val caps = connectivityManager.getNetworkCapabilities(network)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
                scheduleReload()
            }
        }
        // If registration throws, netCallback stays null, so a later start can try again.
        try { connectivityManager.registerDefaultNetworkCallback(cb); netCallback = cb } catch (_: Exception) {}
    }

    /** debounced: one reload per handover burst (coalesce the avail+lost storm at a switch). */
    private fun scheduleReload() {
        // No reload is scheduled while the core is not running.
        if (!running.get()) return
        // Only the first event of a burst starts a thread. For example, with onLost at 0 s and
        // onAvailable at 0.8 s, a single reload runs at about 2.5 s.
        if (reloadScheduled.compareAndSet(false, true)) {
            Thread {
                Thread.sleep(2500)                         // let the new link settle
                // The flag is cleared before reloading, so an event that arrives during the reload
                // schedules another one.
                reloadScheduled.set(false)
                // Rechecked after the sleep because stopVpn may have run in the meantime.
                if (!running.get()) return@Thread
                try {
                    commandServer?.startOrReloadService(buildSingboxConfig(), OverrideOptions())
                } catch (e: Exception) { Log.e(TAG, "reload failed", e); traceLog("reload failed: ${e.message}") }
            }.start()
        }
    }
    private fun stopNetWatchdog() {
        netCallback?.let { try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        netCallback = null
    }

    /**
     * The watchdog goes first so no new reload targets a server that is closing. commandServer is
     * nulled before closing so concurrent reload paths see null.
     */
    @Synchronized private fun stopVpn() {
        stopNetWatchdog()
        val server = commandServer; commandServer = null
        if (server != null) {
            try { server.closeService() } catch (_: Exception) {}
            try { server.close() } catch (_: Exception) {}
        }
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
        // getAndSet broadcasts only on a true-to-false transition, so the repeated stop from
        // onDestroy does not send a second status.
        if (running.getAndSet(false)) broadcastStatus()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, which calls stopVpn again; every step above is safe to
        // repeat because it checks for null or swallows errors.
        stopSelf()
    }

    private fun broadcastStatus() {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(
            Intent(BROADCAST_STATUS).setPackage(packageName)
                .putExtra(EXTRA_RUNNING, running.get())
        )
    }

    // ---------- notification ----------

    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Called on every build; creating a channel that already exists with the same id has no
        // effect.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "PelriVio", NotificationManager.IMPORTANCE_LOW)
        )
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("PelriVio").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pi).build()
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    private val connectivityManager: ConnectivityManager
        get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // ================= PlatformInterface =================

    override fun openTun(options: TunOptions): Int {
        // The session name and MTU come first; addresses from both families follow, each with the
        // prefix length libbox reports.
        val b = Builder().setSession("PelriVio").setMtu(options.getMTU())
        val v4 = options.getInet4Address()
        while (v4.hasNext()) { val p = v4.next(); b.addAddress(p.address(), p.prefix()) }
        val v6 = options.getInet6Address()
        while (v6.hasNext()) { val p = v6.next(); b.addAddress(p.address(), p.prefix()) }
        // Default routes cover all IPv4 traffic, and IPv6 only when at least one IPv6 address
        // exists. getInet6Address is called again because the earlier iterator was already
        // drained.
        if (options.getAutoRoute()) {
            b.addRoute("0.0.0.0", 0)
            if (options.getInet6Address().hasNext()) b.addRoute("::", 0)
        }
        // DNS: use the list libbox gives us, else a fixed fallback address.
        var anyDns = false
        // Errors while reading the DNS list are swallowed, leaving anyDns false.
        try {
            val dns = options.getDNSServerAddress()
            while (dns.hasNext()) { b.addDnsServer(dns.next()); anyDns = true }
        } catch (_: Exception) { }
        // The fallback is used both for an empty list and for a list that threw.
        if (!anyDns) b.addDnsServer("172.19.2.2")

        // establish returns null when the app is not prepared as a VPN; throwing makes the core's
        // start fail, which lands in startVpn's catch.
        val fd = b.establish() ?: throw IllegalStateException("establish() returned null")
        // The descriptor object is kept so it can be closed later; only its integer fd is handed
        // to the core.
        tunFd = fd
        return fd.fd
    }

    override fun localDNSTransport(): LocalDNSTransport = PlatformLocalDNS()

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * protect excludes the core's socket from the VPN, so its traffic leaves through the
     * underlying network instead of looping into the TUN.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        protect(fd)
    }

    /**
     * Keyed by listener so closeDefaultInterfaceMonitor unregisters exactly the callback made for
     * it.
     */
    private val monitorCallbacks =
        ConcurrentHashMap<InterfaceUpdateListener, ConnectivityManager.NetworkCallback>()

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = pushDefaultInterface(listener)
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = pushDefaultInterface(listener)
            override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) = pushDefaultInterface(listener)
            override fun onLost(network: Network) {
                // Loss is reported as an empty name with index -1.
                try { listener.updateDefaultInterface("", -1, false, false) } catch (_: Exception) {}
            }
        }
        monitorCallbacks[listener] = cb
        try { connectivityManager.registerDefaultNetworkCallback(cb) } catch (_: Exception) {}
        // An immediate push gives the listener the current state without waiting for the first
        // callback.
        pushDefaultInterface(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        monitorCallbacks.remove(listener)?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
    }

    /**
     * Picks the first network in allNetworks order that has INTERNET and no VPN transport, which
     * need not be the system default. Any missing piece returns without updating the listener.
     */
    private fun pushDefaultInterface(listener: InterfaceUpdateListener) {
        try {
            // pick the non-VPN network that has INTERNET (the real carrier/Wi-Fi)
            val net = connectivityManager.allNetworks.firstOrNull { n ->
                val c = connectivityManager.getNetworkCapabilities(n)
                c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } ?: return
            val props = connectivityManager.getLinkProperties(net) ?: return
            val name = props.interfaceName ?: return
            // Falls back to -1 when the name cannot be resolved to a local interface.
            val index = try { java.net.NetworkInterface.getByName(name)?.index ?: -1 } catch (_: Exception) { -1 }
            val caps = connectivityManager.getNetworkCapabilities(net)
            // Expensive unless NOT_METERED is present, so null capabilities count as metered. The
            // last argument is always false.
            val expensive = !(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?: false)
            listener.updateDefaultInterface(name, index, expensive, false)
        } catch (_: Exception) { /* best-effort */ }
    }

    /**
     * Converts every java.net interface into a libbox entry; any exception makes the whole result
     * null.
     */
    override fun getInterfaces(): NetworkInterfaceIterator? {
        return try {
            val list = mutableListOf<com.aldefen.libbox.NetworkInterface>()
            val ifaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return null
            for (ni in ifaces.toList()) {
                val gi = com.aldefen.libbox.NetworkInterface()
                gi.index = ni.index
                // A failing MTU query falls back to 1500.
                gi.mtu = try { ni.mtu } catch (_: Exception) { 1500 }
                gi.name = ni.name
                val addrs = mutableListOf<String>()
                for (ia in ni.interfaceAddresses) {
                    // The zone suffix is stripped, so fe80::1%wlan0 with prefix 64 becomes
                    // fe80::1/64.
                    val a = ia.address.hostAddress?.substringBefore('%') ?: continue
                    addrs.add("$a/${ia.networkPrefixLength}")
                }
                gi.addresses = StringListIterator(addrs)
                // libbox flag bits: up, loopback, point-to-point, multicast
                var f = 0
                // Bits are ORed together; an interface that is up and loopback ends with flags 9.
                if (ni.isUp) f = f or 1
                if (ni.isLoopback) f = f or 8
                if (ni.isPointToPoint) f = f or 0x10
                if (try { ni.supportsMulticast() } catch (_: Exception) { false }) f = f or 0x20
                gi.flags = f
                // best-effort type from interface name prefix: 0 wifi, 1 cellular, 2 ethernet, 3 other
                val nm = ni.name.lowercase()
                // For example, rmnet_data0 maps to 1 and an unmatched name like tun0 maps to 3.
                gi.type = when {
                    nm.startsWith("wlan") || nm.startsWith("wifi") -> 0
                    nm.startsWith("rmnet") || nm.startsWith("ccmni") || nm.startsWith("pdp") -> 1
                    nm.startsWith("eth") || nm.startsWith("usb") -> 2
                    else -> 3
                }
                // DNS and gateway are always empty and metered is always false for every
                // interface.
                gi.dnsServer = StringListIterator(emptyList())
                gi.gateway = StringListIterator(emptyList())
                gi.setMetered(false)
                list.add(gi)
            }
            IfaceIterator(list)
        } catch (_: Exception) { null }
    }

    /**
     * Always null, so the core gets no owner information for any connection.
     */
    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int,
        destinationAddress: String, destinationPort: Int
    ): ConnectionOwner? = null   // per-process routing not used

    /**
     * The remaining optional platform features below report as unsupported through false, null,
     * empty strings or no-op bodies.
     */
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    override fun sendNotification(notification: com.aldefen.libbox.Notification) {}
    override fun cancelNotification(identifier: String, typeID: Int) {}
    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun registerMyInterface(name: String) {}
    override fun usePlatformShell(): Boolean = false
    override fun checkPlatformShell() {}
    override fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String, rows: Int, cols: Int): ShellSession? = null
    override fun lookupUser(username: String): PlatformUser? = null
    override fun lookupSFTPServer(): String = ""
    override fun readSystemSSHHostKey(): String = ""
    override fun tailscaleHostname(): String = ""
    override fun usePlatformBridge(): Boolean = false
    override fun createBridge(options: BridgeOptions): BridgeSession? = null

    override fun serviceStop() {
        // core asked to stop the service: close our TUN ourselves, shut the command server's
        // service side down, then stop the VPN as a STOP intent does.
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
        commandServer?.closeService()
        stopVpn()
    }
    override fun serviceReload() { /* no-op: reloads go through startOrReloadService */ }
    override fun writeDebugMessage(message: String) { Log.d("sing-box", message) }
    override fun getSystemProxyStatus(): SystemProxyStatus? = null
    override fun setSystemProxyEnabled(enabled: Boolean) {}
    /**
     * -1 means no agent descriptor is available.
     */
    override fun connectSSHAgent(): Int = -1
    override fun triggerNativeCrash() {}

    // ---------- helpers ----------

    private class StringListIterator(private val items: List<String>) : StringIterator {
        private var i = 0
        override fun hasNext(): Boolean = i < items.size
        override fun len(): Int = items.size
        override fun next(): String = items[i++]
    }

    /**
     * Same single-pass cursor over the interface list.
     */
    private class IfaceIterator(private val items: List<com.aldefen.libbox.NetworkInterface>) : NetworkInterfaceIterator {
        private var i = 0
        override fun hasNext(): Boolean = i < items.size
        override fun next(): com.aldefen.libbox.NetworkInterface = items[i++]
    }

    /**
     * Local DNS transport for sing-box, working on raw DNS messages:
     * the raw query bytes are sent over plain UDP/53 and the answer is returned raw.
     *
     * The socket is protect()-ed so it exits via the underlying network, not via our
     * own TUN. Resolvers are the platform's own DNS servers (LinkProperties) of a
     * non-VPN network; only if none are known does it fall back to public resolvers.
     */
    private inner class PlatformLocalDNS : LocalDNSTransport {
        /**
         * Returning true makes the core hand whole DNS messages to exchange.
         */
        override fun raw(): Boolean = true

        override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
            // Name lookups always fail with error code 1.
            try { ctx.errorCode(1) /* not supported — we resolve via raw exchange only */ } catch (_: Exception) {}
        }

        override fun exchange(ctx: ExchangeContext, message: ByteArray) {
            var answered = false
            try {
                // Resolvers are tried in order, and the first one that answers wins.
                for (server in platformDnsServers()) {
                    var sock: DatagramSocket? = null
                    try {
                        sock = DatagramSocket()
                        // The socket is protected before connecting, so the query cannot enter the
                        // TUN and loop back into the core.
                        protect(sock)                      // bypass our own tun -> direct via carrier
                        // Each resolver gets 4 seconds, so two silent resolvers delay the failure
                        // by about 8 seconds.
                        sock.soTimeout = 4000
                        sock.connect(InetAddress.getByName(server), 53)
                        sock.send(DatagramPacket(message, message.size))
                        // Replies longer than 4096 bytes are truncated by the datagram receive.
                        val buf = ByteArray(4096)
                        val resp = DatagramPacket(buf, buf.size)
                        sock.receive(resp)
                        // copyOf trims the buffer to the bytes actually received, e.g. 4096 down
                        // to 87 for a short answer.
                        ctx.rawSuccess(buf.copyOf(resp.length))
                        answered = true
                        break
                    } catch (_: Exception) {
                        // try next resolver
                    } finally {
                        try { sock?.close() } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
            // Error code 1 is reported only when no resolver answered.
            if (!answered) {
                try { ctx.errorCode(1) } catch (_: Exception) {}
            }
        }

        /** DNS servers of the first non-VPN network that has any, then public fallback resolvers. */
        private fun platformDnsServers(): List<String> {
            // Scans allNetworks in order and takes the first non-VPN network that reports any DNS
            // servers.
            for (n in connectivityManager.allNetworks) {
                val c = connectivityManager.getNetworkCapabilities(n)
                if (c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    val list = connectivityManager.getLinkProperties(n)?.dnsServers
                        ?.mapNotNull { it.hostAddress }
                    if (!list.isNullOrEmpty()) return list
                }
            }
            // The fixed pair is used only when no network reported a resolver.
            return listOf("77.88.8.8", "77.88.8.1")
        }
    }
}
