/*
 * Stand-in for the native core's CommandServer. It proxies nothing: it checks the config as the
 * core would, opens the TUN through the platform, lists the interfaces, runs the default-interface
 * monitor and appends what it did to the file that the config names in log.output. As the core's
 * listener, one server at a time may be started until it is closed.
 */
package com.aldefen.libbox;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private static CommandServer listening;
    private final PlatformInterface platform;
    private boolean started;
    private boolean serviceRunning;
    private InterfaceUpdateListener monitor;
    private String logPath = "";

    /**
     * The handler argument is dropped, so this stub never calls serviceStop, serviceReload or any
     * other handler method, unlike the core's server, which calls them when a client asks it to
     * stop or reload the service.
     */
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public synchronized void start() {
        synchronized (CommandServer.class) {
            if (listening != null) throw new IllegalStateException("command server: listener in use");
            listening = this;
        }
        started = true;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        closeService();
        JSONObject config = new JSONObject(configContent);
        logPath = config.optJSONObject("log") == null ? "" : config.getJSONObject("log").optString("output", "");
        JSONObject route = config.optJSONObject("route") == null ? new JSONObject() : config.getJSONObject("route");
        JSONArray ruleSets = array(route, "rule_set");
        for (int i = 0; i < ruleSets.length(); i++) {
            JSONObject ruleSet = ruleSets.getJSONObject(i);
            if ("local".equals(ruleSet.optString("type")) && !new File(ruleSet.getString("path")).isFile())
                throw new IOException("rule-set " + ruleSet.optString("tag") + ": missing " + ruleSet.getString("path"));
        }
        List<String> outbounds = new ArrayList<>();
        JSONArray outboundArray = array(config, "outbounds");
        for (int i = 0; i < outboundArray.length(); i++) outbounds.add(outboundArray.getJSONObject(i).getString("tag"));

        JSONArray inbounds = array(config, "inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            if (!"tun".equals(inbounds.getJSONObject(i).optString("type"))) continue;
            TunOptions tun = new TunOptions(inbounds.getJSONObject(i));
            int fd = platform.openTun(tun);
            List<String> addresses = new ArrayList<>();
            for (RoutePrefix p : tun.inet4) addresses.add(p.address() + "/" + p.prefix());
            for (RoutePrefix p : tun.inet6) addresses.add(p.address() + "/" + p.prefix());
            log("tun opened: fd=" + fd + " address=" + addresses + " mtu=" + tun.mtu + " dns=" + tun.dns);
        }
        List<String> names = new ArrayList<>();
        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        while (interfaces != null && interfaces.hasNext()) names.add(interfaces.next().name);
        log("interfaces: " + names);
        if (route.optBoolean("auto_detect_interface", false)) {
            monitor = (name, index, expensive, constrained) ->
                log("default interface: " + (name.isEmpty() ? "none" : name + " index=" + index + " expensive=" + expensive));
            platform.startDefaultInterfaceMonitor(monitor);
        }
        serviceRunning = true;
        JSONObject dns = config.optJSONObject("dns");
        log("service started: outbounds=" + outbounds + " route.final=" + route.optString("final")
            + " dns.final=" + (dns == null ? "" : dns.optString("final")));
    }

    public synchronized void closeService() throws Exception {
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        if (serviceRunning) log("service closed");
        serviceRunning = false;
    }

    public synchronized void close() {
        synchronized (CommandServer.class) { if (listening == this) listening = null; }
        started = false;
    }

    private static JSONArray array(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private void log(String line) {
        if (logPath.isEmpty()) return;
        try (FileWriter out = new FileWriter(logPath, true)) {
            out.write(line + "\n");
        } catch (IOException ignored) {
            // the core's log is best effort
        }
    }
}
