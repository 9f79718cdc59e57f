/*
 * Adapts an Iterable of Doubles to a Grouping keyed by each value itself, so operations like
 * eachCount tally identical values.
 */
package online.milalia.features.stats.domain.usecase

import kotlin.collections.Grouping

internal class TopDeviationsGrouping(private val source: Iterable<Double>) : Grouping<Double, Double> {

    override fun sourceIterator(): Iterator<Double> {
        return source.iterator()
    }

    override fun keyOf(element: Double): Double {
        return element
    }
}
