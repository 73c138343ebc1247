package com.zalrenor.geocoordenadas.model

/**
 * What a tap on the map does: IDLE starts a circle, CIRCLE waits for its radius dialog, MEASURE
 * adds a point to the measured line and REMOVE removes the next tapped marker or circle.
 */
enum class MapState {
    IDLE, CIRCLE, MEASURE, REMOVE
}
