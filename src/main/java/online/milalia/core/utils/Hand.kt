/*
 * Two hands, each carrying its name as a string value.
 */
package online.milalia.core.utils

enum class Hand(val value: String) {
    LEFT("LEFT"),
    RIGHT("RIGHT"),
}
