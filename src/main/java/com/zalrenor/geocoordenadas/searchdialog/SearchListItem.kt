/*
 * One searchable entry: key identifies it, title is shown and filtered.
 */
package com.zalrenor.geocoordenadas.searchdialog

data class SearchListItem(val key: Int, val title: String)
