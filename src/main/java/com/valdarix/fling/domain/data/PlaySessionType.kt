package com.valdarix.fling.domain.data

/** What a listening/reading session plays: a text book or an audio book. */
enum class PlaySessionType { Text, Audio }
