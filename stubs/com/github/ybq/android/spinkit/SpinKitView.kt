// Stand-in for SpinKit's SpinKitView (com.github.ybq:Android-SpinKit, not served here): a spinning ProgressBar.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Ignores SpinKit style and colour attributes.
 */
class SpinKitView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
