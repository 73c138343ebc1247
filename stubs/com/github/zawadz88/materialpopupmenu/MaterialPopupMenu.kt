// Small working replacement for material-popup-menu: the popupMenu DSL shown through android.widget.PopupMenu.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit): MaterialPopupMenu =
    MaterialPopupMenuBuilder().apply(init).build()

class MaterialPopupMenuBuilder {
    var dropdownGravity: Int = Gravity.NO_GRAVITY
    private val sections = ArrayList<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        sections.add(SectionHolder().apply(init))
    }

    fun build() = MaterialPopupMenu(dropdownGravity, sections)
}

class SectionHolder {
    var title: String? = null
    internal val items = ArrayList<ItemHolder>()

    fun item(init: ItemHolder.() -> Unit) {
        items.add(ItemHolder().apply(init))
    }
}

class ItemHolder {
    var label: String? = null
    var icon: Int = 0
    var callback: () -> Unit = {}
}

class MaterialPopupMenu internal constructor(
    private val dropdownGravity: Int,
    private val sections: List<SectionHolder>
) {
    fun show(context: Context, anchorView: View) {
        val popup = PopupMenu(context, anchorView, dropdownGravity)
        val callbacks = HashMap<Int, () -> Unit>()
        // Each section is a menu group: its title a disabled header item, then its items.
        sections.forEachIndexed { group, section ->
            section.title?.let { popup.menu.add(group, Menu.NONE, Menu.NONE, it).isEnabled = false }
            section.items.forEach { item ->
                val id = callbacks.size + 1
                callbacks[id] = item.callback
                val menuItem = popup.menu.add(group, id, Menu.NONE, item.label)
                if (item.icon != 0) menuItem.setIcon(item.icon)
            }
        }
        // Below API 29 no item icons or group dividers show here, whereas material-popup-menu
        // draws its icons and section separators on every version.
        if (Build.VERSION.SDK_INT >= 29) {
            popup.setForceShowIcon(true)
            popup.menu.setGroupDividerEnabled(true)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            callbacks[menuItem.itemId]?.invoke()
            callbacks.containsKey(menuItem.itemId)
        }
        popup.show()
    }
}
