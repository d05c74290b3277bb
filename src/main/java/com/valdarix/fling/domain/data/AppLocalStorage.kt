package com.valdarix.fling.domain.data

import android.content.SharedPreferences
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.feature.text_books.data.TextReaderFonts
import com.valdarix.fling.firerepository.pdo.ChapterPdo

/** Ads viewed in the reader in this session. */
data class AdsShownBySessionData(val count: Int = 0) {
    fun copyAndIncrementCount(adsViewed: Int) = copy(count = count + adsViewed)
}

/** Typed values kept in the app's preferences. */
class AppLocalStorage(private val prefs: SharedPreferences) {
    var lastSeenInternalAd: String?
        get() = prefs.getString("lastSeenInternalAd", null)
        set(value) = prefs.edit().putString("lastSeenInternalAd", value).apply()

    var adsShownBySessionData: AdsShownBySessionData
        get() = AdsShownBySessionData(prefs.getInt("adsShownBySession", 0))
        set(value) = prefs.edit().putInt("adsShownBySession", value.count).apply()

    var savedFontReader: TextReaderFonts
        get() = prefs.getString("savedFontReader", null).let { id -> TextReaderFonts.entries.find { it.id == id } }
            ?: TextReaderFonts.DEFAULT
        set(value) = prefs.edit().putString("savedFontReader", value.id).apply()

    /** The reader's font size as a 0..100 slider position; 50 is the default size. */
    fun getFontSize(): Int = prefs.getInt("fontSize", 50)

    var screenCastDisabled: Boolean
        get() = prefs.getBoolean("screenCastDisabled", false)
        set(value) = prefs.edit().putBoolean("screenCastDisabled", value).apply()

    var audioPlayerSwitchVoicesHintShown: Boolean
        get() = prefs.getBoolean("audioPlayerSwitchVoicesHintShown", false)
        set(value) = prefs.edit().putBoolean("audioPlayerSwitchVoicesHintShown", value).apply()

    var audioFullPlayerFeedbackContentHintShown: Boolean
        get() = prefs.getBoolean("audioFullPlayerFeedbackContentHintShown", false)
        set(value) = prefs.edit().putBoolean("audioFullPlayerFeedbackContentHintShown", value).apply()

    var freeTrialUsed: Boolean
        get() = prefs.getBoolean("freeTrialUsed", false)
        set(value) = prefs.edit().putBoolean("freeTrialUsed", value).apply()

    var textEpisodesFinished: Int
        get() = prefs.getInt("textEpisodesFinished", 0)
        set(value) = prefs.edit().putInt("textEpisodesFinished", value).apply()

    /** The free reading/listening time left, in seconds (FlingTimeBalanceManager). */
    var timeBalanceSeconds: Long
        get() = prefs.getLong("timeBalanceSeconds", FlingTimeBalanceManager.FREE_START_MINUTES * 60L)
        set(value) = prefs.edit().putLong("timeBalanceSeconds", value).apply()

    /** The crystal balance (CoinTransactionUseCase); a new user starts with 10. */
    var crystals: Int
        get() = prefs.getInt("crystals", 10)
        set(value) = prefs.edit().putInt("crystals", value).apply()

    /** The daily gifts (GiftManager): their day, the seconds read or listened that day, the claimed and let-pass gifts. */
    var giftsDay: String?
        get() = prefs.getString("giftsDay", null)
        set(value) = prefs.edit().putString("giftsDay", value).apply()

    var giftsListenedSeconds: Long
        get() = prefs.getLong("giftsListenedSeconds", 0L)
        set(value) = prefs.edit().putLong("giftsListenedSeconds", value).apply()

    var giftsClaimed: Set<Int>
        get() = ints("giftsClaimed")
        set(value) = putInts("giftsClaimed", value)

    var giftsIgnored: Set<Int>
        get() = ints("giftsIgnored")
        set(value) = putInts("giftsIgnored", value)

    /** The daily challenge (DailyChallengeManager): its day and the episodes finished that day. */
    var challengeDay: String?
        get() = prefs.getString("challengeDay", null)
        set(value) = prefs.edit().putString("challengeDay", value).apply()

    var challengeEpisodes: Int
        get() = prefs.getInt("challengeEpisodes", 0)
        set(value) = prefs.edit().putInt("challengeEpisodes", value).apply()

    /** A chapter that the content store locks and that was not unlocked with crystals ([unlockChapter]). */
    fun isChapterLocked(bookId: String, chapter: ChapterPdo) = chapter.locked && chapter.index !in ints("unlocked_$bookId")

    fun unlockChapter(bookId: String, chapter: Int) = putInts("unlocked_$bookId", ints("unlocked_$bookId") + chapter)

    private fun ints(key: String) = prefs.getStringSet(key, null).orEmpty().map { it.toInt() }.toSet()

    private fun putInts(key: String, value: Set<Int>) = prefs.edit().putStringSet(key, value.map { it.toString() }.toSet()).apply()

    fun setFontSize(progress: Int) = prefs.edit().putInt("fontSize", progress).apply()

    /** The reader's light/dark mode switched from the theme's. */
    var readerInverted: Boolean
        get() = prefs.getBoolean("readerInverted", false)
        set(value) = prefs.edit().putBoolean("readerInverted", value).apply()

    var readerInstructionClosed: Boolean
        get() = prefs.getBoolean("readerInstructionClosed", false)
        set(value) = prefs.edit().putBoolean("readerInstructionClosed", value).apply()

    /** The reader's place in a book: chapter and progress (0..1) in it. */
    fun getReaderBookmark(bookId: String): EpisodeProgress? =
        prefs.getString("readerBookmark_$bookId", null)?.split(':')?.let { EpisodeProgress(bookId, it[0].toInt(), it[1].toFloat()) }

    fun saveReaderBookmark(bookmark: EpisodeProgress) =
        prefs.edit().putString("readerBookmark_${bookmark.bookId}", "${bookmark.chapterIndex}:${bookmark.chapterProgress}").apply()

    /** The chapters of a book read to their end. */
    fun getCompletedChapters(bookId: String): Set<Int> =
        prefs.getStringSet("readerCompleted_$bookId", emptySet())!!.map { it.toInt() }.toSet()

    fun addCompletedChapter(bookId: String, chapter: Int) =
        prefs.edit().putStringSet("readerCompleted_$bookId", getCompletedChapters(bookId).map { "$it" }.toSet() + "$chapter").apply()
}
