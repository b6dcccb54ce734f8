/*
 * Robolectric tests of the home-screen widget from the launcher's side. Each test places
 * RiderWidget through the shadow AppWidgetManager, drives it by clicks, option broadcasts, alarms
 * or queued work, and reads the inflated views back. Background refreshes run on a fresh
 * WorkManager from startWorkManager, so checks on their results go through waitUntil, which pumps
 * the main looper. Licence figures and errors come from the HTTPS server the app calls, reached
 * through the hosts file that withServersUnreachable can empty.
 */
package com.cynorel.riderwidgetlitecp

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RiderWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val appWidgetManager = AppWidgetManager.getInstance(context)
    /**
     * createWidget makes the provider draw the widget, and getViewFor returns the view built from
     * the last update it sent.
     */
    private val widgets = shadowOf(appWidgetManager)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * This is the same store RiderWidget reads, so values committed here steer the next refresh.
     */
    private val prefs = context.getSharedPreferences(RiderWidget.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Expected root backgrounds of the dark and light themes, as ARGB ints.
     */
    private val dark = 0xFF1E1E1E.toInt()
    private val light = 0xFFF5F5F5.toInt()

    /**
     * A new WorkManager per test keeps work from earlier tests out of refreshes().
     */
    @Before
    fun setUp() = startWorkManager(context)

    private fun view(widgetId: Int, id: Int): View? = widgets.getViewFor(widgetId).findViewById(id)
    private fun text(widgetId: Int, id: Int = R.id.tv_updated) = (view(widgetId, id) as TextView).text.toString()
    /**
     * This casts the root background, so it fails unless the theme sets a plain colour.
     */
    private fun background(widgetId: Int) = (widgets.getViewFor(widgetId).background as ColorDrawable).color
    private fun refreshes() = WorkManager.getInstance(context).getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get()

    private fun texts(widgetId: Int, vararg ids: Int) = ids.map { text(widgetId, it) }
    private fun color(widgetId: Int, id: Int) = (view(widgetId, id) as TextView).currentTextColor

    /**
     * Min and max are set equal, so the widget sees one size whichever bound it reads. The Bundle
     * is returned so resize can put it in the broadcast.
     */
    private fun setSize(widgetId: Int, width: Int, height: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        appWidgetManager.updateAppWidgetOptions(widgetId, this)
    }

    private fun resize(widgetId: Int, width: Int, height: Int) {
        val options = setSize(widgetId, width, height)
        // The explicit component delivers the options-changed broadcast straight to RiderWidget,
        // as a launcher would after a resize.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .setComponent(ComponentName(context, RiderWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    @Test
    fun placingShowsLoadingThenRefreshesInTheBackground() {
        val widgetId = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        // Placing shows loading at once, before any background work. With no licence saved, the
        // refresh then ends on the set-licence prompt.
        assertEquals("loading...", text(widgetId))
        waitUntil { text(widgetId) == "라이선스 ID를 설정하세요" }
    }

    @Test
    fun periodicAlarmRefreshesEveryWidgetUntilDisabled() {
        val first = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        val second = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        // single() also proves that placing a second widget leaves one alarm, not two.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval)
        // Lets the refreshes started by placing finish first, so the light theme checked below can
        // only come from the alarm.
        waitUntil { refreshes().all { it.state == WorkInfo.State.SUCCEEDED } }

        // commit writes synchronously, so the theme is stored before the alarm's refresh reads it.
        // Both widgets turning light shows that the broadcast carries every id.
        prefs.edit().putString(RiderWidget.KEY_THEME, RiderWidget.THEME_LIGHT).commit()
        alarms.fireAlarm(alarm)
        waitUntil { listOf(first, second).all { background(it) == light && text(it) == "라이선스 ID를 설정하세요" } }

        // Only this request is still queued when the widget is disabled. The earlier ones have
        // already succeeded and cannot be cancelled, so exactly one ends as cancelled.
        WidgetAlarmScheduler(context).scheduleImmediate()
        RiderWidget().onDisabled(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(1, refreshes().count { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun settingButtonTogglesThemeAndRefreshes() {
        val widgetId = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        // With no theme saved, the widget shows the dark background.
        assertEquals(dark, background(widgetId))

        // The click stores the theme through background work, so both the preference and the
        // redraw are awaited before the colour is checked.
        view(widgetId, R.id.btn_setting)!!.performClick()
        waitUntil { prefs.getString(RiderWidget.KEY_THEME, null) == RiderWidget.THEME_LIGHT }
        waitUntil { text(widgetId) == "라이선스 ID를 설정하세요" }
        assertEquals(light, background(widgetId))

        view(widgetId, R.id.btn_setting)!!.performClick()
        waitUntil { background(widgetId) == dark }
        assertEquals(RiderWidget.THEME_DARK, prefs.getString(RiderWidget.KEY_THEME, null))
    }

    @Test
    fun tapOpensAutoLoginInChromeOrAnyBrowserElseSettings() {
        val settingsWidget = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        // Without a saved rider id and password, a tap opens SettingActivity.
        view(settingsWidget, R.id.widget_root)!!.performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)

        // With credentials saved, the tap opens a VIEW intent on buildLoginUri's address. No
        // package is pinned while the preferred browser package does not resolve.
        prefs.edit().putString(RiderWidget.KEY_RIDER_ID, "rider1").putString(RiderWidget.KEY_PASSWORD, "p&w").commit()
        val browserWidget = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        view(browserWidget, R.id.widget_root)!!.performClick()
        val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(RiderWidget.buildLoginUri("rider1", "p&w"), browser.data)
        assertNull(browser.`package`)

        val chrome = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.chrome"; name = "Main" } }
        // Registering an activity for the VIEW intent limited to that package makes it resolvable.
        // A freshly placed widget then sends the tap to that package.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, browser.data).setPackage("com.android.chrome"), chrome)
        val chromeWidget = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        view(chromeWidget, R.id.widget_root)!!.performClick()
        assertEquals("com.android.chrome", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.`package`)
    }

    @Test
    fun resizingPicksCompactLayoutUnder325By300() {
        val widgetId = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        // 325 by 300 is the smallest size still given the full layout, which has the progress
        // label. One dp narrower drops to the compact layout, which keeps the percentage but has
        // no label.
        resize(widgetId, 325, 300)
        waitUntil { view(widgetId, R.id.tv_today_progress_label) != null }
        resize(widgetId, 324, 300)
        waitUntil { view(widgetId, R.id.tv_today_progress_label) == null }
        assertNotNull(view(widgetId, R.id.tv_realtime_performance_pct))
        // The compact layout receives the refreshed text too.
        waitUntil { text(widgetId) == "라이선스 ID를 설정하세요" }
    }

    @Test
    fun refreshFillsTheFiguresOfTheSavedLicence() {
        prefs.edit().putString(RiderWidget.KEY_LICENSE_ID, "L100").commit()
        val full = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        // Only the first widget gets a size. The second has no options and shows the compact
        // layout, which the different done/target formats below confirm.
        setSize(full, 400, 400)
        val compact = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        // tv_updated shows an HH:mm time only once a refresh has filled in the figures.
        val updated = Regex("\\d\\d:\\d\\d")
        waitUntil { text(full).matches(updated) && text(compact).matches(updated) }

        assertEquals(listOf("1,520", "112건", "수락률 95.8%", "거절·취소 8건", "760건", "수락률 96.3%", "거절·취소 40건"),
            texts(full, R.id.tv_total_calls, R.id.tv_today_done, R.id.tv_today_rate, R.id.tv_today_cancel,
                R.id.tv_week_done, R.id.tv_week_rate, R.id.tv_week_cancel))
        // Traced from the server: processed 950 of assigned 1000 gives 950*100.0/1000 formatted
        // with %.2f, so the server sends 95.00 and the widget shows 95.00%.
        assertEquals(listOf("팀진행률", "95.00%", "950 / 1000건", "팀수락률", "88.0%", "점심피크", "240 / 300건"),
            texts(full, R.id.tv_today_progress_label, R.id.tv_realtime_performance_pct, R.id.tv_realtime_done_assigned,
                R.id.tv_acceptance_rate_label, R.id.tv_acceptance_rate, R.id.tv_current_peak_name, R.id.tv_current_peak_done_target))
        assertEquals(0xFFFF5252.toInt(), color(full, R.id.tv_acceptance_rate))
        // The peak percent uses integer division on the server: 240*100/300 = 80.
        assertEquals(80, (view(full, R.id.pb_current_peak) as ProgressBar).progress)
        assertEquals(listOf("950/1000", "240/300"), texts(compact, R.id.tv_realtime_done_assigned, R.id.tv_current_peak_done_target))

        // A refresh queued by hand after switching licence shows the L200 answer, with a green
        // rate and a hidden peak row.
        prefs.edit().putString(RiderWidget.KEY_LICENSE_ID, "L200").commit()
        WidgetAlarmScheduler(context).scheduleImmediate()
        waitUntil { text(full, R.id.tv_acceptance_rate) == "97.0%" }
        assertEquals(0xFF4CAF50.toInt(), color(full, R.id.tv_acceptance_rate))
        assertEquals(View.GONE, view(full, R.id.row_current_peak)!!.visibility)
    }

    @Test
    fun refreshShowsUnknownLicenceAndUnreachableServer() {
        // For an unknown licence the server answers 404 with a plain-text message, which the
        // widget shows after an error prefix while hiding the performance row.
        prefs.edit().putString(RiderWidget.KEY_LICENSE_ID, "L999").commit()
        val widgetId = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        waitUntil { text(widgetId).startsWith("오류:") }
        assertEquals(View.GONE, view(widgetId, R.id.row_realtime_performance)!!.visibility)

        // With the hosts unmapped the request cannot connect, and the widget reports this as a
        // connection failure rather than as an error answer.
        withServersUnreachable {
            WidgetAlarmScheduler(context).scheduleImmediate()
            waitUntil { text(widgetId) == "연결 실패" }
        }
    }

    @Test
    fun peakXmlThatThePullParserRefusesIsReadByTheRegexFallback() {
        // A bare & is not well-formed XML and there is no root element, so a pull parser refuses
        // this input. The fallback still yields the raw text A&B and the number as a string.
        val data = RiderWidget.parsePeakXml("<피크명>A&B</피크명><피크퍼센트>40</피크퍼센트>")
        assertEquals("A&B", data.peakName)
        assertEquals("40", data.peakPercent)
    }
}
