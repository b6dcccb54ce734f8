/*
 * Robolectric tests of SettingActivity, the log-in screen. They fill in the id and password, press
 * save, and read the status line, the saved preferences, the partner-choice dialog and the count
 * of queued widget refreshes. Log-in answers come from the HTTPS server over a background call, so
 * results are awaited with waitUntil while the main looper runs.
 */
package com.cynorel.riderwidgetlitecp

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The same preference file and keys that the activity and RiderWidget use, named here by
     * literal.
     */
    private val prefs = context.getSharedPreferences("moving_widget_prefs", Context.MODE_PRIVATE)
    /**
     * Status text colour for errors.
     */
    private val red = 0xFFFF5555.toInt()

    @Before
    fun setUp() = startWorkManager(context)

    /**
     * setup() takes the activity through create, start and resume, so its views are live.
     */
    private fun launch() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    private fun SettingActivity.status() = findViewById<TextView>(R.id.tv_status)
    private fun SettingActivity.saveEnabled() = findViewById<View>(R.id.btn_save).isEnabled
    /**
     * Every saved log-in or log-out queues exactly one refresh, counted here by the worker's tag.
     */
    private fun refreshes() = WorkManager.getInstance(context).getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get().size

    private fun SettingActivity.logIn(id: String, pw: String) {
        findViewById<EditText>(R.id.et_rider_id).setText(id)
        findViewById<EditText>(R.id.et_password).setText(pw)
        findViewById<View>(R.id.btn_save).performClick()
    }

    private fun partnerDialog(): AlertDialog {
        // The dialog appears only after the server answers, so it is awaited rather than read at
        // once.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun opensWithTheSavedIdAndPassword() {
        // These values are committed before launch so the fields are filled from them when the
        // activity is created.
        prefs.edit().putString("rider_id", "rider1").putString("password", "secret").commit()
        val activity = launch()
        assertEquals("rider1", activity.findViewById<EditText>(R.id.et_rider_id).text.toString())
        assertEquals("secret", activity.findViewById<EditText>(R.id.et_password).text.toString())
    }

    @Test
    fun logoutForgetsIdAndPasswordAndRefreshesTheWidget() {
        prefs.edit().putString("rider_id", "rider1").putString("password", "secret").putString("license_id", "L100").commit()
        val activity = launch()
        activity.findViewById<View>(R.id.btn_logout).performClick()

        // Log-out removes only the account; the chosen licence stays.
        assertFalse(prefs.contains("rider_id") || prefs.contains("password"))
        assertEquals("L100", prefs.getString("license_id", null))
        assertEquals("", activity.findViewById<EditText>(R.id.et_rider_id).text.toString())
        assertEquals("", activity.findViewById<EditText>(R.id.et_password).text.toString())
        assertEquals(View.VISIBLE, activity.status().visibility)
        assertEquals("로그아웃 되었습니다", activity.status().text.toString())
        assertEquals(1, refreshes())
    }

    @Test
    fun loginSavesTheAccountAndRefreshesTheWidget() {
        val activity = launch()
        // A blank password is refused at once, since the status is checked without waiting, and
        // the save button stays usable.
        activity.logIn("rider1", " ")
        assertEquals("ID와 비밀번호를 입력하세요", activity.status().text.toString())
        assertEquals(red, activity.status().currentTextColor)
        assertTrue(activity.saveEnabled())

        // Spaces round the id are trimmed before sending and saving. The server finds one licence
        // for rider1 and logs in with it, which saves L100.
        activity.logIn(" rider1 ", "pass1")
        waitUntil { activity.status().text.startsWith("✓") }
        assertEquals("✓ 로그인 성공! (한빛물류 / HB01) 위젯을 갱신합니다", activity.status().text.toString())
        assertEquals(listOf("rider1", "pass1", "L100"), listOf("rider_id", "password", "license_id").map { prefs.getString(it, null) })
        assertTrue(activity.saveEnabled())
        assertEquals(1, refreshes())
    }

    @Test
    fun severalPartnersAskForOneAndLogInWithIt() {
        val activity = launch()
        // multi owns two licences, so the server answers with a list and the activity asks which
        // one to use.
        activity.logIn("multi", "pass2")
        val dialog = partnerDialog()
        assertEquals("협력사를 선택해 주세요", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        val items = dialog.listView
        assertEquals(listOf("동부배송 (DB02)", "서부로지스 (SB03)"), (0 until items.count).map { items.adapter.getItem(it).toString() })

        // Position 1 is the second entry. The server accepts its licence because it belongs to the
        // account, so L300 is saved.
        items.performItemClick(null, 1, 1)
        waitUntil { activity.status().text.startsWith("✓") }
        assertEquals("✓ 로그인 성공! (서부로지스 / SB03) 위젯을 갱신합니다", activity.status().text.toString())
        assertEquals("L300", prefs.getString("license_id", null))
    }

    @Test
    fun cancelledChoiceOrNoPartnersLogsNobodyIn() {
        val closed = launch()
        closed.logIn("multi", "pass2")
        // The screen is closed before the answer arrives. The loop waits up to 400 × 50 ms for the
        // answer to be posted to the main looper, then asserts that it was.
        closed.finish()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        repeat(400) { if (looper.isIdle) Thread.sleep(50) }
        assertFalse("the answer has reached the closed screen", looper.isIdle)
        looper.idle()
        // Running that answer on the finished activity must show no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        val activity = launch()
        activity.logIn("multi", "pass2")
        // Cancelling the choice saves nothing and leaves save enabled.
        partnerDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { activity.status().text == "협력사 선택이 취소되었습니다" }
        assertTrue(activity.saveEnabled())

        // For an account with no licences the server sends a select answer with an empty list,
        // which is reported as partners not loaded.
        activity.logIn("nopartner", "pass3")
        waitUntil { activity.status().text == "협력사 정보를 불러오지 못했습니다" }
        assertTrue(activity.saveEnabled())
        // None of these attempts saved an account.
        assertFalse(prefs.contains("rider_id"))
    }

    @Test
    fun unreachableOrRefusedLoginSaysWhyAndAllowsAnotherTry() {
        val activity = launch()
        withServersUnreachable {
            activity.logIn("rider1", "pass1")
            waitUntil { activity.status().text == "서버 연결 실패" }
        }
        assertTrue(activity.saveEnabled())

        activity.logIn("rider1", "wrong")
        waitUntil { activity.status().text == "아이디 또는 비밀번호가 일치하지 않습니다" }
        // The server's refusal text is shown in the error colour.
        assertEquals(red, activity.status().currentTextColor)
        assertTrue(activity.saveEnabled())
        assertFalse(prefs.contains("rider_id"))
    }
}
