/*
 * Builds the search dialog's list from item titles and keeps the filtered items, shown, in step
 * with the adapter, so a tapped position maps back to its SearchListItem.
 */
package com.zalrenor.geocoordenadas.searchdialog

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.zalrenor.geocoordenadas.R

/**
 * Lists the items' titles under a filter field; typing keeps the titles that contain the text,
 * ignoring case. Picking one calls the listener and closes the dialog.
 */
class SearchableDialog(
    private val activity: Activity,
    private val items: List<SearchListItem>,
    private val title: String,
    private val listener: OnSearchItemSelected
) {
    fun show() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_search, null)
        val filter = view.findViewById<EditText>(R.id.dialog_search_filter)
        val listView = view.findViewById<ListView>(R.id.dialog_search_list)
        // Items currently listed, in adapter order; replaced on each edit of the filter.
        var shown = items
        // A mutable copy, because the adapter's clear and addAll change the list it holds.
        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, shown.map { it.title }.toMutableList())
        listView.adapter = adapter

        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        filter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // An empty filter matches every title, since every string contains the empty
                // string.
                shown = items.filter { it.title.contains(s.toString(), ignoreCase = true) }
                adapter.clear()
                adapter.addAll(shown.map { it.title })
            }
        })
        // position indexes the adapter, which holds exactly shown's titles in the same order.
        listView.setOnItemClickListener { _, _, position, _ ->
            listener.onItemSelected(shown[position])
            dialog.dismiss()
        }
        dialog.show()
    }
}
