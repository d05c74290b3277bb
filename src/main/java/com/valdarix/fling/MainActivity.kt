package com.valdarix.fling

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdarix.fling.databinding.ActivityMainBinding
import com.valdarix.fling.ui.audio.PlayerSheet
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {
    lateinit var binding: ActivityMainBinding
    val player = Player(this)

    /** The audio player in the activity's player sheet. */
    class Player(activity: MainActivity) : PlayerSheet(activity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
