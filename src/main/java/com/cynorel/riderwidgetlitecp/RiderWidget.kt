/*
 * Renders a home-screen widget showing a rider's delivery statistics, which it fetches as JSON
 * from a web API. It supports dark and light themes and picks a compact or full layout from the
 * widget's size. All settings (license id, rider id, password, theme) live in one
 * SharedPreferences file, and every render path reads them, chooses a layout through layoutId and
 * attaches the same two click targets: the root opens a login page or the settings screen, and the
 * settings button sends a theme-toggle broadcast. updateWidget first paints a loading state, then
 * requests the data, parses the peak XML embedded in it (pull parser with a regex fallback) and
 * paints the result. Lifecycle callbacks and the theme toggle repaint at once and hand data
 * refreshes to WidgetAlarmScheduler.
 */
package com.cynorel.riderwidgetlitecp

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.io.IOException
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The provider callbacks only paint placeholders and trigger refreshes; all rendering lives in the
 * companion object, so those functions can be called without a provider instance.
 */
class RiderWidget : AppWidgetProvider() {

    companion object {
        /**
         * Endpoint that updateWidget requests, with the stored license id appended as the id query
         * parameter.
         */
        const val API_URL = "https://service-host.example/html/api/widget_coupang_t.asp"
        /**
         * One preferences file serves every widget instance, so the theme is global rather than
         * per widget.
         */
        const val PREFS_NAME = "moving_widget_prefs"
        const val KEY_LICENSE_ID = "license_id"
        const val KEY_RIDER_ID = "rider_id"
        const val KEY_PASSWORD = "password"
        const val KEY_THEME = "theme_mode"
        const val THEME_DARK = "dark"
        const val THEME_LIGHT = "light"
        /**
         * Action of the broadcast sent by the settings button; onReceive matches on exactly this
         * string.
         */
        const val ACTION_TOGGLE_THEME = "com.cynorel.riderwidget.TOGGLE_THEME"
        const val TAG = "RiderWidget"

        /**
         * Puts riderId and password into the id and pw query parameters; appendQueryParameter
         * encodes each value, so a password containing & or = still stays a single parameter.
         */
        fun buildLoginUri(riderId: String, password: String): Uri {
            return Uri.Builder()
                .scheme("https")
                .authority("service-host.example")
                .path("/html/baemin/auto_login_cp.asp")
                .appendQueryParameter("id", riderId)
                .appendQueryParameter("pw", password)
                .build()
        }

        /**
         * Any stored value other than exactly "light", including a missing key, counts as dark.
         */
        fun isLight(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_THEME, THEME_DARK) == THEME_LIGHT

        /**
         * Picks one of four layouts from the theme and the widget's current size in dp, taking the
         * larger of each min/max pair.
         */
        fun layoutId(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val theme = prefs.getString(KEY_THEME, THEME_DARK) ?: THEME_DARK
            val isLightTheme = theme == THEME_LIGHT
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // The ?: defaults apply only when the options bundle itself is null; Bundle.getInt
            // without a default returns 0 for an absent key, and a size of 0 makes the widget
            // compact.
            val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 320
            val maxWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) ?: 320
            val minHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ?: 100
            val maxHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 100
            
            // 실제 위젯 크기 (dp)
            val actualWidth = maxOf(minWidth, maxWidth)
            val actualHeight = maxOf(minHeight, maxHeight)
            
            Log.d(TAG, "layoutId: appWidgetId=$appWidgetId, minWidth=$minWidth, maxWidth=$maxWidth, minHeight=$minHeight, maxHeight=$maxHeight, currentWidth=$actualWidth, currentHeight=$actualHeight, theme=$theme")
            
            // 컴팩트한 레이아웃 사용 조건
            val isCompact = actualWidth < 325 || actualHeight < 300
            
            // 테마에 따라 레이아웃 선택
            return if (isLightTheme) {
                // A widget is compact when either dimension is small: 330×180 dp is compact
                // (height under 300), 330×320 is full, and 320×400 is compact (width under 325).
                if (isCompact) R.layout.widget_layout_light_compact else R.layout.widget_layout_light
            } else {
                if (isCompact) R.layout.widget_layout_compact else R.layout.widget_layout
            }
        }

        /**
         * Whole values print with no fraction (7.0 → "7"). Other values are rounded to three
         * decimals and then lose trailing zeros and a dangling '.', so 2.5 → "2.500" → "2.5" and
         * 2.0001 → "2.000" → "2". In a comma-decimal locale only the zeros are stripped: "2,500" →
         * "2,5".
         */
        fun formatDecimal(value: Double): String =
            if (value == value.toLong().toDouble()) value.toLong().toString()
            else String.format(Locale.getDefault(), "%.3f", value).replace(Regex("\\.?0+$"), "")

        /**
         * Paints a placeholder for one widget: "loading..." as the timestamp, both data rows
         * hidden, the fixed label shown, and both click targets attached so the widget responds
         * before any data arrives. updateAppWidget replaces the whole view set, so every render
         * must attach the pending intents again.
         */
        fun setLoadingState(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val light = isLight(context)
            val layout = layoutId(context, appWidgetManager, appWidgetId)

            val loadingViews = RemoteViews(context.packageName, layout).apply {
                setTextViewText(R.id.tv_updated, "loading...")
                setViewVisibility(R.id.row_realtime_performance, View.GONE)
                setViewVisibility(R.id.row_current_peak, View.GONE)
                setViewVisibility(R.id.tv_active_riders, View.VISIBLE)
                setTextViewText(R.id.tv_active_riders, "쿠팡")
                // The theme picks the label color; the same pair of literals is repeated in
                // applyThemeOnly, in updateWidget and in its error paths.
                val coupangColor = if (light) 0xFF0277BD.toInt() else 0xFF4FC3F7.toInt()
                setTextColor(R.id.tv_active_riders, coupangColor)
                val riderId = prefs.getString(KEY_RIDER_ID, "") ?: ""
                val pw = prefs.getString(KEY_PASSWORD, "") ?: ""
                setOnClickPendingIntent(R.id.widget_root, getWidgetClickPendingIntent(context, appWidgetId, riderId, pw))
                // 테마 전환 버튼
                val themeIntent = Intent(context, RiderWidget::class.java).apply {
                    action = ACTION_TOGGLE_THEME
                }
                // Request code appWidgetId + 1000 keeps one toggle PendingIntent per widget. It is
                // a broadcast, while the root click is an activity PendingIntent, so the two kinds
                // never collide even where the codes coincide. An explicit mutability flag is
                // mandatory from Android 12.
                val themePendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 1000,
                    themeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                setOnClickPendingIntent(R.id.btn_setting, themePendingIntent)
            }

            // Without this push the RemoteViews built above would never reach the launcher.
            appWidgetManager.updateAppWidget(appWidgetId, loadingViews)
        }

        /**
         * Uses request code appWidgetId with FLAG_UPDATE_CURRENT, so a repaint with the same
         * target reuses this widget's existing PendingIntent instead of piling up new ones.
         */
        fun getWidgetClickPendingIntent(context: Context, appWidgetId: Int, riderId: String, password: String): PendingIntent {
            // Both credentials must be non-empty to open the login page; a stored rider id with a
            // blank password still opens SettingActivity.
            val intent = if (riderId.isNotEmpty() && password.isNotEmpty()) {
                val loginUri = buildLoginUri(riderId, password)
                Intent(Intent.ACTION_VIEW, loginUri).apply {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from a widget
                    // click, not from an Activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Tries a pinned browser package first; if resolveActivity finds nothing, the
                    // package is cleared and the system picks any app that handles the https URI.
                    setPackage("com.android.chrome")
                    if (context.packageManager.resolveActivity(this, 0) == null) {
                        setPackage(null)
                    }
                }
            } else {
                Intent(context, SettingActivity::class.java).apply {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing SettingActivity to the front
                    // instead of stacking another copy over it.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            }
            return PendingIntent.getActivity(
                context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Repaints only the structure after a theme toggle: the same layout choice, hidden rows
         * and click targets as the loading state. It leaves tv_updated alone, so that view shows
         * the layout's default text until the refresh started in onReceive repaints it with data.
         */
        fun applyThemeOnly(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val light = isLight(context)
            val layout = layoutId(context, appWidgetManager, appWidgetId)

            val views = RemoteViews(context.packageName, layout).apply {
                // 테마/레이아웃 구조만 즉시 반영
                setViewVisibility(R.id.row_realtime_performance, View.GONE)
                setViewVisibility(R.id.row_current_peak, View.GONE)
                setViewVisibility(R.id.tv_active_riders, View.VISIBLE)
                setTextViewText(R.id.tv_active_riders, "쿠팡")
                val coupangColor = if (light) 0xFF0277BD.toInt() else 0xFF4FC3F7.toInt()
                setTextColor(R.id.tv_active_riders, coupangColor)

                val riderId = prefs.getString(KEY_RIDER_ID, "") ?: ""
                val pw = prefs.getString(KEY_PASSWORD, "") ?: ""
                setOnClickPendingIntent(R.id.widget_root, getWidgetClickPendingIntent(context, appWidgetId, riderId, pw))

                val themeIntent = Intent(context, RiderWidget::class.java).apply {
                    action = ACTION_TOGGLE_THEME
                }
                val themePendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 1000,
                    themeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                setOnClickPendingIntent(R.id.btn_setting, themePendingIntent)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * peakxml 파싱 결과를 담는 데이터 클래스
         */
        data class PeakXmlData(
            val realtimePerformance: String = "",      // 실시간오늘의실적
            val realtimePerformanceText: String = "",  // 실시간오늘의실적문구
            val assignedVolume: String = "",            // 배정물량
            val processedVolume: String = "",           // 처리물량
            val totalRejection: String = "",            // 총거절수
            val rejectionRate: String = "",             // 거절률
            val cancelBeforeAccept: String = "",        // 수락전취소
            val cancelAfterAccept: String = "",         // 수락후취소
            val peakName: String = "",                  // 피크명
            val peakPercent: String = "",               // 피크퍼센트
            val peakTarget: String = "",                // 피크목표
            val peakDone: String = ""                   // 피크완료
        ) {
            /**
             * 수락률 계산 (100 - 거절률)
             */
            fun getAcceptanceRate(): String {
                // A missing or non-numeric rejection rate counts as 0, giving "100.0". For example
                // "7.5" → 92.5 → "92.5", and "12" → "88.0". The default-locale format may write a
                // comma decimal, which updateWidget turns back into a dot before comparing.
                return try {
                    val rejection = rejectionRate.toDoubleOrNull() ?: 0.0
                    val acceptance = 100.0 - rejection
                    String.format(Locale.getDefault(), "%.1f", acceptance)
                } catch (e: Exception) {
                    "0.0"
                }
            }
        }

        /**
         * peakxml 파싱 함수
         * 이스케이프된 XML 문자열을 받아서 각 필드를 파싱하여 반환합니다.
         * 
         * @param escapedXml 이스케이프된 XML 문자열
         * @return 파싱된 데이터를 담은 PeakXmlData
         */
        fun parsePeakXml(escapedXml: String): PeakXmlData {
            // XML 태그 기반 파서 사용
            var data = PeakXmlData()

            // Unescapes in order: \" becomes a quote first, then \\ collapses, then the
            // two-character sequences \n, \r and \t are removed. So \\n first becomes \n and is
            // then dropped. Real newline characters are not removed; only trim strips them, and
            // only at the ends. Any exception in setup or parsing falls to the catch, which hands
            // the original input to the regex parser.
            return try {
                // 1. 문자열 이스케이프 해제 (\" -> ", \\n -> 제거 등)
                var unescaped = escapedXml
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .replace("\\n", "")
                    .replace("\\r", "")
                    .replace("\\t", "")
                    .trim()

                Log.d(TAG, "원본 peakxml: $escapedXml")
                Log.d(TAG, "이스케이프 해제 후 XML: $unescaped")

                // 2. 루트 태그 추가 (PULL 파서 처리를 위해)
                val xmlContent = if (!unescaped.startsWith("<")) {
                    "<root>$unescaped</root>"
                } else if (!unescaped.contains(">") || !unescaped.contains("</")) {
                    // Text not starting with '<' (for example "abc") is wrapped as
                    // "<root>abc</root>" so the parser has a document element. Text starting with
                    // '<' but lacking '>' or "</" is only logged and passed through unchanged; if
                    // the pull parser then throws, the regex fallback runs.
                    Log.w(TAG, "XML 형식이 올바르지 않음: $unescaped")
                    unescaped
                } else {
                    unescaped
                }

                // 3. XML 파싱
                val factory = XmlPullParserFactory.newInstance()
                // With namespace awareness on, parser.name returns the local part of a prefixed
                // tag, so a prefix would not stop a field from matching.
                factory.isNamespaceAware = true
                val parser = factory.newPullParser()
                parser.setInput(StringReader(xmlContent))

                // Remembers the latest start-tag name and gives the next non-blank text to the
                // field of that name.
                var eventType = parser.eventType
                var currentTagName = ""

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            // currentTagName is not reset on END_TAG, so non-blank text after a
                            // closing tag is credited to the last opened tag. Whitespace between
                            // tags is dropped by the emptiness check.
                            currentTagName = parser.name ?: ""
                            Log.d(TAG, "XML 태그 시작: $currentTagName")
                        }
                        XmlPullParser.TEXT -> {
                            val text = parser.text.trim()
                            if (text.isNotEmpty()) {
                                Log.d(TAG, "XML 태그 [$currentTagName] 값: $text")
                                
                                // Unknown tags are ignored. A repeated tag overwrites the earlier
                                // value, so here the last occurrence wins, while the regex
                                // fallback keeps the first.
                                when (currentTagName) {
                                    "실시간오늘의실적" -> data = data.copy(realtimePerformance = text)
                                    "실시간오늘의실적문구" -> data = data.copy(realtimePerformanceText = text)
                                    "배정물량" -> data = data.copy(assignedVolume = text)
                                    "처리물량" -> data = data.copy(processedVolume = text)
                                    "총거절수" -> data = data.copy(totalRejection = text)
                                    "거절률" -> data = data.copy(rejectionRate = text)
                                    "수락전취소" -> data = data.copy(cancelBeforeAccept = text)
                                    "수락후취소" -> data = data.copy(cancelAfterAccept = text)
                                    "피크명" -> data = data.copy(peakName = text)
                                    "피크퍼센트" -> data = data.copy(peakPercent = text)
                                    "피크목표" -> data = data.copy(peakTarget = text)
                                    "피크완료" -> data = data.copy(peakDone = text)
                                }
                            }
                        }
                        else -> {}
                    }
                    // next() resolves entity references into TEXT content, so &amp; reaches the
                    // field as &.
                    eventType = parser.next()
                }

                Log.d(TAG, "파싱 결과: $data")
                // Fields whose tag never appeared keep their "" defaults, which later hide the
                // matching rows.
                data

            } catch (e: Exception) {
                // 4. 파싱 실패 시 폴백 처리
                Log.e(TAG, "peakxml 파싱 오류: ${e.message}", e)
                // 파싱 실패 시 빈 데이터 대신 정규표현식으로 재시도
                parsePeakXmlWithRegex(escapedXml)
            }
        }
        
        // 태그 추출 헬퍼 함수 (정규표현식 폴백용)
        private fun String.matchTag(tag: String): String? {
            // The non-greedy match returns the inner text of the first element with that tag. The
            // '>' right after the name means a search for 실시간오늘의실적 does not match 실시간오늘의실적문구.
            // Without DOTALL, content holding a real line break is not matched. The tag name is
            // inserted into the pattern without escaping.
            return Regex("<$tag>(.*?)</$tag>").find(this)?.groupValues?.get(1)
        }
        
        // 백업용 정규표현식 파서
        fun parsePeakXmlWithRegex(escapedXml: String): PeakXmlData {
            var data = PeakXmlData()
            try {
                val cleaned = escapedXml
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .replace("\\n", "")
                    .replace("\\r", "")
                    .replace("\\t", "")

                data = data.copy(
                    realtimePerformance = cleaned.matchTag("실시간오늘의실적") ?: "",
                    realtimePerformanceText = cleaned.matchTag("실시간오늘의실적문구") ?: "",
                    assignedVolume = cleaned.matchTag("배정물량") ?: "",
                    processedVolume = cleaned.matchTag("처리물량") ?: "",
                    totalRejection = cleaned.matchTag("총거절수") ?: "",
                    rejectionRate = cleaned.matchTag("거절률") ?: "",
                    cancelBeforeAccept = cleaned.matchTag("수락전취소") ?: "",
                    cancelAfterAccept = cleaned.matchTag("수락후취소") ?: "",
                    peakName = cleaned.matchTag("피크명") ?: "",
                    peakPercent = cleaned.matchTag("피크퍼센트") ?: "",
                    peakTarget = cleaned.matchTag("피크목표") ?: "",
                    peakDone = cleaned.matchTag("피크완료") ?: ""
                )
                Log.d(TAG, "정규식 파싱 결과: $data")
            } catch (e: Exception) {
                Log.e(TAG, "정규식 파싱도 실패: ${e.message}", e)
            }
            return data
        }

        /**
         * Turns OkHttp's callback API into a suspend function. It returns only after one of four
         * paths has pushed a final RemoteViews and resumed the continuation once: missing license,
         * parsed response, parse or render error, or network failure.
         */
        suspend fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            suspendCoroutine<Unit> { continuation ->
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val riderId = prefs.getString(KEY_RIDER_ID, "") ?: ""
                val licenseId = prefs.getString(KEY_LICENSE_ID, "") ?: ""
                val password = prefs.getString(KEY_PASSWORD, "") ?: ""
                val light = isLight(context)
                // Theme, layout and credentials are read once here and then captured by the
                // callbacks, so the final paint uses the values from the moment of the request.
                val layout = layoutId(context, appWidgetManager, appWidgetId)
                
                Log.d(TAG, "updateWidget: appWidgetId=$appWidgetId, layout=$layout, light=$light")

                // Both pending intents are built once and reused by every end state below, so all
                // of them keep identical click targets.
                val widgetClickPendingIntent = getWidgetClickPendingIntent(context, appWidgetId, riderId, password)
                
                // 테마 전환 버튼
                val themeIntent = Intent(context, RiderWidget::class.java).apply {
                    action = ACTION_TOGGLE_THEME
                }
                val themePendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 1000, // App Widget ID + 1000 to ensure uniqueness
                    themeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // The loading view is pushed at once, and this same object is reused for the
                // missing-license message.
                val loadingViews = RemoteViews(context.packageName, layout).apply {
                    setTextViewText(R.id.tv_updated, "loading...")
                    setViewVisibility(R.id.row_realtime_performance, View.GONE)
                    setViewVisibility(R.id.row_current_peak, View.GONE)
                    setViewVisibility(R.id.tv_active_riders, View.VISIBLE)
                    setTextViewText(R.id.tv_active_riders, "쿠팡")
                    val coupangColor = if (light) 0xFF0277BD.toInt() else 0xFF4FC3F7.toInt()
                    setTextColor(R.id.tv_active_riders, coupangColor)
                    setOnClickPendingIntent(R.id.widget_root, widgetClickPendingIntent)
                    setOnClickPendingIntent(R.id.btn_setting, themePendingIntent)
                }
                appWidgetManager.updateAppWidget(appWidgetId, loadingViews)

                if (licenseId.isEmpty()) {
                    // RemoteViews applies its actions in order, so this later text replaces
                    // "loading..." when the object is pushed again.
                    loadingViews.setTextViewText(R.id.tv_updated, "라이선스 ID를 설정하세요")
                    appWidgetManager.updateAppWidget(appWidgetId, loadingViews)
                    // Each early exit must resume; otherwise the caller of updateWidget would stay
                    // suspended forever.
                    continuation.resume(Unit)
                    return@suspendCoroutine
                }
                
                // A fresh client and request are built for every refresh.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url("$API_URL?id=$licenseId")
                    .build()

                // enqueue returns at once; the callbacks run later on an OkHttp background thread,
                // and this suspension lasts until one of them resumes.
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // The body is parsed whatever the status code; an empty body or
                            // anything that isn't a JSON object makes JSONObject throw and lands
                            // in the catch below.
                            val json = response.body?.string() ?: ""
                            Log.d(TAG, "API 응답: $json")
                            val obj = JSONObject(json)

                            // The opt* defaults keep missing keys from throwing: absent counts
                            // show as 0 and absent rates show as "100.0". The rate fields are read
                            // as strings and displayed verbatim.
                            val totalCalls = obj.optInt("totalCalls", 0)
                            val todayDone = obj.optDouble("todayDone", 0.0)
                            val todayRate = obj.optString("todayRate", "100.0")
                            val todayCancel = obj.optDouble("todayCancel", 0.0)
                            val weekDone = obj.optDouble("weekDone", 0.0)
                            val weekRate = obj.optString("weekRate", "100.0")
                            val weekCancel = obj.optDouble("weekCancel", 0.0)
                            val peakxmlString = obj.optString("peakxml", "")
                            
                            // peakxml 파싱
                            val peakData = if (peakxmlString.isNotEmpty()) {
                                parsePeakXml(peakxmlString)
                            } else {
                                PeakXmlData()
                            }

                            val views = RemoteViews(context.packageName, layout).apply {
                                // "%,d" groups digits by the default locale, for example 12345 →
                                // "12,345" in an English locale.
                                setTextViewText(R.id.tv_total_calls, "%,d".format(totalCalls))
                                // Counts may be fractional: 12.0 shows as "12건" and 3.25 shows as
                                // "3.25건".
                                setTextViewText(R.id.tv_today_done, "${formatDecimal(todayDone)}건")
                                setTextViewText(R.id.tv_today_rate, "수락률 $todayRate%")
                                setTextViewText(R.id.tv_today_cancel, "거절·취소 ${formatDecimal(todayCancel)}건")
                                setTextViewText(R.id.tv_week_done, "${formatDecimal(weekDone)}건")
                                setTextViewText(R.id.tv_week_rate, "수락률 $weekRate%")
                                setTextViewText(R.id.tv_week_cancel, "거절·취소 ${formatDecimal(weekCancel)}건")
                                // 실시간 오늘의 실적 (realtime_performance 필드) - 값이 있을 때만 표시
                                if (peakData.realtimePerformance.isNotEmpty()) {
                                    setViewVisibility(R.id.row_realtime_performance, View.VISIBLE)
                                    
                                    // 컴팩트 레이아웃 여부 확인 (컴팩트에서는 라벨을 바꾸지 않음)
                                    val isWidgetCompact = (layout == R.layout.widget_layout_compact || layout == R.layout.widget_layout_light_compact)
                                    
                                    // [1] 팀진행률 라벨 설정 (Full 레이아웃에서만)
                                    if (!isWidgetCompact) {
                                        setTextViewText(R.id.tv_today_progress_label, "팀진행률")
                                        // 라벨 색상 설정
                                        val labelColor = if (light) 0xFF7B5EA7.toInt() else 0xFFB39DDB.toInt()
                                        setTextColor(R.id.tv_today_progress_label, labelColor)
                                    }
                                    
                                    // [2] 팀진행률 퍼센트 설정
                                    val rawPct = peakData.realtimePerformance // 예: "950.50"
                                    // The raw value is shown as it arrived, plus '%': "950.50" →
                                    // "950.50%", with no numeric parsing.
                                    val displayPct = "$rawPct%"
                                    setTextViewText(R.id.tv_realtime_performance_pct, displayPct)

                                    // [3] 처리/배정 건수 설정
                                    // 예: "950 / 1000건"
                                    val displayStatus = if (isWidgetCompact) {
                                        "${peakData.processedVolume}/${peakData.assignedVolume}"
                                    } else {
                                        "${peakData.processedVolume} / ${peakData.assignedVolume}건"
                                    }
                                    
                                    // The compact layout drops the spaces and unit: "950/1000"
                                    // instead of "950 / 1000건"; empty fields leave just "/".
                                    setTextViewText(R.id.tv_realtime_done_assigned, displayStatus)
                                    
                                    // [4] '팀수락률' 라벨 설정 (Full 레이아웃에서만)
                                    if (!isWidgetCompact) {
                                        setTextViewText(R.id.tv_acceptance_rate_label, "팀수락률")
                                        val labelColor = if (light) 0xFF2E7D32.toInt() else 0xFF4CAF50.toInt()
                                        setTextColor(R.id.tv_acceptance_rate_label, labelColor)
                                    }
                                    
                                    // 수락률 퍼센트 설정
                                    val acceptanceRate = peakData.getAcceptanceRate()
                                    // The acceptance rate comes from the parsed rejection rate,
                                    // not from todayRate or weekRate in the JSON.
                                    setTextViewText(R.id.tv_acceptance_rate, "$acceptanceRate%")

                                    // [5] 수락률 색상 로직 (90% 미만 빨간색)
                                    val rateValue = acceptanceRate.replace(',', '.').toDoubleOrNull() ?: 0.0
                                    val rateColor = if (rateValue < 90.0) {
                                        if (light) 0xFFC62828.toInt() else 0xFFFF5252.toInt()
                                    } else {
                                        if (light) 0xFF2E7D32.toInt() else 0xFF4CAF50.toInt()
                                    }
                                    setTextColor(R.id.tv_acceptance_rate, rateColor)
                                    val realtimePerfColor = if (light) 0xFFE65100.toInt() else 0xFF25C4C1.toInt()
                                    setTextColor(R.id.tv_realtime_performance_pct, realtimePerfColor)

                                    // [6] 나머지 건수 텍스트 색상
                                    val realtimeDoneColor = if (light) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
                                    setTextColor(R.id.tv_realtime_done_assigned, realtimeDoneColor)
                                } else {
                                    setViewVisibility(R.id.row_realtime_performance, View.GONE)
                                }

                                // 현재 피크 (peak 필드) - 피크명이 있을 때만 표시
                                if (peakData.peakName.isNotEmpty()) {
                                    setViewVisibility(R.id.row_current_peak, View.VISIBLE)
                                    setTextViewText(R.id.tv_current_peak_name, peakData.peakName)
                                    // The peak percent must be an integer string: "45" → 45, while
                                    // "45.5" or a blank value → 0 and an empty bar. ProgressBar
                                    // clamps values above the max of 100.
                                    val percent = peakData.peakPercent.toIntOrNull() ?: 0
                                    // ProgressBar 설정 (Max 100으로 가정)
                                    setProgressBar(R.id.pb_current_peak, 100, percent, false)
                                    if (percent > 0) {
                                        setProgressBar(R.id.pb_current_peak, 100, percent, false)
                                    }
                                    // Uses the same layout-based test as the realtime row, so both
                                    // rows switch form together.
                                    val isWidgetCompact = (layout == R.layout.widget_layout_compact || layout == R.layout.widget_layout_light_compact)
                                    val displayText = if (isWidgetCompact) {
                                        "${peakData.peakDone}/${peakData.peakTarget}"
                                    } else {
                                        "${peakData.peakDone} / ${peakData.peakTarget}건"
                                    }
                                    setTextViewText(R.id.tv_current_peak_done_target, displayText)
                                    val nameColor = if (light) 0xFF7B5EA7.toInt() else 0xFFB39DDB.toInt()
                                    setTextColor(R.id.tv_current_peak_name, nameColor)
                                    val doneTargetColor = if (light) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
                                    setTextColor(R.id.tv_current_peak_done_target, doneTargetColor)
                                } else {
                                    setViewVisibility(R.id.row_current_peak, View.GONE)
                                }

                                // tv_active_riders 항상 '쿠팡'으로 표기
                                setViewVisibility(R.id.tv_active_riders, View.VISIBLE)
                                setTextViewText(R.id.tv_active_riders, "쿠팡")
                                val coupangColor = if (light) 0xFF0277BD.toInt() else 0xFF4FC3F7.toInt()
                                setTextColor(R.id.tv_active_riders, coupangColor)

                                // Stamps the local time of this render in 24-hour form, for
                                // example 14:05, not a time from the server.
                                val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                                setTextViewText(R.id.tv_updated, timeFormat.format(Date()))

                                // Attached again because this RemoteViews fully replaces the
                                // loading one.
                                setOnClickPendingIntent(R.id.widget_root, widgetClickPendingIntent)
                                setOnClickPendingIntent(R.id.btn_setting, themePendingIntent)
                            }

                            // Push first, then resume, so the caller continues only after the
                            // final state is shown.
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                            continuation.resume(Unit)
                        } catch (e: Exception) {
                            Log.e(TAG, "파싱 오류: ${e.message}", e)
                            val views = RemoteViews(context.packageName, layout).apply {
                                // Shows at most the first 15 characters of the exception message;
                                // a null message appears as "오류:null".
                                setTextViewText(R.id.tv_updated, "오류:${e.message?.take(15)}")
                                setViewVisibility(R.id.row_realtime_performance, View.GONE)
                                setViewVisibility(R.id.row_current_peak, View.GONE)
                                setViewVisibility(R.id.tv_active_riders, View.VISIBLE)
                                setTextViewText(R.id.tv_active_riders, "쿠팡")
                                val coupangColor = if (light) 0xFF0277BD.toInt() else 0xFF4FC3F7.toInt()
                                setTextColor(R.id.tv_active_riders, coupangColor)
                                setOnClickPendingIntent(R.id.widget_root, widgetClickPendingIntent)
                                setOnClickPendingIntent(R.id.btn_setting, themePendingIntent)
                            }
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                            continuation.resume(Unit)
                        }
                    }

                    // Covers transport failures such as DNS errors, timeouts or refused
                    // connections; responses with HTTP error statuses go to onResponse instead.
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(TAG, "API 연결 실패: ${e.message}")
                        val views = RemoteViews(context.packageName, layout).apply {
                            setTextViewText(R.id.tv_updated, "연결 실패")
                            setViewVisibility(R.id.row_realtime_performance, View.GONE)
                            setViewVisibility(R.id.row_current_peak, View.GONE)
                            setViewVisibility(R.id.tv_active_riders, View.VISIBLE)
                            setTextViewText(R.id.tv_active_riders, "쿠팡")
                            val coupangColor = if (light) 0xFF0277BD.toInt() else 0xFF4FC3F7.toInt()
                            setTextColor(R.id.tv_active_riders, coupangColor)
                            setOnClickPendingIntent(R.id.widget_root, widgetClickPendingIntent)
                            setOnClickPendingIntent(R.id.btn_setting, themePendingIntent)
                        }
                        // Paints the same structure as the other end states, with only the
                        // timestamp text changed.
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                        continuation.resume(Unit)
                    }
                })
            }
        }
    }

    /**
     * Each id gets a synchronous placeholder here; the real data comes later through
     * WidgetAlarmScheduler, which gets scheduleImmediate and then startPeriodicUpdates, each on a
     * new instance.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { setLoadingState(context, appWidgetManager, it) }
        // 즉시 1회 백그라운드 업데이트
        WidgetAlarmScheduler(context).scheduleImmediate()
        WidgetAlarmScheduler(context).startPeriodicUpdates()
    }

    /**
     * Runs when the first instance of this widget is added.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler(context).startPeriodicUpdates()
    }

    /**
     * Runs when the last instance is removed: stops the periodic updates and calls
     * WidgetUpdateWorker.cancel.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler(context).stopPeriodicUpdates()
        WidgetUpdateWorker.cancel(context)
    }

    /**
     * The values read from newOptions are only logged; setLoadingState reads the size again
     * through appWidgetManager to choose the layout for the new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // These defaults apply only when a key is absent from newOptions.
        val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320)
        val maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320)
        val minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        val maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100)
        Log.d(TAG, "onAppWidgetOptionsChanged: appWidgetId=$appWidgetId, minWidth=$minWidth, maxWidth=$maxWidth, minHeight=$minHeight, maxHeight=$maxHeight")
        // 위젯 크기가 변경되면 레이아웃을 다시 선택하고 업데이트
        setLoadingState(context, appWidgetManager, appWidgetId)
        // 데이터 즉시 업데이트
        WidgetAlarmScheduler(context).scheduleImmediate()
    }
    
    /**
     * super runs first so standard widget broadcasts still reach onUpdate, onEnabled and the
     * others; only the toggle action is handled below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        
        if (intent.action == ACTION_TOGGLE_THEME) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val currentTheme = prefs.getString(KEY_THEME, THEME_DARK) ?: THEME_DARK
            // Anything other than exactly "dark", including "light" or an unexpected value,
            // becomes dark.
            val newTheme = if (currentTheme == THEME_DARK) THEME_LIGHT else THEME_DARK
            
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so applyThemeOnly below already reads newTheme.
            prefs.edit().putString(KEY_THEME, newTheme).apply()
            Log.d(TAG, "테마 전환: $currentTheme → $newTheme")
            
            // 이 위젯의 모든 인스턴스에 테마 즉시 반영
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, RiderWidget::class.java)
            // The theme is one shared preference, so every instance of this provider is repainted,
            // not only the one that was tapped.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            appWidgetIds.forEach { id ->
                applyThemeOnly(context, appWidgetManager, id)
            }

            // 테마만 바꾸는 상황에도 데이터 즉시 재조회
            WidgetAlarmScheduler(context).scheduleImmediate()
        }
    }
}
