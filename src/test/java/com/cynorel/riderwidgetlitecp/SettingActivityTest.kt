package com.cynorel.riderwidgetlitecp

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("moving_widget_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        startWorkManager(context)
        prefs.edit().putString("rider_id", "rider1").putString("password", "secret").putString("license_id", "L100").commit()
    }

    @Test
    fun opensWithSavedCredentialsAndLogsOut() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val etId = activity.findViewById<EditText>(R.id.et_rider_id)
        val etPw = activity.findViewById<EditText>(R.id.et_password)
        assertEquals("rider1", etId.text.toString())
        assertEquals("secret", etPw.text.toString())

        activity.findViewById<View>(R.id.btn_logout).performClick()

        assertFalse(prefs.contains("rider_id") || prefs.contains("password"))
        assertEquals("L100", prefs.getString("license_id", null))
        assertEquals("", etId.text.toString())
        assertEquals("", etPw.text.toString())
        val status = activity.findViewById<TextView>(R.id.tv_status)
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals("로그아웃 되었습니다", status.text.toString())
        val refreshes = WorkManager.getInstance(context).getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get()
        assertEquals(1, refreshes.size)
    }
}
