// Small working replacement for ImagePicker: picks a picture with the platform's image chooser.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

class ImagePicker {
    class Builder(private val activity: Activity) {
        private var maxWidth = 0
        private var maxHeight = 0

        fun maxResultSize(width: Int, height: Int) = apply {
            maxWidth = width
            maxHeight = height
        }

        /**
         * Nothing here scales the picked image to maxResultSize; the sizes only travel as extras,
         * while ImagePicker itself resizes its result to fit them.
         */
        fun start() {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
            try {
                activity.startActivityForResult(intent, REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                // onActivityResult is protected: the error answer reaches it the way a result would.
                Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                    .apply { isAccessible = true }
                    .invoke(activity, REQUEST_CODE, RESULT_ERROR, Intent().putExtra(EXTRA_ERROR, "No app can pick an image"))
            }
        }
    }

    companion object {
        const val REQUEST_CODE = 2404
        const val RESULT_ERROR = 64
        const val EXTRA_ERROR = "imagepicker.error"
        const val EXTRA_MAX_WIDTH = "imagepicker.max_width"
        const val EXTRA_MAX_HEIGHT = "imagepicker.max_height"

        fun with(activity: Activity) = Builder(activity)

        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown error"
    }
}
