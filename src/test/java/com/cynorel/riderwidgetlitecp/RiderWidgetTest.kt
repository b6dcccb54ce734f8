package com.cynorel.riderwidgetlitecp

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RiderWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun setUp() = startWorkManager(context)

    private fun text(widgetId: Int, id: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(id).text.toString()

    @Test
    fun placingShowsLoadingThenRefreshesInTheBackground() {
        val widgetId = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        assertEquals("loading...", text(widgetId, R.id.tv_updated))
        waitUntil { text(widgetId, R.id.tv_updated) == "라이선스 ID를 설정하세요" }
    }
}
