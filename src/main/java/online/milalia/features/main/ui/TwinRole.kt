/*
 * Declares five fixed roles: NONE, SOLO, TOP, MIDDLE and BOTTOM.
 */
package online.milalia.features.main.ui

enum class TwinRole { NONE, SOLO, TOP, MIDDLE, BOTTOM }
