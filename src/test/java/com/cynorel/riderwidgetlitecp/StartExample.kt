package com.cynorel.riderwidgetlitecp

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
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

        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        println("== settings screen")
        printTexts(activity.window.decorView)

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widgetId = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        waitUntil { widgets.getViewFor(widgetId).findViewById<TextView>(R.id.tv_updated).text != "loading..." }
        println("== widget")
        printTexts(widgets.getViewFor(widgetId))
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.id != View.NO_ID) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
