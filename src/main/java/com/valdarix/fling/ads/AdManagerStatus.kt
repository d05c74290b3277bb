package com.valdarix.fling.ads

/** Load state of the rewarded ad behind the "more minutes" buttons. */
enum class AdManagerStatus { Loading, Ready, NoFill, Error }
