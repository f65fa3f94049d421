/*
 * Builds a VPN client screen entirely in code and drives PelriVioService through intents. Without
 * a stored device token it shows a login card that binds the device by code or by email and
 * password. With a token it shows a status card, three feature switches, a connect button and
 * links. The last bind or config response is kept as raw JSON in cachedPayload and mirrored to
 * config-cache.json; it feeds both the subscription label and the config handed to the service.
 * Network work runs on plain threads through httpJson, results return via runOnUiThread, and
 * running state arrives from the service as a broadcast while the activity is resumed.
 */
package ru.pelrivio.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Single activity that swaps between a login layout and a main layout inside one ScrollView,
 * keeping no state in the saved instance bundle.
 */
class MainActivity : Activity() {

    /**
     * Holds device_token and the three switch flags, stored under the service's EXTRA_* names so
     * the same keys serve as preference keys and intent extras; lazy because the context is not
     * usable during construction.
     */
    private val prefs by lazy { getSharedPreferences("pelrivio", Context.MODE_PRIVATE) }

    /**
     * Every render function clears and refills this container, so calling renderLogin or
     * renderMain fully replaces the previous screen.
     */
    private lateinit var rootContainer: LinearLayout
    /**
     * These views exist only after renderMain; while the login screen is shown they are null or
     * detached, and the safe calls in updateUiRunning and renderSubLabel turn those updates into
     * no-ops.
     */
    private var statusText: TextView? = null
    private var subText: TextView? = null
    private var connectBtn: Button? = null
    private var swVpn: Switch? = null
    private var swAi: Switch? = null
    private var swAb: Switch? = null

    /**
     * Raw JSON of the latest bind or config response; null means nothing is loaded. It is assigned
     * from background threads and read on the UI thread.
     */
    private var cachedPayload: String? = null

    // Кнопка обновления и кнопка логов.
    private var updateBtn: Button? = null
    private var sendLogsBtn: Button? = null

    /**
     * Receives status broadcasts from the service and repaints the connect button and status line.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra is treated as not running.
            val running = intent?.getBooleanExtra(PelriVioService.EXTRA_RUNNING, false) ?: false
            updateUiRunning(running)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sv = ScrollView(this)
        sv.setBackgroundColor(Color.parseColor("#0F1115"))
        rootContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 56, 48, 48)
        }
        sv.addView(rootContainer)
        setContentView(sv)

        // Loading the cache before rendering lets renderMain show the subscription label from the
        // previous session before the network refresh finishes.
        val cf = File(filesDir, "config-cache.json")
        if (cf.exists()) cachedPayload = cf.readText()

        val token = prefs.getString("device_token", "")
        // A null or empty token means the device is not bound, so the login screen is shown and no
        // network calls start.
        if (token.isNullOrEmpty()) renderLogin()
        else {
            renderMain()
            // The refresh and the update check run in parallel on separate threads; neither waits
            // for the other.
            refreshConfigAsync()
            // Проверяем обновления при каждом запуске с токеном.
            checkUpdateAsync()
        }
    }

    override fun onResume() {
        super.onResume()
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(
            receiver, IntentFilter(PelriVioService.BROADCAST_STATUS), RECEIVER_NOT_EXPORTED
        ) else registerReceiver(receiver, IntentFilter(PelriVioService.BROADCAST_STATUS))
        // Asks the service to broadcast its current state; the next line paints from the shared
        // flag right away so the UI is correct even before that broadcast arrives.
        startService(Intent(this, PelriVioService::class.java).setAction(PelriVioService.ACTION_STATUS_QUERY))
        updateUiRunning(PelriVioService.running.get())
    }

    /**
     * Unregistering a receiver that is not registered throws, so the failure is swallowed to keep
     * onPause from crashing.
     */
    override fun onPause() { super.onPause(); try { unregisterReceiver(receiver) } catch (_: Exception) {} }

    // ── Stylings ────────────────────────────────────────────────────────────
    private fun cardBg(border: Int = Color.parseColor("#2A2F3A")) =
        GradientDrawable().apply { setColor(Color.parseColor("#181B22")); cornerRadius = 28f; setStroke(2, border) }
    /**
     * Color strings are parsed on every call; an invalid string would throw
     * IllegalArgumentException.
     */
    private fun btnBg(color: String) =
        GradientDrawable().apply { setColor(Color.parseColor(color)); cornerRadius = 24f }

    private fun headerView(): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, 0, 0, 28)
        addView(TextView(this@MainActivity).apply { text = "Sola"; textSize = 28f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD })
        addView(TextView(this@MainActivity).apply { text = ""; textSize = 28f; setTextColor(Color.parseColor("#4FC3F7")); typeface = Typeface.DEFAULT_BOLD })
        addView(TextView(this@MainActivity).apply { text = ""; textSize = 13f; setTextColor(Color.parseColor("#8A93A6")) })
    }

    /**
     * Rebuilds the login card; both login buttons end in bindDevice with different credential
     * fields in the JSON body.
     */
    private fun renderLogin() {
        rootContainer.removeAllViews()
        rootContainer.addView(headerView())

        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = cardBg(); setPadding(40, 40, 40, 40) }
        card.addView(TextView(this).apply { text = "Вход в аккаунт"; textSize = 20f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD })
        card.addView(TextView(this).apply {
            text = ""
            textSize = 13f; setTextColor(Color.parseColor("#8A93A6")); setPadding(0, 8, 0, 28)
        })

        val codeInput = EditText(this).apply {
            hint = "6-значный код"; setHintTextColor(Color.parseColor("#6B7385")); setTextColor(Color.WHITE)
            inputType = InputType.TYPE_CLASS_NUMBER; setBackgroundColor(Color.parseColor("#232733")); setPadding(28, 24, 28, 24)
        }
        card.addView(codeInput)

        card.addView(Button(this).apply {
            text = "Войти по коду"; setTextColor(Color.parseColor("#0F1115"))
            background = btnBg("#4FC3F7"); typeface = Typeface.DEFAULT_BOLD
            setOnClickListener {
                val code = codeInput.text.toString().trim()
                // Only a minimum length is enforced; the numeric input type limits characters, but
                // longer codes are still sent to the server.
                if (code.length < 6) { toast("Введите 6-значный код"); return@setOnClickListener }
                bindDevice(JSONObject().put("code", code))
            }
        }, lpMarginTop(18))

        // Email fallback
        card.addView(TextView(this).apply {
            text = "— или по Email —"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#8A93A6")); setPadding(0, 28, 0, 20)
        })
        val emailInput = EditText(this).apply {
            hint = "Email"; setHintTextColor(Color.parseColor("#6B7385")); setTextColor(Color.WHITE)
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setBackgroundColor(Color.parseColor("#232733")); setPadding(28, 22, 28, 22)
        }
        card.addView(emailInput)
        val passInput = EditText(this).apply {
            hint = ""; setHintTextColor(Color.parseColor("#6B7385")); setTextColor(Color.WHITE)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setBackgroundColor(Color.parseColor("#232733")); setPadding(28, 22, 28, 22)
        }
        card.addView(passInput, lpMarginTop(14))
        card.addView(Button(this).apply {
            text = "Войти по Email"; setTextColor(Color.WHITE)
            background = btnBg("#1E63D6"); typeface = Typeface.DEFAULT_BOLD
            setOnClickListener {
                // No local validation here; empty fields go to the server and any error message
                // returns as a toast from bindDevice.
                bindDevice(JSONObject().put("email", emailInput.text.toString().trim()).put("password", passInput.text.toString()))
            }
        }, lpMarginTop(18))
        card.addView(Button(this).apply {
            text = "Бот"; setTextColor(Color.parseColor("#4FC3F7"))
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BOT_URL))) }
        }, lpMarginTop(16))
        rootContainer.addView(card)
    }

    /**
     * Rebuilds the main screen and reassigns every view field, so earlier references become
     * detached views.
     */
    private fun renderMain() {
        rootContainer.removeAllViews()
        rootContainer.addView(headerView())

        // Баннер обновления (скрыт по умолчанию, показывается при наличии новой версии).
        updateBtn = Button(this).apply {
            // Hidden until checkUpdateAsync finds a newer version; because this button is
            // recreated on each render, a screen rebuilt after login starts with the banner
            // hidden, and only onCreate starts a check.
            visibility = View.GONE
            setTextColor(Color.parseColor("#0F1115"))
            background = btnBg("#FFB300"); typeface = Typeface.DEFAULT_BOLD
        }
        rootContainer.addView(updateBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = 16 })

        val stCard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = cardBg(); setPadding(36, 32, 36, 32) }
        statusText = TextView(this).apply { text = ""; textSize = 22f; setTextColor(Color.parseColor("#8A93A6")); typeface = Typeface.DEFAULT_BOLD }
        subText = TextView(this).apply { text = "Загрузка подписки..."; textSize = 13f; setTextColor(Color.parseColor("#8A93A6")); setPadding(0, 8, 0, 0) }
        stCard.addView(statusText); stCard.addView(subText)
        rootContainer.addView(stCard)

        val tCard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = cardBg(); setPadding(36, 28, 36, 28) }
        // Defaults are VPN off, AI on, protection off; the switch listener and startVpnService use
        // the same fallbacks so a missing value behaves identically everywhere.
        swVpn = makeSwitch("Основной VPN", "Весь зарубежный трафик через туннель", prefs.getBoolean(PelriVioService.EXTRA_VPN_ON, false), false)
        swAi = makeSwitch("VPN для нейросетей", "ChatGPT, Claude, Gemini, Antigravity", prefs.getBoolean(PelriVioService.EXTRA_AI_ON, true), true)
        swAb = makeSwitch("Защита от блокировок", "Обфускация Hysteria2 для мобильных сетей", prefs.getBoolean(PelriVioService.EXTRA_AB_ON, false), false)
        tCard.addView(swVpn); tCard.addView(swAi, lpMarginTop(16)); tCard.addView(swAb, lpMarginTop(16))
        rootContainer.addView(tCard, lpMarginTop(24))

        connectBtn = Button(this).apply {
            text = ""; textSize = 16f; setTextColor(Color.parseColor("#0F1115"))
            background = btnBg("#4FC3F7"); typeface = Typeface.DEFAULT_BOLD; setPadding(24, 34, 24, 34)
            setOnClickListener { onConnectClicked() }
        }
        rootContainer.addView(connectBtn, lpMarginTop(28))

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(Button(this).apply {
            text = "Личный кабинет"; setTextColor(Color.WHITE); background = btnBg("#1E63D6")
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$API_BASE/dashboard"))) }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = 10 })
        row.addView(Button(this).apply {
            text = "Выйти"; setTextColor(Color.parseColor("#FF8A80")); background = btnBg("#2A1E22")
            setOnClickListener { logout() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 10 })
        rootContainer.addView(row, lpMarginTop(20))

        // Кнопка отправки логов администратору.
        sendLogsBtn = Button(this).apply {
            text = "Отправить логи администратору"
            setTextColor(Color.parseColor("#B0BEC5")); background = btnBg("#263238")
            setOnClickListener { sendLogsAsync() }
        }
        rootContainer.addView(sendLogsBtn, lpMarginTop(12))

        // Fills the subscription line from whatever payload is cached and syncs the button with
        // the service flag.
        renderSubLabel(); updateUiRunning(PelriVioService.running.get())
    }

    private fun makeSwitch(title: String, sub: String, checked: Boolean, accent: Boolean) =
        Switch(this).apply {
            text = "$title\n$sub"; textSize = 15f; isChecked = checked
            setTextColor(if (accent) Color.parseColor("#4FC3F7") else Color.WHITE)
            // Any switch change saves all three states together, so the stored set always matches
            // the screen.
            setOnCheckedChangeListener { _, _ ->
                prefs.edit()
                    .putBoolean(PelriVioService.EXTRA_VPN_ON, swVpn?.isChecked ?: false)
                    .putBoolean(PelriVioService.EXTRA_AI_ON, swAi?.isChecked ?: true)
                    .putBoolean(PelriVioService.EXTRA_AB_ON, swAb?.isChecked ?: false)
                    .apply()
                // While connected, a change is applied by sending ACTION_START again with the new
                // flags rather than stopping first.
                if (PelriVioService.running.get()) startVpnService()
            }
        }

    private fun lpMarginTop(px: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = px }

    /**
     * Adds device identity to the credential body: platform, a name capped at 48 characters, and
     * ANDROID_ID, with a fixed fallback when it is null.
     */
    private fun bindDevice(authBody: JSONObject) {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "android-dev"
        authBody.put("platform", "android")
        authBody.put("device_name", (Build.MANUFACTURER + " " + Build.MODEL).take(48))
        authBody.put("hardware_id", androidId)

        Thread {
            try {
                // Bind is sent without a token header; getString throws if the response lacks
                // device_token, which lands in the toast branch with nothing stored.
                val resp = httpJson("$API_BASE/api/v1/client/bind", "POST", authBody.toString(), deviceToken = null)
                val tok = resp.getString("device_token")
                val raw = resp.toString()
                // The whole bind response is cached as the config; the cache is written before the
                // token so renderMain finds a payload for the label.
                File(filesDir, "config-cache.json").writeText(raw)
                cachedPayload = raw
                prefs.edit().putString("device_token", tok).apply()
                runOnUiThread { renderMain() }
            } catch (e: Exception) {
                runOnUiThread { toast(e.message ?: "Ошибка входа") }
            }
        }.start()
    }

    private fun refreshConfigAsync() {
        // getString with a non-null default normally returns the default, so the next line's empty
        // check is what stops unbound calls.
        val tok = prefs.getString("device_token", "") ?: return
        if (tok.isEmpty()) return
        Thread {
            try {
                val resp = httpJson("$API_BASE/api/v1/client/config", "GET", null, deviceToken = tok)
                val raw = resp.toString()
                File(filesDir, "config-cache.json").writeText(raw)
                cachedPayload = raw
                // Only the label is redrawn; a running service keeps the config it was started
                // with until it is started again.
                runOnUiThread { renderSubLabel() }
            } catch (e: Exception) {
                if ((e.message ?: "").contains("", ignoreCase = true))
                    runOnUiThread { logout() }
            }
        }.start()
    }

    /**
     * Reads active, days_remaining and subscription_expires_at from the payload; 3650 or more days
     * counts as unlimited, otherwise the days and the first ten characters of the expiry, the date
     * part of an ISO-8601 timestamp, are shown. Malformed JSON leaves the label unchanged.
     */
    private fun renderSubLabel() {
        val raw = cachedPayload ?: return
        try {
            val obj = JSONObject(raw)
            if (obj.optBoolean("active", false)) {
                val days = obj.optInt("days_remaining", 0)
                val exp = obj.optString("subscription_expires_at", "").take(10)
                subText?.text = if (days >= 3650) "Подписка активна: ∞ бессрочно"
                               else "Подписка активна: " + days + "" + exp + ")"
                subText?.setTextColor(Color.parseColor("#81C784"))
            } else {
                subText?.text = "Подписка не активна — продлите в Личном кабинете"
                subText?.setTextColor(Color.parseColor("#EF9A9A"))
            }
        } catch (_: Exception) {}
    }

    /**
     * Acts as a toggle: if the service is running it sends stop; otherwise it checks cache,
     * subscription and switches before asking for VPN permission.
     */
    private fun onConnectClicked() {
        if (PelriVioService.running.get()) {
            startService(Intent(this, PelriVioService::class.java).setAction(PelriVioService.ACTION_STOP))
            return
        }
        val raw = cachedPayload
        // With no cached config a refresh is started and the user has to tap again once it
        // arrives.
        if (raw.isNullOrEmpty()) { toast("Загрузка конфигурации..."); refreshConfigAsync(); return }
        if (!JSONObject(raw).optBoolean("active", false)) {
            toast("Подписка не активна. Продлите на сайте или в боте."); return
        }
        // At least one of the main VPN or AI switches must be on; the protection switch alone does
        // not count.
        if (swVpn?.isChecked != true && swAi?.isChecked == false) {
            toast(""); return
        }
        // prepare returns an intent when the user has not yet granted VPN consent and null when
        // consent already exists.
        val prepare = VpnService.prepare(this)
        if (prepare != null) startActivityForResult(prepare, VPN_REQ) else startVpnService()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The service is started only if the consent dialog returned OK; cancelling leaves the UI
        // unchanged.
        if (requestCode == VPN_REQ && resultCode == RESULT_OK) startVpnService()
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends the current switch states and the cached JSON as extras; an empty string is passed
     * when nothing is cached.
     */
    private fun startVpnService() {
        val svc = Intent(this, PelriVioService::class.java).setAction(PelriVioService.ACTION_START)
            .putExtra(PelriVioService.EXTRA_VPN_ON, swVpn?.isChecked ?: false)
            .putExtra(PelriVioService.EXTRA_AI_ON, swAi?.isChecked ?: true)
            .putExtra(PelriVioService.EXTRA_AB_ON, swAb?.isChecked ?: false)
            .putExtra(PelriVioService.EXTRA_CONFIG_JSON, cachedPayload ?: "")
        // A service launched this way must call startForeground soon after starting, or the system
        // stops it.
        startForegroundService(svc)
    }

    private fun updateUiRunning(running: Boolean) {
        if (running) {
            statusText?.text = "Подключено ✅"; statusText?.setTextColor(Color.parseColor("#81C784"))
            connectBtn?.text = "Отключить"; connectBtn?.setTextColor(Color.WHITE)
            connectBtn?.background = btnBg("#E53935")
        } else {
            statusText?.text = ""; statusText?.setTextColor(Color.parseColor("#FFB74D"))
            connectBtn?.text = "Подключить"; connectBtn?.setTextColor(Color.parseColor("#0F1115"))
            connectBtn?.background = btnBg("#4FC3F7")
        }
    }

    /**
     * Stops the tunnel first, then removes the token and both cached copies, so the next launch
     * opens on the login screen.
     */
    private fun logout() {
        startService(Intent(this, PelriVioService::class.java).setAction(PelriVioService.ACTION_STOP))
        prefs.edit().remove("device_token").apply()
        File(filesDir, "config-cache.json").delete()
        cachedPayload = null
        renderLogin()
    }

    // ── HTTP helper ────────────────────────────────────────────────────────
    private fun httpJson(url: String, method: String, body: String?, deviceToken: String?): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method; conn.connectTimeout = 15000
        conn.readTimeout = 15000; conn.setRequestProperty("Accept", "application/json")
        // The token header is sent only when non-empty, so calls made with an empty token go out
        // unauthenticated.
        if (!deviceToken.isNullOrEmpty()) conn.setRequestProperty("X-Device-Token", deviceToken)
        if (body != null) { conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json") }
        // The body is written as UTF-8 only when present; GET calls pass null and never open the
        // output stream.
        if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Statuses of 400 and above are read from the error stream so the server's JSON error body
        // can be parsed.
        val stream: InputStream = if (code >= HttpURLConnection.HTTP_BAD_REQUEST) conn.errorStream else conn.inputStream
        val text = try { stream.bufferedReader(Charsets.UTF_8).use { it.readText() } } finally { conn.disconnect() }
        // Every response must be JSON; a non-JSON body throws JSONException, which callers handle
        // like any other failure.
        val json = JSONObject(text)
        // Errors raise ApiError with the server's detail text, e.g. a 500 response with {} yields
        // the message "HTTP 500".
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
            throw ApiError(json.optString("detail", "HTTP $code"))
        return json
    }

    // ── Обновление приложения ─────────────────────────────────────────────

    // Покомпонентное сравнение версий; недостающие или нечисловые части считаются нулём.
    private fun versionNewer(remote: String, local: String): Boolean {
        // Splits on dots and maps non-numeric parts to 0; remote "v1.2" against "1.1.0" gives
        // [1,2] vs [1,1,0], and index 1 decides true. "1.1" against "1.1.0" pads to equal and
        // returns false.
        val r = remote.trim().trimStart('v').split('.').map { it.toIntOrNull() ?: 0 }
        val l = local.trim().trimStart(*charArrayOf()).split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(r.size, l.size)) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            if (rv != lv) return rv > lv
        }
        return false
    }

    /**
     * Fetches the update manifest without a token; a missing android object ends the thread
     * quietly, and every failure is ignored so the screen is unaffected.
     */
    private fun checkUpdateAsync(){
        Thread{
            try{
                val m=httpJson(UPDATE_MANIFEST,"GET",null,null)
                val a=m.optJSONObject("android")?:return@Thread
                val ver=a.optString("version","")
                // When the manifest gives no url, the app's default APK download path is used.
                val url=a.optString("url","$API_BASE/downloads/PelriVio.apk")
                if(ver.isNotEmpty()&&versionNewer(ver,APP_VERSION)){
                    runOnUiThread{
                        updateBtn?.text="⬆ Доступно обновление v$ver — скачать APK"
                        updateBtn?.visibility=View.VISIBLE
                        updateBtn?.setOnClickListener{
                            startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))
                        }
                    }
                }
            }catch(_:Exception){}
        }.start()
    }

    // ── Отправка логов администратору ─────────────────────────────────────
    private fun readTail(f:File,maxChars:Int):String = try{
        if(!f.exists())"(файл отсутствует)"
        else{val t=f.readText();if(t.length>maxChars)t.takeLast(maxChars)else t}
    }catch(e:Exception){"(ошибка чтения: ${e.message})"}

    /**
     * The button is disabled before the thread starts and re-enabled in finally on both success
     * and failure, which prevents duplicate uploads while one is in flight.
     */
    private fun sendLogsAsync(){
        sendLogsBtn?.isEnabled=false; sendLogsBtn?.text="Отправка логов..."
        val tok=prefs.getString("device_token","")
        Thread{try{
            val sb=StringBuilder()
            sb.append("PelriVio Android v$APP_VERSION\n")
            sb.append("Device: ${Build.MANUFACTURER} ${Build.MODEL} (SDK ${Build.VERSION.SDK_INT})\n")
            sb.append("Running: ").append(PelriVioService.running.get()).append("")
                .append(prefs.getBoolean(PelriVioService.EXTRA_VPN_ON,false)).append("")
                .append(prefs.getBoolean(PelriVioService.EXTRA_AI_ON,true)).append("")
                .append(prefs.getBoolean(PelriVioService.EXTRA_AB_ON,false)).append("\n\n")
            sb.append("=== ANDROID TRACE ===\n")
            // The two tail limits cap the uploaded text at about 60,000 characters plus the short
            // header above.
            sb.append(readTail(File(filesDir,"pelrivio-android.log"),25000)).append("\n\n")
            sb.append("=== SING-BOX CORE LOG ===\n")
            sb.append(readTail(File(filesDir,"pelrivio-core.log"),35000))
            val body=JSONObject().put("platform","android").put("version",APP_VERSION)
                .put("reason","ручная отправка с Android")
                .put("device_name",(Build.MANUFACTURER+" "+Build.MODEL).take(48))
                .put("logs",sb.toString()).toString()
            // The response body is parsed only for error detection; success is judged by the
            // absence of an exception.
            httpJson("$API_BASE/api/v1/client/logs","POST",body,tok)
            runOnUiThread{toast("Логи отправлены администратору!")}
        }catch(e:Exception){
            runOnUiThread{toast("Не удалось отправить логи: ${e.message}")}
        }finally{
            runOnUiThread{sendLogsBtn?.isEnabled=true;sendLogsBtn?.text="Отправить логи администратору"}
        }}.start()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        // Request code matched in onActivityResult to recognise the VPN consent result.
        private const val VPN_REQ = 1001

        private const val API_BASE = "https://service.example"
        private const val BOT_URL = ""
        private const val APP_VERSION = "1.1.0"
        private const val UPDATE_MANIFEST = "https://service.example/downloads/manifest.json"
    }

    /**
     * Carries the server's error text as the exception message, which bindDevice and sendLogsAsync
     * show in their toasts.
     */
    private class ApiError(msg: String) : Exception(msg)
}
