/*
 * Theme choices, each with a fixed integer code that is compared with the stored theme preference.
 */
package com.zalrenor.geocoordenadas

enum class ThemeType(val value:Int){
    AUTO(0),
    DARK(1),
    LIGHT(2)
}
