/*
 * Orders session statistic items by ascending number using compareValues.
 */
package online.milalia.features.main.ui

private class SessionNumberOrder :
    Comparator<SessionStatisticItemState> {
    override fun compare(a: SessionStatisticItemState, b: SessionStatisticItemState) =
        compareValues(a.number, b.number)
}
