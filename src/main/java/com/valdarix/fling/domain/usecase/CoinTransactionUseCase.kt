package com.valdarix.fling.domain.usecase

import javax.inject.Inject

class CoinTransactionUseCase @Inject constructor()
