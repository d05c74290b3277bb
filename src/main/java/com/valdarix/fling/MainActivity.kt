package com.valdarix.fling

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.valdarix.fling.databinding.ActivityMainBinding
import com.valdarix.fling.domain.manager.DailyChallengeManager
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.event.PlayBookEvent
import com.valdarix.fling.event.TextEpisodeFinishedEvent
import com.valdarix.fling.feature.xdaydiscount.ui.FurryOverlays
import com.valdarix.fling.feature.xdaydiscount.ui.installFurryXdayDiscountOverlay
import com.valdarix.fling.ui.MainActivityViewModel
import com.valdarix.fling.ui.audio.PlayerSheet
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {
    lateinit var binding: ActivityMainBinding
    val viewModel: MainActivityViewModel by viewModels()
    val furryOverlays = FurryOverlays()
    val player = Player(this)

    @Inject
    lateinit var dailyChallenge: DailyChallengeManager

    /** The audio player in the activity's player sheet. */
    class Player(activity: MainActivity) : PlayerSheet(activity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        installFurryXdayDiscountOverlay(binding)
        // the recommended book of the splash, over the library, once a start (not again when re-created)
        if (savedInstanceState == null) binding.navHostFragment.getFragment<NavHostFragment>().navController.navigate(R.id.nav_splash_recommendations)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** Commands of screens that need the activity's fragment manager (dialogs that outlive their sender). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFragmentCommand(event: FragmentCommandEvent) {
        event.command(supportFragmentManager)
    }

    /** A book to listen to, from a screen without the player (recommendations). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayBook(event: PlayBookEvent) {
        player.show(event.source, true, bookId = event.bookId)
    }

    /** A chapter finished in the reader counts for the daily challenge. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTextEpisodeFinished(event: TextEpisodeFinishedEvent) = dailyChallenge.onEpisodeFinished()

    /** Keeps the window out of screenshots and screen recordings while [disable] is true. */
    fun disableScreenShot(disable: Boolean) {
        if (disable) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
