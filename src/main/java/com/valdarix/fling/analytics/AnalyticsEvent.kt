/*
 * Models each analytics event as a fixed name plus a read-only property map that is set when the
 * event is built. Events without data are singleton objects that keep the default empty map. The
 * other events are classes whose constructor arguments become the map; book-based ones add their
 * own keys to BookMeta.properties. Enum arguments (SleepTimer, Source, FreeSubGroup) are sent by
 * their names, so the receiver only sees strings or nulls.
 */
package com.valdarix.fling.analytics

import com.valdarix.fling.abtest.FreeSubGroup

/**
 * An analytics event: its name and properties. The nested classes are the events the screens send; `book` models and
 * images of the screens are sent as they are given.
 */
open class AnalyticsEvent(val eventName: String, val properties: Map<String, Any?> = emptyMap()) {

    /**
     * Joins the name and the map's own rendering; for example PlayerPauseClick("b7", 3) prints as
     * Player_Pause_Click {book_id=b7, episode=3}, because mapOf keeps the insertion order.
     */
    override fun toString() = "$eventName $properties"

    /**
     * Only the name, PLAYER_SCREEN, reaches the event, under the source key.
     */
    enum class SleepTimer { PLAYER_SCREEN }
    /**
     * Sent as the string FULL_PLAYER, under screen in VoiceButtonClicked and under source in
     * VoicePopup_PlayingPaused.
     */
    enum class Source { FULL_PLAYER }

    /**
     * Each object is one shared instance with an empty property map, so it can be logged any
     * number of times without building anything.
     */
    object AppOpened : AnalyticsEvent("App_Opened")
    object AdsViewed : AnalyticsEvent("Ads_Viewed")
    object PlayerEpisodeStarted : AnalyticsEvent("Player_Episode_Started")
    object PlayerEpisodeFinished : AnalyticsEvent("Player_Episode_Finished")
    object FemaleFirstEpisodeFinished : AnalyticsEvent("Female_First_Episode_Finished")
    object MaleFirstEpisodeFinished : AnalyticsEvent("Male_First_Episode_Finished")
    object NonBinaryFirstEpisodeFinished : AnalyticsEvent("NonBinary_First_Episode_Finished")
    /**
     * The day is part of the event name itself; these events carry no properties at all.
     */
    object RetentionD1 : AnalyticsEvent("Retention_D1")
    object RetentionD2 : AnalyticsEvent("Retention_D2")
    object RetentionD3 : AnalyticsEvent("Retention_D3")

    // Player
    class SleepTimerStarted(source: SleepTimer, minutes: Int, mode: String) :
        AnalyticsEvent("Sleep_Timer_Started", mapOf("source" to source.name, "minutes" to minutes, "mode" to mode))
    /**
     * Carries the same source name as SleepTimerStarted but without minutes or mode.
     */
    class SleepTimerOpenClicked(source: SleepTimer) : AnalyticsEvent("Sleep_Timer_Open_Clicked", mapOf("source" to source.name))
    class PlayerOpenSpeedClicked(bookId: String) : AnalyticsEvent("Player_Open_Speed_Clicked", mapOf("book_id" to bookId))
    /**
     * The Int is sent exactly as given, with no scaling or range check.
     */
    class PlayerChangePositionClicked(progress: Int) : AnalyticsEvent("Player_Change_Position_Clicked", mapOf("progress" to progress))
    /**
     * The book is a bare id string here, sent under book_id with no title or author, unlike the
     * BookMeta-based events.
     */
    class PlayerRecommendationPlayClicked(book: String, source: String) :
        AnalyticsEvent("Player_Recommendation_Play_Clicked", mapOf("book_id" to book, "source" to source))
    class CrossPromoCloseButtonTapped(book: String, screen: String) :
        AnalyticsEvent("Cross_Promo_Close_Button_Tapped", mapOf("book_id" to book, "screen" to screen))
    /**
     * The Source parameter is named screen and is sent under the screen key, while the next event
     * sends the same enum under source.
     */
    class VoiceButtonClicked(book: String, screen: Source) :
        AnalyticsEvent("Voice_Button_Clicked", mapOf("book_id" to book, "screen" to screen.name))
    class VoicePopup_PlayingPaused(book: String, source: Source) :
        AnalyticsEvent("Voice_Popup_Playing_Paused", mapOf("book_id" to book, "source" to source.name))
    class SwitchToTextClick(book: String, episode: Int) : AnalyticsEvent("Switch_To_Text_Click", mapOf("book_id" to book, "episode" to episode))
    class PopupSwitch_PauseClick(book: String, episode: Int) :
        AnalyticsEvent("Popup_Switch_Pause_Click", mapOf("book_id" to book, "episode" to episode))
    class PlayerOpenListenChapterClicked(bookId: String) : AnalyticsEvent("Player_Open_Listen_Chapter_Clicked", mapOf("book_id" to bookId))
    class PlayerChapterScreenOpened(bookId: String) : AnalyticsEvent("Player_Chapter_Screen_Opened", mapOf("book_id" to bookId))
    class PlayerCinemaIconClicked(book: String, episode: Int) :
        AnalyticsEvent("Player_Cinema_Icon_Clicked", mapOf("book_id" to book, "episode" to episode))
    class BookRecommendationDisplayed(bookId: String) : AnalyticsEvent("Book_Recommendation_Displayed", mapOf("book_id" to bookId))
    class PlayerPauseClick(bookId: String, episode: Int) : AnalyticsEvent("Player_Pause_Click", mapOf("book_id" to bookId, "episode" to episode))
    class GiftsProgressBarClicked(hasReward: Boolean, screen: String) :
        AnalyticsEvent("Gifts_Progress_Bar_Clicked", mapOf("has_reward" to hasReward, "screen" to screen))

    // Book page and playlist
    class BookTryListen(book: BookMeta, episodeIndex: Int) : AnalyticsEvent("Book_Try_Listen", book.properties + ("episode" to episodeIndex))
    /**
     * Like every BookMeta event, the map is the book's three keys plus its own; BookMeta("b1",
     * null, null) with index 2 gives {book_id=b1, book_title=null, author_id=null, episode=2}, and
     * the nulls stay as entries.
     */
    class BookEpisodeDownloadClicked(book: BookMeta, episodeIndex: Int) :
        AnalyticsEvent("Book_Episode_Download_Clicked", book.properties + ("episode" to episodeIndex))
    class BookStartRead(book: BookMeta, episodeIndex: Int) : AnalyticsEvent("Book_Start_Read", book.properties + ("episode" to episodeIndex))
    class BookUnlockEpisode(book: BookMeta, episodeIndex: Int) :
        AnalyticsEvent("Book_Unlock_Episode", book.properties + ("episode" to episodeIndex))
    class BookPlayClicked(meta: BookMeta) : AnalyticsEvent("Book_Play_Clicked", meta.properties)
    /**
     * Adds source and episode in one map; neither clashes with book_id, book_title or author_id,
     * so no book field is replaced, since Map plus keeps the right-hand value on a clash.
     */
    class BookEpisodePlayClicked(source: String, meta: BookMeta, index: Int) :
        AnalyticsEvent("Book_Episode_Play_Clicked", meta.properties + mapOf("source" to source, "episode" to index))
    /**
     * isAllBook goes under all_book next to episode, and both keys are sent whatever the other
     * holds.
     */
    class OfflineDownloadClicked(source: String, meta: BookMeta, isAllBook: Boolean, index: Int) :
        AnalyticsEvent("Offline_Download_Clicked", meta.properties + mapOf("source" to source, "all_book" to isAllBook, "episode" to index))

    // Offers
    class PremiumOfferViewed(
        context: String, subscriptionPlan: String, price: String, hasIntroPrice: Boolean, wheelDiscount: Boolean,
        sale: Boolean, book: BookMeta?, campaignId: String, isNewTrialFlow: Boolean, isAdBreakActive: Boolean,
        adBreakType: FreeSubGroup?, isAdsPlus: Boolean,
    ) : AnalyticsEvent("Premium_Offer_Viewed", book?.properties.orEmpty() + mapOf(
        "context" to context, "subscription_plan" to subscriptionPlan, "price" to price, "has_intro_price" to hasIntroPrice,
        "wheel_discount" to wheelDiscount, "sale" to sale, "campaign_id" to campaignId, "new_trial_flow" to isNewTrialFlow,
        "ad_break" to isAdBreakActive, "ad_break_type" to adBreakType?.name, "ads_plus" to isAdsPlus,
    ))
    /**
     * Has no book properties, and every key is always present; when the caller omits fromScreen,
     * from_screen is sent as the default value.
     */
    class PremiumOfferClosed(
        offerSource: String, offerVersion: String, offerPrice: String, isDiscount: Boolean, isWelcomeBack: Boolean,
        isFreeTrial: Boolean, fromScreen: String = "",
    ) : AnalyticsEvent("Premium_Offer_Closed", mapOf(
        "offer_source" to offerSource, "offer_version" to offerVersion, "offer_price" to offerPrice, "discount" to isDiscount,
        "welcome_back" to isWelcomeBack, "free_trial" to isFreeTrial, "from_screen" to fromScreen,
    ))
    /**
     * adType?.name puts null under ad_break_type when adType is null; the key is kept with a null
     * value rather than left out.
     */
    class PremiumOfferStartClick(
        offerSource: String, offerVersion: String, offerPrice: String, isDiscount: Boolean, isWelcomeBack: Boolean,
        isAdBreak: Boolean, adType: FreeSubGroup?, isAdsPlus: Boolean, fromScreen: String = "",
    ) : AnalyticsEvent("Premium_Offer_Start_Click", mapOf(
        "offer_source" to offerSource, "offer_version" to offerVersion, "offer_price" to offerPrice, "discount" to isDiscount,
        "welcome_back" to isWelcomeBack, "ad_break" to isAdBreak, "ad_break_type" to adType?.name, "ads_plus" to isAdsPlus,
        "from_screen" to fromScreen,
    ))

    // Reader
    object ReaderCenterTapped : AnalyticsEvent("Reader_Center_Tapped")
    object ReaderPageUpTapped : AnalyticsEvent("Reader_Page_Up_Tapped")
    object ReaderPageDownTapped : AnalyticsEvent("Reader_Page_Down_Tapped")
    /**
     * Unlike the BookMeta events, the whole book object goes under a single book key, and the
     * chapter is renamed to episode.
     */
    class TextReaderFontClicked(book: Any, chapter: Int) : AnalyticsEvent("Text_Reader_Font_Clicked", mapOf("book" to book, "episode" to chapter))
    class TextReaderModeClicked(book: Any, chapter: Int, isDarkMode: Boolean) :
        AnalyticsEvent("Text_Reader_Mode_Clicked", mapOf("book" to book, "episode" to chapter, "dark_mode" to isDarkMode))
    class TextReaderSwitchClicked(book: Any, chapter: Int) :
        AnalyticsEvent("Text_Reader_Switch_Clicked", mapOf("book" to book, "episode" to chapter))
    /**
     * isClickDownloadButton is sent as download_button between book and episode.
     */
    class TextReaderEpisodesOpened(book: Any, isClickDownloadButton: Boolean, chapter: Int) :
        AnalyticsEvent("Text_Reader_Episodes_Opened", mapOf("book" to book, "download_button" to isClickDownloadButton, "episode" to chapter))
    class ReaderMenuShown(meta: BookMeta, chapter: Int) : AnalyticsEvent("Reader_Menu_Shown", meta.properties + ("episode" to chapter))
    class ReaderEpisodeUnlocked(meta: BookMeta, chapter: Int) : AnalyticsEvent("Reader_Episode_Unlocked", meta.properties + ("episode" to chapter))
    class JourneyImageClicked(image: Any) : AnalyticsEvent("Journey_Image_Clicked", mapOf("image" to image))
    /**
     * Merges the three book keys with the raw image object under image.
     */
    class JourneyImageThumbnailClicked(meta: BookMeta, image: Any) :
        AnalyticsEvent("Journey_Image_Thumbnail_Clicked", meta.properties + ("image" to image))
    /**
     * Sends two indices: currentChapter as current_episode and index as episode, so both the open
     * chapter and the tapped one appear.
     */
    class ReaderEpisodeDownloadClicked(meta: BookMeta, currentChapter: Int, index: Int) :
        AnalyticsEvent("Reader_Episode_Download_Clicked", meta.properties + mapOf("current_episode" to currentChapter, "episode" to index))
    class ReaderEpisodeViewed(meta: BookMeta, episodeIndex: Int) : AnalyticsEvent("Reader_Episode_Viewed", meta.properties + ("episode" to episodeIndex))
    /**
     * mlRecommendationSource can be null, as MlRecommendationsAnalytics.onBookListenRead returns
     * null for books not taken from a recommendation; the null is kept under ml_source.
     */
    class ReaderEpisodeStarted(meta: BookMeta, source: String, episodeIndex: Int, mlRecommendationSource: String?, isDownloaded: Boolean) :
        AnalyticsEvent("Reader_Episode_Started", meta.properties + mapOf(
            "source" to source, "episode" to episodeIndex, "ml_source" to mlRecommendationSource, "downloaded" to isDownloaded,
        ))
    /**
     * fromChapter becomes from_episode and chapter becomes episode, so the jump's start and target
     * are both recorded.
     */
    class ReaderEpisodesEpisodeClicked(meta: BookMeta, fromChapter: Int, chapter: Int) :
        AnalyticsEvent("Reader_Episodes_Episode_Clicked", meta.properties + mapOf("from_episode" to fromChapter, "episode" to chapter))
    class ReaderCloseClicked(meta: BookMeta, episodeIndex: Int) : AnalyticsEvent("Reader_Close_Clicked", meta.properties + ("episode" to episodeIndex))
    /**
     * Takes any Number (Int, Long or Double) and sends it unconverted under seconds.
     */
    class ReaderTimeSpent(meta: BookMeta, timeSpent: Number, episodeIndex: Int) :
        AnalyticsEvent("Reader_Time_Spent", meta.properties + mapOf("seconds" to timeSpent, "episode" to episodeIndex))
    /**
     * Sends the font id and the font size in sp alongside the seconds and the episode.
     */
    class ReaderEpisodeTimeSpent(book: BookMeta, secondsSpent: Number, episodeIndex: Int, fontId: String, fontSizeSp: Float) :
        AnalyticsEvent("Reader_Episode_Time_Spent", book.properties + mapOf(
            "seconds" to secondsSpent, "episode" to episodeIndex, "font" to fontId, "font_size" to fontSizeSp,
        ))
    class ReaderPreviousEpisodeClicked(meta: BookMeta, episodeIndex: Int) :
        AnalyticsEvent("Reader_Previous_Episode_Clicked", meta.properties + ("episode" to episodeIndex))
    /**
     * The index passed in, nextEpisodeIndex, is what appears under episode.
     */
    class ReaderNextEpisodeClicked(book: BookMeta, nextEpisodeIndex: Int) :
        AnalyticsEvent("Reader_Next_Episode_Clicked", book.properties + ("episode" to nextEpisodeIndex))
    /**
     * Adds three flags to the episode: has_more, short_story and next_downloaded, each sent
     * exactly as the caller gives it.
     */
    class ReaderEpisodeFinished(
        book: BookMeta, episodeIndex: Int, hasMoreEpisodes: Boolean, isShortStory: Boolean, isOfflineNextEpisodeDownloaded: Boolean,
    ) : AnalyticsEvent("Reader_Episode_Finished", book.properties + mapOf(
        "episode" to episodeIndex, "has_more" to hasMoreEpisodes, "short_story" to isShortStory,
        "next_downloaded" to isOfflineNextEpisodeDownloaded,
    ))
}
