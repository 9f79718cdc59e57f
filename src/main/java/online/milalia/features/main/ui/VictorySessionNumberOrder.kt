/*
 * Orders session statistic items by ascending number, the same comparison as SessionNumberOrder.
 */
package online.milalia.features.main.ui

private class VictorySessionNumberOrder :
    Comparator<SessionStatisticItemState> {
    override fun compare(a: SessionStatisticItemState, b: SessionStatisticItemState) =
        compareValues(a.number, b.number)
}
