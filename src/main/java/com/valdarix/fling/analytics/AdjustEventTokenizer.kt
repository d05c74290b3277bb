/*
 * Looks up the tracking token for an analytics event, returning null when the event has none. It
 * checks the event's subtype first and falls back to matching its name string only when the
 * subtype gives nothing. Both lookups are pure when-expressions with no shared state. A null
 * result covers both events that are listed without a token and events that are not listed at all,
 * so callers cannot tell the two apart.
 */
package com.valdarix.fling.analytics

fun adjustTokenizer(event: AnalyticsEvent): String? {
    // The elvis operator makes a subtype match win: a listed subtype never reaches the name table,
    // even if its eventName also appears there. For example, an AppOpened event yields "4lc8mi"
    // whatever its name is.
    return tokenByEventClass(event) ?: tokenByEventName(event.eventName)
}

/**
 * Matches on the runtime class with is-checks. Any subtype not listed here, including future ones,
 * falls to else and returns null, which passes the lookup on to the name table.
 */
private fun tokenByEventClass(event: AnalyticsEvent): String? {
    return when (event) {
        is AnalyticsEvent.AppOpened -> "4lc8mi"
        is AnalyticsEvent.AdsViewed -> "1r3otx"
        is AnalyticsEvent.PlayerEpisodeStarted -> "xyzsfs"
        is AnalyticsEvent.PlayerEpisodeFinished -> "n5x42w"
        is AnalyticsEvent.ReaderEpisodeStarted -> "ijw7gb"
        is AnalyticsEvent.ReaderEpisodeFinished -> "kwf5rb"
        is AnalyticsEvent.FemaleFirstEpisodeFinished -> "f3s222"
        is AnalyticsEvent.MaleFirstEpisodeFinished -> "qux3g6"
        is AnalyticsEvent.NonBinaryFirstEpisodeFinished -> "lcoshv"
        is AnalyticsEvent.RetentionD1 -> "st0pj4"
        is AnalyticsEvent.RetentionD2 -> "9ikrfm"
        is AnalyticsEvent.RetentionD3 -> "7s6bxt"
        else -> null
    }
}

/**
 * Matching is exact, case-sensitive string equality. Entries mapped to null behave exactly like
 * the else branch, so only names with a string value produce a token. For example, "Ads_Viewed_5"
 * gives a token, but "Ads_Viewed_4" (unlisted) and "Ads_Viewed_7" (listed as null) both give null.
 */
private fun tokenByEventName(eventName: String): String? {
    return when (eventName) {
        "Ads_Viewed_1" -> null
        "Ads_Viewed_2" -> null
        "Ads_Viewed_3" -> null
        "Ads_Viewed_5" -> "he0ro9"
        "Ads_Viewed_7" -> null
        "Ads_Viewed_10" -> "6c2aw9"
        "Ads_Viewed_15" -> null
        "Ads_Viewed_20" -> "311426"
        "User_logged" -> "bktl9c"
        "Survey_Revenue_Received" -> "dgwrpg"
        "Player_Episode_Finished_3" -> null
        "Player_Episode_Finished_5" -> "i7sv37"
        "Player_Episode_Finished_7" -> null
        "Player_Episode_Finished_10" -> null
        "Player_Episode_Finished_15" -> null
        "Reader_Episode_Finished_3" -> null
        "Reader_Episode_Finished_5" -> "sz0ypi"
        "Reader_Episode_Finished_7" -> null
        "Reader_Episode_Finished_10" -> null
        "Reader_Episode_Finished_15" -> null
        "Episode_Finished_15" -> null
        "Episode_Finished_30" -> null
        "Episode_Finished_50" -> null
        "Episode_Finished_70" -> null
        "Episode_Finished_100" -> null
        "Episode_Finished_150" -> null
        "Episode_Finished_200" -> null
        "Episode_Finished_250" -> null
        "Episode_Finished_300" -> null
        "Episode_Finished_400" -> null
        "Episode_Finished_500" -> null
        "Episode_Finished_600" -> null
        "Episode_Finished_800" -> null
        "Episode_Finished_1000" -> null
        "Episode_Finished_1200" -> null
        "Episode_Finished_1500" -> null
        "Episode_Finished_2000" -> null
        "Episode_Finished_2500" -> null
        "AdRevenue_D3_Median" -> null
        "AdRevenue_D3_90P" -> null
        "Consuming_60min_Reached" -> "xl6zc4"
        "Consuming_120min_Reached" -> "yfj7wj"
        "Consuming_180min_Reached" -> "3brcar"
        "Marketing_TS_30min_d0" -> null
        "Marketing_TS_60min_d0" -> "pqtiww"
        "Marketing_TS_90min_d0" -> "8eigvu"
        "Marketing_TS_120min_d0" -> null
        "Marketing_Start_Session_3" -> null
        "Marketing_Start_Session_4" -> null
        else -> null
    }
}
