package com.valdarix.fling.domain.manager

import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.usecase.CoinTransactionUseCase

class DailyChallengeManager(
    private val localStorage: AppLocalStorage,
    private val coinTransactionUseCase: CoinTransactionUseCase,
)
