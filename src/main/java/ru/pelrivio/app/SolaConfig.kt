/*
 * Turns a JSON payload into a proxy-client configuration string with DNS settings, a TUN inbound,
 * outbounds and routing rules. buildJson reads device credentials, per-node settings and routing
 * lists from the payload, then emits three outbounds for each usable node. It wraps those
 * outbounds behind two urltest groups, "Proxy" and "AI-Out", and adds a direct outbound after
 * them. Route and DNS rules are then built from the routing lists, and the three flags choose the
 * final route, the DNS detour and whether the AI rules appear.
 */
package ru.pelrivio.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Сборщик конфига sing-box из payload'а.
 * Обрабатывает узлы ru3 и ru1, если они есть в payload'е.
 */
object SolaConfig {
    /**
     * getJSONObject, getString and getInt throw JSONException when a key is missing or has the
     * wrong type, so the device fields and, for each node with a host, vless_port, ai_port,
     * hy2_port, sni, pbk, sid and hy2_obfs must all be present; the routing lists are optional and
     * default to empty arrays.
     */
    fun buildJson(payloadJson: String, rulesetDir: String, logPath: String,
                  vpnOn: Boolean, aiOn: Boolean, abOn: Boolean): String {
        val p = JSONObject(payloadJson)
        val dev = p.getJSONObject("device")
        val nodes = p.getJSONObject("nodes")
        val routing = p.getJSONObject("routing")
        
        val uuid = dev.getString("vless_uuid")
        val hy2pass = dev.getString("hy2_password")

        // ob collects the node outbounds in loop order, while pTags and aTags collect the tags
        // that the two groups refer to, so each tag string must match an outbound's tag exactly.
        val ob = JSONArray()
        val pTags = mutableListOf<String>()
        val aTags = mutableListOf<String>()
        
        // Узлы в порядке приоритета; отсутствующие или без host пропускаются
        val orderedKeys = listOf("ru3", "ru1")
        for (k in orderedKeys) {
            val n = nodes.optJSONObject(k) ?: continue
            val host = n.optString("host", "")
            if (host.isEmpty()) continue
            
            // Tags come from the key, e.g. "ru3" gives RU3-VLESS, RU3-AI and RU3-HY2.
            val vt = "${k.uppercase()}-VLESS"
            val at = "${k.uppercase()}-AI"
            val ht = "${k.uppercase()}-HY2"
            
            ob.put(JSONObject().apply {
                put("type", "vless"); put("tag", vt); put("server", host)
                put("server_port", n.getInt("vless_port")); put("uuid", uuid)
                put("flow", "xtls-rprx-vision")
                put("tls", JSONObject().apply {
                    put("enabled", true); put("server_name", n.getString("sni"))
                    put("utls", JSONObject().apply { put("enabled", true); put("fingerprint", "chrome") })
                    put("reality", JSONObject().apply {
                        put("enabled", true); put("public_key", n.getString("pbk"))
                        put("short_id", n.getString("sid"))
                    })
                })
            })
            // Built the same way as the previous outbound but on ai_port with its own tag, and it
            // feeds only the AI-Out group.
            ob.put(JSONObject().apply {
                put("type", "vless"); put("tag", at); put("server", host)
                put("server_port", n.getInt("ai_port")); put("uuid", uuid)
                put("flow", "xtls-rprx-vision")
                put("tls", JSONObject().apply {
                    put("enabled", true); put("server_name", n.getString("sni"))
                    put("utls", JSONObject().apply { put("enabled", true); put("fingerprint", "chrome") })
                    put("reality", JSONObject().apply {
                        put("enabled", true); put("public_key", n.getString("pbk"))
                        put("short_id", n.getString("sid"))
                    })
                })
            })
            ob.put(JSONObject().apply {
                put("type", "hysteria2"); put("tag", ht); put("server", host)
                put("server_port", n.getInt("hy2_port")); put("password", hy2pass)
                put("obfs", JSONObject().apply { put("type", "salamander"); put("password", n.getString("hy2_obfs")) })
                put("tls", JSONObject().apply { put("enabled", true); put("server_name", n.getString("sni")); put("insecure", true) })
            })
            // abOn only swaps the order within each node's pair: with both nodes present and abOn
            // true, pTags becomes RU3-HY2, RU3-VLESS, RU1-HY2, RU1-VLESS; otherwise VLESS comes
            // before HY2.
            if (abOn) { pTags.add(ht); pTags.add(vt) } else { pTags.add(vt); pTags.add(ht) }
            aTags.add(at)
        }

        // The groups go first, then the node outbounds, then direct; if no node has a host, both
        // groups get empty outbounds arrays.
        val finalOb = JSONArray()
        finalOb.put(JSONObject().apply { 
            put("type", "urltest"); put("tag", "Proxy"); put("outbounds", JSONArray(pTags))
            put("url", "http://www.gstatic.com/generate_204"); put("interval", "1m"); put("tolerance", 80)
        })
        finalOb.put(JSONObject().apply { 
            put("type", "urltest"); put("tag", "AI-Out"); put("outbounds", JSONArray(aTags))
            put("url", "http://www.gstatic.com/generate_204"); put("interval", "1m"); put("tolerance", 80)
        })
        for (i in 0 until ob.length()) finalOb.put(ob.getJSONObject(i))
        finalOb.put(JSONObject().apply { put("type", "direct"); put("tag", "direct") })

        val nodeIps = routing.optJSONArray("relay_ips") ?: JSONArray()
        val aiList = routing.optJSONArray("ai_domains") ?: JSONArray()
        val ruList = routing.optJSONArray("direct_heavy_domains") ?: JSONArray()
        val p2pApps = routing.optJSONArray("p2p_packages_android") ?: JSONArray()

        val nodeCidrArray = JSONArray()
        for (i in 0 until nodeIps.length()) nodeCidrArray.put("${nodeIps.getString(i)}/32")

        // Rules are matched in order, so sniffing and DNS hijacking come first and the direct
        // exceptions come before the AI rules; traffic that matches no rule falls to the route's
        // final outbound, and rules with empty match lists are left out.
        val routeRules = JSONArray().apply {
            put(JSONObject().put("action", "sniff"))
            put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
            put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))
            if (nodeCidrArray.length() > 0) put(JSONObject().put("ip_cidr", nodeCidrArray).put("outbound", "direct"))
            if (p2pApps.length() > 0) put(JSONObject().put("package_name", p2pApps).put("outbound", "direct"))
            put(JSONObject().put("protocol", "bittorrent").put("outbound", "direct"))
            if (ruList.length() > 0) put(JSONObject().put("domain_suffix", ruList).put("outbound", "direct"))
            // The package rule is added whenever aiOn is set, while the domain rule also needs a
            // non-empty ai_domains list.
            if (aiOn) {
                if (aiList.length() > 0) put(JSONObject().put("domain_suffix", aiList).put("outbound", "AI-Out"))
                put(JSONObject().put("package_name", JSONArray(listOf("com.openai.chatgpt", "com.anthropic.claude", "com.google.android.apps.bard", "ai.perplexity.app.android"))).put("outbound", "AI-Out"))
            }
            put(JSONObject().put("rule_set", JSONArray(listOf("geosite-ru", "geoip-ru", "geosite-cn", "geoip-cn"))).put("outbound", "direct"))
        }

        // With vpnOn false, the remote DNS server still leaves through the AI-Out group instead of
        // the Proxy group.
        val vpnDetour = if (vpnOn) "Proxy" else "AI-Out"
        val dnsRules = JSONArray().apply {
            // DNS follows the same split as routing: AI domains resolve through remote only when
            // aiOn is set, listed domains and the geosite sets use the server tagged yandex, and
            // other queries use dns final.
            if (aiOn && aiList.length() > 0) put(JSONObject().put("domain_suffix", aiList).put("server", "remote"))
            if (ruList.length() > 0) put(JSONObject().put("domain_suffix", ruList).put("server", "yandex"))
            put(JSONObject().put("rule_set", JSONArray(listOf("geosite-ru", "geosite-cn"))).put("server", "yandex"))
        }

        val config = JSONObject().apply {
            put("log", JSONObject().put("level", "info").put("timestamp", true).put("output", logPath))
            put("dns", JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().put("type", "tcp").put("tag", "remote").put("server", "8.8.8.8").put("detour", vpnDetour))
                    put(JSONObject().put("type", "tcp").put("tag", "yandex").put("server", "77.88.8.8"))
                })
                put("rules", dnsRules)
                // Unmatched queries go to remote when vpnOn is set and otherwise stay on the
                // yandex-tagged server.
                put("final", if (vpnOn) "remote" else "yandex")
            })
            put("inbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "tun"); put("tag", "tun-in"); put("interface_name", "PelriVio")
                    put("address", JSONArray(listOf("172.19.2.1/30")))
                    put("mtu", 1420); put("auto_route", true); put("strict_route", false); put("stack", "mixed")
                })
            })
            put("outbounds", finalOb)
            put("route", JSONObject().apply {
                put("rules", routeRules)
                put("rule_set", JSONArray().apply {
                    // The four local rule sets are binary files under rulesetDir, and their tags
                    // must match the names used in the route and DNS rule_set entries.
                    put(JSONObject().put("type", "local").put("tag", "geosite-ru").put("format", "binary").put("path", "$rulesetDir/geosite-category-ru.srs"))
                    put(JSONObject().put("type", "local").put("tag", "geoip-ru").put("format", "binary").put("path", "$rulesetDir/geoip-ru.srs"))
                    put(JSONObject().put("type", "local").put("tag", "geosite-cn").put("format", "binary").put("path", "$rulesetDir/geosite-cn.srs"))
                    put(JSONObject().put("type", "local").put("tag", "geoip-cn").put("format", "binary").put("path", "$rulesetDir/geoip-cn.srs"))
                })
                // With vpnOn false, only traffic matched by an AI-Out rule goes through the nodes,
                // and everything else goes direct.
                put("final", if (vpnOn) "Proxy" else "direct")
                put("auto_detect_interface", true)
            })
        }
        // The config is serialized with an indent of two spaces per level.
        return config.toString(2)
    }
}
