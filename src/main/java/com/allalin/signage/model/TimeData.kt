package com.allalin.signage.model

/**
 * Plain holder of a day number with from and to strings, kept as given.
 */
data class TimeData(
    val day: Int,
    val from: String,
    val to: String
)
