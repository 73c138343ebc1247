/*
 * Builds the map fragment's popup menu as one section of five items, each handing off to a
 * fragment method: stroke colour choice, removing something from the map, clearing it, measuring
 * distance and switching map type. As a Function1 on MaterialPopupMenuBuilder, an instance can
 * serve as the menu DSL's builder block.
 */
package com.zalrenor.geocoordenadas.fragments

import android.view.View
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder
import com.zalrenor.geocoordenadas.R
import top.defaults.colorpicker.ColorPickerPopup

internal class MapFragmentPopupMenuConfig(
    private val fragment: MapFragment,
    private val view: View
) : Function1<MaterialPopupMenuBuilder, Unit> {
    override fun invoke(builder: MaterialPopupMenuBuilder) {
        builder.section {
            item {
                label = fragment.getString(R.string.strokeColor)
                icon = R.drawable.ic_color
                // Opens a colour picker seeded with the current stroke colour, shown over the
                // fragment's own view rather than the view passed in.
                callback = {
                    val colorPicker = ColorPickerPopup.Builder(fragment.context)
                    colorPicker.initialColor(fragment.strokeColor)
                        .okTitle(fragment.getString(R.string.strokeColor))
                        .showIndicator(true)
                        .okTitle(fragment.getString(R.string.ok))
                        .build()
                        .show(fragment.view, object : ColorPickerPopup.ColorPickerObserver() {
                            override fun onColorPicked(color: Int) {
                                // MapClickDialogListener reads this value when it builds each new
                                // circle's options.
                                fragment.strokeColor = color
                            }
                        })
                }
            }
            item {
                label = fragment.getString(R.string.remove_from_map)
                icon = R.drawable.ic_remove_circle
                callback = { fragment.removeAnythingFromMap() }
            }
            item {
                label = fragment.getString(R.string.clear_map)
                icon = R.drawable.ic_clear
                callback = { fragment.clearMap() }
            }
            item {
                label = fragment.getString(R.string.measure_distance)
                icon = R.drawable.ic_distance
                callback = { fragment.measureDistance() }
            }
            item {
                label = fragment.getString(R.string.map_type)
                icon = R.drawable.ic_map
                // Unlike the other items, the map type chooser receives the view this config was
                // built with.
                callback = { fragment.changeMapType(view) }
            }
        }
    }
}
