/*
 * Drives widget refreshes in two ways. One is an immediate one-off WorkManager job running
 * WidgetUpdateWorker. The other is a repeating AlarmManager alarm that broadcasts
 * ACTION_APPWIDGET_UPDATE, with every placed RiderWidget id, back to RiderWidget. Start and stop
 * build their PendingIntent through the same method, so the stop call finds the alarm the start
 * call set.
 */
package com.cynorel.riderwidgetlitecp

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

class WidgetAlarmScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    // 즉시 1회 백그라운드 갱신
    fun scheduleImmediate() {
        // This is not unique work, so every call queues another request and two quick calls run
        // two refreshes.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<WidgetUpdateWorker>().build())
    }

    // 배치된 모든 위젯을 주기적으로 갱신하는 반복 알람
    fun startPeriodicUpdates() {
        // ELAPSED_REALTIME does not wake a sleeping device, and the first firing comes one
        // interval from now. Since API 19 repeating alarms are inexact, so fifteen minutes is a
        // lower bound rather than an exact schedule. Setting again with an equal PendingIntent
        // replaces the alarm instead of adding a second one.
        val interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + interval,
            interval,
            updatePendingIntent()
        )
    }

    fun stopPeriodicUpdates() {
        // PendingIntent matching ignores extras, so this cancels the alarm even if the widget ids
        // have changed since it was set.
        alarmManager.cancel(updatePendingIntent())
    }

    private fun updatePendingIntent(): PendingIntent {
        // The ids are read at call time. FLAG_UPDATE_CURRENT writes them into any existing
        // matching PendingIntent, so a later start also covers widgets placed since.
        val appWidgetIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, RiderWidget::class.java))
        val intent = Intent(context, RiderWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        }
        return PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
