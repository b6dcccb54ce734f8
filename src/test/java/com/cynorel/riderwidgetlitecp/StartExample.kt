/*
 * Walks through the app once and prints each step. It places a widget at 400 by 400 and waits for
 * its first refresh, then logs in as rider1 in SettingActivity and waits for the widget to show
 * the refreshed figures. Each wait polls the main looper through waitUntil. printTexts dumps every
 * visible TextView that has an id, as its entry name and text.
 */
package com.cynorel.riderwidgetlitecp

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app in its host here, Robolectric, and prints what it shows: `mvn -q test -Dtest=StartExample`. */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // On a device WorkManager's startup provider does this; Robolectric creates no providers
        WorkManager.initialize(context, Configuration.Builder().build())

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        // the launcher reports the widget's size
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 400)
        })
        val updated = { widgets.getViewFor(widgetId).findViewById<TextView>(R.id.tv_updated).text.toString() }
        // Placing shows loading..., so any other text means the first refresh has finished.
        waitUntil { updated() != "loading..." }
        println("== widget before log-in")
        printTexts(widgets.getViewFor(widgetId))

        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_rider_id).setText("rider1")
        activity.findViewById<EditText>(R.id.et_password).setText("pass1")
        activity.findViewById<View>(R.id.btn_save).performClick()
        // The status shows the checking text until the server answers.
        waitUntil { activity.findViewById<TextView>(R.id.tv_status).text != "확인 중..." }
        println("== settings screen")
        printTexts(activity.window.decorView)

        // The HH:mm time appears once the refresh queued by the log-in has drawn the figures.
        waitUntil { updated().matches(Regex("\\d\\d:\\d\\d")) }
        println("== widget after log-in")
        printTexts(widgets.getViewFor(widgetId))
    }

    private fun printTexts(view: View) {
        // Skips GONE and INVISIBLE subtrees, so only what the screen shows is printed. TextViews
        // without an id are skipped too, because they have no entry name.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.id != View.NO_ID) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
