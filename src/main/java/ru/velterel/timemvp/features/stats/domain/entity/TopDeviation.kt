/*
 * Pairs an errorMs value with its count as a plain data class.
 */
package ru.velterel.timemvp.features.stats.domain.entity

data class TopDeviation(
    val errorMs: Double,
    val count: Int,
)
