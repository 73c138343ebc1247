/*
 * Button click listener that just dismisses its dialog, whichever button fired.
 */
package com.zalrenor.geocoordenadas.fragments

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
