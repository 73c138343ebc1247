/*
 * Callback that SearchableDialog calls with the item the user picked.
 */
package com.zalrenor.geocoordenadas.searchdialog

interface OnSearchItemSelected {
    fun onItemSelected(searchListItem: SearchListItem)
}
