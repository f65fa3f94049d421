/*
 * Checks SolaConfig.buildJson, which turns a server payload and the three switches into the core's
 * JSON config. Each test builds from payload() and reads back selector outbounds, route and DNS
 * rules and finals. payload() is top-level, and the service tests start the core from the same
 * data. Each case changes one input: node order, a node without a host, anti-block order, the AI
 * rules, the VPN finals, and the relay and rule-set entries.
 */
package ru.pelrivio.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

private fun node(host: String) = JSONObject().put("host", host).put("vless_port", 443).put("ai_port", 8443)
    .put("hy2_port", 9443).put("sni", "cdn.test").put("pbk", "pk").put("sid", "ab").put("hy2_obfs", "ob")

/** A server payload with nodes ru1 and ru3 and the routing lists, as the backend sends it. */
fun payload(ru1Host: String = "ru1.test") = JSONObject()
    .put("device", JSONObject().put("vless_uuid", "u-1").put("hy2_password", "h-1"))
    // ru1 first in the payload: the config still puts ru3 first.
    .put("nodes", JSONObject().put("ru1", node(ru1Host)).put("ru3", node("ru3.test")))
    .put("routing", JSONObject().put("relay_ips", JSONArray(listOf("203.0.113.7")))
        .put("ai_domains", JSONArray(listOf("openai.com"))).put("direct_heavy_domains", JSONArray(listOf("vk.com")))
        .put("p2p_packages_android", JSONArray()))
    .toString()

class SolaConfigTest {
    // By default VPN and AI are on and anti-block is off; the rule-set directory and core log path
    // are fixed test paths.
    private fun build(ru1Host: String = "ru1.test", vpnOn: Boolean = true, aiOn: Boolean = true, abOn: Boolean = false) =
        JSONObject(SolaConfig.buildJson(payload(ru1Host), "/rs", "/core.log", vpnOn, aiOn, abOn))

    // Finds the outbound with the given tag and lists the tags it selects from; first throws if
    // the tag is absent.
    private fun outbounds(c: JSONObject, tag: String): List<String> {
        val all = c.getJSONArray("outbounds")
        val o = (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("tag") == tag }
        return o.getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getString(it) } }
    }

    private fun rules(c: JSONObject, section: String) =
        c.getJSONObject(section).getJSONArray("rules").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun nodesComeInRu3Ru1OrderAndANodeWithoutHostIsSkipped() {
        // VLESS and HY2 entries go to Proxy and the AI entries to AI-Out, with RU3 ahead of RU1
        // although the payload lists ru1 first.
        assertEquals(listOf("RU3-VLESS", "RU3-HY2", "RU1-VLESS", "RU1-HY2"), outbounds(build(), "Proxy"))
        assertEquals(listOf("RU3-AI", "RU1-AI"), outbounds(build(), "AI-Out"))
        // An empty host drops that node from the selector.
        assertEquals(listOf("RU3-VLESS", "RU3-HY2"), outbounds(build(ru1Host = ""), "Proxy"))
    }

    @Test fun antiBlockPutsHysteriaFirst() {
        // Anti-block puts HY2 before VLESS within each node and keeps the node order.
        assertEquals(listOf("RU3-HY2", "RU3-VLESS", "RU1-HY2", "RU1-VLESS"), outbounds(build(abOn = true), "Proxy"))
    }

    @Test fun aiRulesOnlyWithAiOn() {
        fun aiRoutes(c: JSONObject) = rules(c, "route").count { it.optString("outbound") == "AI-Out" }
        fun aiDns(c: JSONObject) = rules(c, "dns").count { it.optString("server") == "remote" }
        // With AI on there are two route rules to AI-Out and one DNS rule to remote; with AI off
        // there are none.
        assertEquals(2, aiRoutes(build(aiOn = true))); assertEquals(1, aiDns(build(aiOn = true)))
        assertEquals(0, aiRoutes(build(aiOn = false))); assertEquals(0, aiDns(build(aiOn = false)))
    }

    @Test fun vpnSwitchPicksDetourAndFinals() {
        // Each row holds vpnOn, the first DNS server's detour, and the DNS and route finals. The
        // rows are List<Any>, hence the cast below.
        for ((vpnOn, detour, dnsFinal, routeFinal) in listOf(
            listOf(true, "Proxy", "remote", "Proxy"), listOf(false, "AI-Out", "yandex", "direct"))) {
            val c = build(vpnOn = vpnOn as Boolean)
            assertEquals(detour, c.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("detour"))
            assertEquals(dnsFinal, c.getJSONObject("dns").getString("final"))
            assertEquals(routeFinal, c.getJSONObject("route").getString("final"))
        }
    }

    @Test fun relayIpsGoDirectAsHostRoutes() {
        val relay = rules(build(), "route").first { it.has("ip_cidr") }
        // The relay IP becomes a /32 host route sent direct.
        assertEquals("203.0.113.7/32", relay.getJSONArray("ip_cidr").getString(0))
        assertEquals("direct", relay.getString("outbound"))
        // The empty Android P2P package list must not produce an empty package_name rule.
        assertFalse(rules(build(), "route").any { it.has("package_name") && it.getJSONArray("package_name").length() == 0 })
        // Rule-set files are looked up under the directory passed to buildJson.
        assertTrue(build().getJSONObject("route").getJSONArray("rule_set").getJSONObject(0).getString("path").startsWith("/rs/"))
    }
}
