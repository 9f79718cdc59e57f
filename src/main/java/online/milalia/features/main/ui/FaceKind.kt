package online.milalia.features.main.ui

// Expression drawn by FaceIcon.
enum class FaceKind { READY, NICE, SAD }
