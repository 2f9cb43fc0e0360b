// Stand-in for ImagePicker (com.github.dhaval2404:imagepicker, not served here): opens the system gallery.
package com.github.dhaval2404.imagepicker

import android.content.Intent
import androidx.fragment.app.Fragment

class ImagePicker {

    class Builder {
        private var mimeTypes = arrayOf("image/*")

        /**
         * Ignores its argument: unlike the library, nothing is compressed or resized.
         */
        fun compress(maxSize: Int) = this

        fun maxResultSize(width: Int, height: Int) = this

        fun galleryOnly() = this

        fun galleryMimeTypes(mimeTypes: Array<String>) = apply { this.mimeTypes = mimeTypes }

        fun createIntent(onResult: (Intent) -> Unit) =
            onResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes))
    }

    companion object {
        const val RESULT_ERROR = 64

        fun with(fragment: Fragment) = Builder()

        fun getError(data: Intent?) = data?.getStringExtra("extra.error") ?: "Unknown Error!"
    }
}
