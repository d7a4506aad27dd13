package com.jaltefen.trxbest.wallet

/** Why an imported recovery phrase or private key can't be used as typed. */
sealed interface ImportProblem {
    data class WordCount(val count: Int) : ImportProblem
    data class UnknownWord(val position: Int, val word: String) : ImportProblem
    data object Checksum : ImportProblem
    data class KeyLength(val length: Int) : ImportProblem
    data object KeyFormat : ImportProblem
}
