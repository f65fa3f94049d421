/*
 * Drives MainActivity through Robolectric against the in-process Backend. It finds widgets by
 * their text or hint and reads the screen with screen() from Start.kt. Most tests begin with
 * loggedIn(), which clears the stored token, logs in with a code and waits for the main card.
 * Background work is awaited with waitFor, which idles the main looper between polls so that
 * posted UI updates land. Service intents are read with startedServices, which drains the queue,
 * so a test calls it once to discard earlier intents before checking the next.
 */
package ru.pelrivio.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.api.Backend

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read on each access. The assertions on device_token and the switch keys depend on the
     * activity using this same file name and mode 0 (MODE_PRIVATE).
     */
    private val prefs get() = app.getSharedPreferences("pelrivio", 0)
    private val cache get() = File(app.filesDir, "config-cache.json")
    /**
     * The prefs and restart-extra assertions map over this list, so their expected triples read as
     * VPN, AI, anti-block.
     */
    private val switchKeys = listOf(PelriVioService.EXTRA_VPN_ON, PelriVioService.EXTRA_AI_ON, PelriVioService.EXTRA_AB_ON)

    @Before fun backend() {
        // Backend.start returns at once when its server already exists, so every test may call it.
        // running is reset because it is class-level state, and the switch test sets it to true.
        Backend.start(); PelriVioService.running.set(false)
    }

    /**
     * setup() runs create, start, post-create, resume and visible, unlike created() below.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Only created: what the background threads of onCreate post is not run yet. */
    private fun created() = Robolectric.buildActivity(MainActivity::class.java).create().get()

    private fun Activity.shows() = screen(window.decorView)

    /**
     * Pre-order walk over every view, hidden ones included, unlike screen(), so find can reach
     * widgets that are not visible.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * first throws NoSuchElementException when nothing matches, which fails the test at the
     * lookup.
     */
    private inline fun <reified V : View> Activity.find(match: (V) -> Boolean) =
        views(window.decorView).filterIsInstance<V>().first(match)

    private fun Activity.button(text: String) = find<Button> { it.text.toString() == text }
    private fun Activity.field(hint: String) = find<EditText> { it.hint.toString() == hint }
    private fun Activity.switch(title: String) = find<Switch> { it.text.startsWith(title) }
    private fun Activity.subscription() = shows().first { it.startsWith("Подписка") || it.startsWith("Загрузка") }

    private fun toastAfter(action: () -> Unit): String {
        // Counting first keeps a toast from earlier in the test from satisfying the wait.
        val before = ShadowToast.shownToastCount()
        action()
        waitFor("a toast") { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Logs in through the login card, leaving the main card open. */
    private fun loggedIn(code: String = "482913"): Activity = prefs.edit().remove("device_token").commit().let { open() }.apply {
        // The token was removed just before open(), so the activity starts on the login card even
        // when an earlier loggedIn in the same test stored one.
        field("6-значный код").setText(code); button("Войти по коду").performClick()
        waitFor("the main card") { "[Выйти]" in shows() }
    }

    /**
     * nextStartedService removes each intent it returns, so this both lists and clears the queue;
     * the sequence stops at the first null.
     */
    private fun startedServices(a: Activity) = generateSequence { shadowOf(a).nextStartedService }.toList()

    @Test fun screenOpensOnLoginWithoutTokenAndOnMainCardWithOne() {
        val login = open()
        assertTrue("Вход в аккаунт" in login.shows())
        // Even with no token, the activity asks the service for its status when it opens.
        assertTrue(startedServices(login).any { it.action == PelriVioService.ACTION_STATUS_QUERY })
        loggedIn()
        // This second activity finds the token stored by loggedIn and opens straight on the main
        // card.
        val main = open()
        assertTrue("[Подключить]" in main.shows())
        waitFor("the update banner") { main.shows().any { it.startsWith("[⬆ Доступно обновление v1.2.0") } }
    }

    @Test fun loginByCodeRefusesShortAndWrongCodes() {
        val a = open()
        a.field("6-значный код").setText("4829")
        assertEquals("Введите 6-значный код", toastAfter { a.button("Войти по коду").performClick() })
        a.field("6-значный код").setText("000000")
        // Four digits get the length message, while six wrong digits reach the backend and show
        // its 401 detail verbatim.
        assertEquals("Неверный или устаревший код", toastAfter { a.button("Войти по коду").performClick() })
        loggedIn()
        // The stub backend mints tokens as a UUID without its dashes, 36 − 4 = 32 characters, and
        // the activity stores the token unchanged.
        assertEquals(32, prefs.getString("device_token", "")!!.length)
        assertTrue(JSONObject(cache.readText()).getBoolean("active"))
    }

    @Test fun loginByEmailShowsTheServersDetailOnAWrongPassword() {
        val a = open()
        a.field("Email").setText("anna@example.org"); a.field("").setText("wrong")
        // The second field is matched by an empty hint; the toast shows the backend's detail for a
        // wrong password.
        assertEquals("Неверный email или пароль", toastAfter { a.button("Войти по Email").performClick() })
        a.field("").setText("podsolnuh-42"); a.button("Войти по Email").performClick()
        waitFor("the main card") { "[Выйти]" in a.shows() }
    }

    @Test fun subscriptionLabelShowsDaysUnlimitedOrInactive() {
        assertTrue(loggedIn("482913").subscription().matches(Regex("Подписка активна: \\d+2035-12-31\\)")))
        // Each code belongs to a different account in the backend data, giving an unlimited label
        // here and an inactive one below.
        assertEquals("Подписка активна: ∞ бессрочно", loggedIn("550071").subscription())
        assertEquals("Подписка не активна — продлите в Личном кабинете", loggedIn("730155").subscription())
    }

    @Test fun configRefreshCachesTheNewPayloadAndARefusedTokenLogsOut() {
        loggedIn()
        // Marking the cache inactive lets the test tell the cached payload apart from the freshly
        // fetched one.
        cache.writeText(JSONObject(cache.readText()).put("active", false).toString())
        // Only created, so the label first shows the cached inactive state, before the refresh
        // result is posted.
        val a = created()
        assertTrue(a.subscription().startsWith("Подписка не активна"))
        waitFor("the refreshed payload") { a.subscription().startsWith("Подписка активна") }
        assertTrue(JSONObject(cache.readText()).getBoolean("active"))
        // For this unknown token the backend answers 401. The activity then drops both token and
        // cache and returns to the login card.
        prefs.edit().putString("device_token", "refused").commit()
        val b = open()
        waitFor("the login card") { "Вход в аккаунт" in b.shows() }
        assertNull(prefs.getString("device_token", null)); assertFalse(cache.exists())
    }

    @Test fun updateBannerOpensTheManifestUrl() {
        loggedIn()
        val a = open()
        waitFor("the update banner") { a.shows().any { it.startsWith("[⬆") } }
        a.find<Button> { it.text.startsWith("⬆") }.performClick()
        assertEquals("https://service.example/downloads/PelriVio-1.2.0.apk", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun versionsCompareByNumberPerPart() {
        // versionNewer is private, so it is reached by reflection and invoked on a live activity.
        val newer = MainActivity::class.java.getDeclaredMethod("versionNewer", String::class.java, String::class.java)
            .apply { isAccessible = true }
        val a = open()
        fun newer(remote: String, local: String) = newer.invoke(a, remote, local) as Boolean
        // Parts compare as numbers, so 10 beats 9, a leading v is ignored, and the lone part 2
        // beats 1.1.0 at the first part.
        assertTrue(newer("1.10.0", "1.9.0")); assertTrue(newer("v1.1.1", "1.1.0")); assertTrue(newer("2", "1.1.0"))
        // 1.1 against 1.1.0 must not count as newer, so a missing trailing part cannot make a
        // version newer.
        assertFalse(newer("1.1.0", "1.1.0")); assertFalse(newer("1.1", "1.1.0")); assertFalse(newer("1.0.9", "1.1.0"))
    }

    @Test fun switchesAreSavedUnderTheirOwnKeysAndRestartTheRunningService() {
        val a = loggedIn()
        a.switch("Основной VPN").isChecked = true
        a.switch("VPN для нейросетей").isChecked = false
        // getBoolean defaults to true here, so each false shows that a false was actually written
        // under that key.
        assertEquals(listOf(true, false, false), switchKeys.map { prefs.getBoolean(it, true) })
        val b = open()
        assertTrue(b.switch("Основной VPN").isChecked); assertFalse(b.switch("VPN для нейросетей").isChecked)
        // Drains the intents sent while opening, so the single() below sees only the restart.
        startedServices(b)
        // With the service marked running, a switch change sends a new START carrying all three
        // current switches.
        PelriVioService.running.set(true)
        b.switch("Защита от блокировок").isChecked = true
        val restart = startedServices(b).single { it.action == PelriVioService.ACTION_START }
        assertEquals(listOf(true, false, true), switchKeys.map { restart.getBooleanExtra(it, false) })
    }

    @Test fun connectIsRefusedWithoutPayloadInactiveOrBothSwitchesOff() {
        prefs.edit().putString("device_token", "refused").commit()
        // clicked before the refresh in flight is refused and logs out
        assertEquals("Загрузка конфигурации...", toastAfter { created().button("Подключить").performClick() })
        // The account behind 730155 is inactive, so connect is refused with the renew message.
        assertEquals("Подписка не активна. Продлите на сайте или в боте.",
            toastAfter { loggedIn("730155").button("Подключить").performClick() })
        val a = loggedIn()
        a.switch("VPN для нейросетей").isChecked = false
        startedServices(a)
        toastAfter { a.button("Подключить").performClick() }
        // The toast text is not checked; what matters is that no service intent follows.
        assertTrue(startedServices(a).isEmpty())
    }

    @Test fun connectAsksConsentThenStartsTheServiceAndShowsConnected() {
        val a = loggedIn()
        val consent = Intent("android.net.VpnService.consent")
        // Makes VpnService.prepare return this intent, as when VPN permission has not yet been
        // granted.
        ShadowVpnService.setPrepareResult(consent)
        a.button("Подключить").performClick()
        assertEquals(consent, shadowOf(a).nextStartedActivityForResult.intent)
        startedServices(a)
        // Delivering RESULT_OK, as the system does after approval, makes the activity send the
        // START.
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null)
        val start = startedServices(a).single()
        assertEquals(PelriVioService.ACTION_START, start.action)
        // The config extra is the cached payload text, unchanged.
        assertEquals(cache.readText(), start.getStringExtra(PelriVioService.EXTRA_CONFIG_JSON))
        assertTrue(start.getBooleanExtra(PelriVioService.EXTRA_AI_ON, false))
        // the system's part: the intent goes to the service
        val service = Robolectric.buildService(PelriVioService::class.java, start).create().startCommand(0, 1)
        waitFor("the connected state") { "Подключено ✅" in a.shows() && "[Отключить]" in a.shows() }
        a.button("Отключить").performClick()
        // The STOP the activity sent is handed to the same service instance as its second command.
        service.withIntent(startedServices(a).single()).startCommand(0, 2)
        waitFor("the disconnected state") { "[Подключить]" in a.shows() }
        service.destroy()
    }

    @Test fun dashboardBotLinkAndLogout() {
        val login = open()
        login.button("Бот").performClick()
        // The bot link opens with ACTION_VIEW from the login card; its URL is not checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).nextStartedActivity.action)
        val a = loggedIn()
        a.button("Личный кабинет").performClick()
        assertEquals("https://service.example/dashboard", shadowOf(a).nextStartedActivity.dataString)
        startedServices(a)
        a.button("Выйти").performClick()
        assertEquals(PelriVioService.ACTION_STOP, startedServices(a).single().action)
        assertNull(prefs.getString("device_token", null)); assertFalse(cache.exists())
        assertTrue("Вход в аккаунт" in a.shows())
    }

    @Test fun sendLogsPostsTheLogsAndTellsSuccessOrFailure() {
        val send = loggedIn().button("Отправить логи администратору")
        File(app.filesDir, "pelrivio-android.log").writeText("trace line\n")
        // Backend.logs outlives single tests, so the new report is read at the index taken before
        // sending.
        val sent = Backend.logs.size
        assertEquals("Логи отправлены администратору!", toastAfter { send.performClick() })
        val report = Backend.logs[sent]
        assertEquals(prefs.getString("device_token", ""), report.getString("device_token"))
        assertTrue(report.getString("logs").contains("=== ANDROID TRACE ===\ntrace line"))
        // No core log file exists, so that section carries the missing-file marker.
        assertTrue(report.getString("logs").contains("=== SING-BOX CORE LOG ===\n(файл отсутствует)"))
        // The button is disabled while sending and comes back when the request ends, whether it
        // succeeded or failed.
        waitFor("the button back") { send.isEnabled }
        prefs.edit().putString("device_token", "refused").commit()
        // The failure toast appends the backend's 401 detail for the refused token.
        assertEquals("Не удалось отправить логи: Устройство не найдено", toastAfter { send.performClick() })
        waitFor("the button back") { send.isEnabled }
    }
}
