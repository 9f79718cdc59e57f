package ru.velterel.timemvp.features.main.ui

/**
 * Форма «лица» для [FaceIcon].
 */
enum class FaceKind {
    /**
     * Only READY gets eye highlights and a fixed mouth; mouthStretch does not change it.
     */
    READY,
    NICE,
    SAD
}
