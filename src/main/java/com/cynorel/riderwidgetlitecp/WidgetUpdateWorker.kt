/*
 * Background job that redraws every placed RiderWidget once, by handing each id to
 * RiderWidget.updateWidget. It is what WidgetAlarmScheduler.scheduleImmediate queues, and cancel
 * drops such jobs by their tag.
 */
package com.cynorel.riderwidgetlitecp

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters

class WidgetUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        // WorkManager tags every request with its worker's class name
        fun cancel(context: Context) {
            // This affects only queued or running requests; finished ones keep their state.
            WorkManager.getInstance(context).cancelAllWorkByTag(WidgetUpdateWorker::class.java.name)
        }
    }

    override suspend fun doWork(): Result {
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        // The ids are looked up when the job runs, so widgets placed after queuing are included.
        // With none placed the job does nothing and still succeeds.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(applicationContext, RiderWidget::class.java))
        appWidgetIds.forEach { RiderWidget.updateWidget(applicationContext, appWidgetManager, it) }
        return Result.success()
    }
}
