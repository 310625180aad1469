package bridge

/** The event-reporting group of the registry: the three analytics APIs. */
object EventReportHandlers {
    @JvmStatic
    fun createHandlers(): List<ApiHandler> =
        listOf(ReportEventHandler(), SetAnalyticsUserId(), SetAnalyticsCommonProperties())
}
