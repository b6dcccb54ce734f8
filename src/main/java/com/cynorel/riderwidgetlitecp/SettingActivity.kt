/*
 * Lets the user enter a rider ID and password, checks them against a remote login endpoint and, on
 * success, stores them in the widget's shared preferences and asks for an immediate widget
 * refresh. The save button starts doLogin, which posts the form asynchronously through OkHttp and
 * handles the JSON reply on the UI thread. An "ok" result goes to onLoginSuccess, while "select"
 * shows a partner picker whose choice calls doLogin again with a license_id. The save button stays
 * disabled from each request until a final outcome or a dialog cancel. Logout clears the stored
 * credentials and also schedules a refresh.
 */
package com.cynorel.riderwidgetlitecp

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class SettingActivity : AppCompatActivity() {

    /**
     * Created lazily on the first login, then reused by every later request from this activity.
     */
    private val client by lazy { OkHttpClient() }

    private lateinit var etId: EditText
    private lateinit var etPw: EditText
    private lateinit var btnSave: Button
    private lateinit var btnLogout: Button
    private lateinit var tvStatus: TextView
    private lateinit var prefs: SharedPreferences

    /**
     * One entry of the server's "list" array; licenseId is never empty because parsePartnerOptions
     * drops such entries.
     */
    private data class PartnerOption(
        val licenseId: String,
        val name: String,
        val code: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        etId = findViewById(R.id.et_rider_id)
        etPw = findViewById(R.id.et_password)
        btnSave = findViewById(R.id.btn_save)
        btnLogout = findViewById(R.id.btn_logout)
        tvStatus = findViewById(R.id.tv_status)
        prefs = getSharedPreferences(RiderWidget.PREFS_NAME, MODE_PRIVATE)

        /**
         * Prefills the form from preferences; keys that are missing show as empty fields.
         */
        etId.setText(prefs.getString(RiderWidget.KEY_RIDER_ID, ""))
        etPw.setText(prefs.getString(RiderWidget.KEY_PASSWORD, ""))

        btnLogout.setOnClickListener {
            // commit writes synchronously, so the credentials are already removed when the refresh
            // below is scheduled.
            prefs.edit().remove(RiderWidget.KEY_RIDER_ID).remove(RiderWidget.KEY_PASSWORD).commit()
            etId.setText("")
            etPw.setText("")
            showStatus("로그아웃 되었습니다", false)

            WidgetAlarmScheduler(applicationContext).scheduleImmediate()
        }

        btnSave.setOnClickListener {
            val id = etId.text.toString().trim()
            val pw = etPw.text.toString().trim()
            if (id.isEmpty() || pw.isEmpty()) {
                showStatus("ID와 비밀번호를 입력하세요", true)
                return@setOnClickListener
            }
            // A first attempt sends no license id; one is added only after a partner is picked.
            doLogin(id, pw, null)
        }
    }

    /**
     * An empty or null licenseId leaves the field out of the form, so the server sees a plain
     * credential check.
     */
    private fun doLogin(id: String, pw: String, licenseId: String?) {
        showStatus("확인 중...", false)
        // This blocks duplicate submissions; each final branch below turns it back on.
        btnSave.isEnabled = false

        val form = FormBody.Builder()
            .add("id", id)
            .add("pw", pw)

        if (!licenseId.isNullOrEmpty()) {
            form.add("license_id", licenseId)
        }

        val request = Request.Builder()
            .url("https://widget-service.example/html/baemin/login_widget_cp.asp")
            .post(form.build())
            .build()

        // Callbacks run on an OkHttp background thread, so every view change is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showStatus("서버 연결 실패", true)
                    btnSave.isEnabled = true
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread, because string() does blocking I/O.
                // A missing body becomes "", which makes JSONObject throw and lands in the catch
                // block.
                val resStr = response.body?.string().orEmpty()
                runOnUiThread {
                    try {
                        val json = JSONObject(resStr)
                        val result = json.optString("result")

                        when (result) {
                            "ok" -> {
                                btnSave.isEnabled = true
                                val licenseIdValue = json.optString("license_id", "")
                                val partnerName = json.optString("partner_name", "")
                                val partnerCode = json.optString("partner_code", "")
                                onLoginSuccess(id, pw, licenseIdValue, partnerName, partnerCode)
                            }

                            // The account belongs to several partners; the user must pick one
                            "select" -> {
                                // While the dialog is open the button stays disabled; the dialog's
                                // choices or the next doLogin outcome re-enable it.
                                val partners = parsePartnerOptions(json)
                                if (partners.isEmpty()) {
                                    showStatus("협력사 정보를 불러오지 못했습니다", true)
                                    btnSave.isEnabled = true
                                } else {
                                    showPartnerDialog(id, pw, partners)
                                }
                            }

                            else -> {
                                showStatus(
                                    json.optString("msg", "ID 또는 비밀번호 오류"),
                                    true
                                )
                                btnSave.isEnabled = true
                            }
                        }
                    } catch (e: Exception) {
                        // This catches replies that are not JSON, such as an error page, and logs
                        // only their first 200 characters.
                        showStatus("응답 오류 (HTTP ${response.code})", true)
                        Log.e("SettingActivity", "로그인 응답 오류 HTTP ${response.code}: ${resStr.take(200)}", e)
                        btnSave.isEnabled = true
                    }
                }
            }
        })
    }

    private fun parsePartnerOptions(json: JSONObject): List<PartnerOption> {
        // A missing or non-array "list" yields an empty list, which the caller reports as an
        // error.
        val arr = json.optJSONArray("list") ?: return emptyList()
        val partners = mutableListOf<PartnerOption>()

        for (i in 0 until arr.length()) {
            // Entries that are not objects, or whose license_id is blank after trimming, are
            // skipped. For example, [{"license_id":" "},{"license_id":"7","partner_name":"A"}]
            // gives one option with licenseId "7".
            val obj = arr.optJSONObject(i) ?: continue
            val licenseIdValue = obj.optString("license_id", "").trim()
            if (licenseIdValue.isEmpty()) continue

            partners.add(
                PartnerOption(
                    licenseId = licenseIdValue,
                    name = obj.optString("partner_name", "").trim(),
                    code = obj.optString("partner_code", "").trim()
                )
            )
        }

        return partners
    }

    private fun showPartnerDialog(
        id: String,
        pw: String,
        partners: List<PartnerOption>
    ) {
        // The reply can arrive after the activity has closed, and a dialog cannot be shown without
        // a live window.
        if (isFinishing || isDestroyed) return
        // A name "A" with code "B" gives "A (B)"; if both are empty, the label falls back to the
        // license id.
        val labels = partners.map { partner ->
            when {
                partner.name.isNotEmpty() && partner.code.isNotEmpty() ->
                    "${partner.name} (${partner.code})"
                partner.name.isNotEmpty() -> partner.name
                partner.code.isNotEmpty() -> partner.code
                else -> "라이선스 ${partner.licenseId}"
            }
        }.toTypedArray<CharSequence>()

        // Picking a row repeats the login with the same credentials plus that row's license id.
        // The cancel button and dismissal both restore the button.
        AlertDialog.Builder(this)
            .setTitle("협력사를 선택해 주세요")
            .setItems(labels) { _, which ->
                doLogin(id, pw, partners[which].licenseId)
            }
            .setNegativeButton("취소") { _, _ ->
                showStatus("협력사 선택이 취소되었습니다", true)
                btnSave.isEnabled = true
            }
            .setOnCancelListener {
                showStatus("협력사 선택이 취소되었습니다", true)
                btnSave.isEnabled = true
            }
            .show()
    }

    private fun onLoginSuccess(
        id: String,
        pw: String,
        licenseId: String,
        partnerName: String,
        partnerCode: String
    ) {
        // The license id is stored with the credentials; commit finishes before the refresh is
        // scheduled.
        prefs.edit()
            .putString(RiderWidget.KEY_RIDER_ID, id)
            .putString(RiderWidget.KEY_PASSWORD, pw)
            .putString(RiderWidget.KEY_LICENSE_ID, licenseId)
            .commit()

        // A name "A" with an empty code gives " (A)"; if both are empty, nothing is appended to
        // the message.
        val partnerLabel = when {
            partnerName.isNotEmpty() && partnerCode.isNotEmpty() -> " ($partnerName / $partnerCode)"
            partnerName.isNotEmpty() -> " ($partnerName)"
            partnerCode.isNotEmpty() -> " ($partnerCode)"
            else -> ""
        }

        showStatus("✓ 로그인 성공!$partnerLabel 위젯을 갱신합니다", false)

        WidgetAlarmScheduler(applicationContext).scheduleImmediate()
    }

    private fun showStatus(msg: String, isError: Boolean) {
        // These hex literals exceed Int's range, so they are Longs and need toInt to become ARGB
        // colors.
        tvStatus.setTextColor(if (isError) 0xFFFF5555.toInt() else 0xFF25C4C1.toInt())
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = msg
    }
}
