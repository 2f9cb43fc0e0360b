/*
 * Wraps the inflated fragment_notifications view; the private constructor leaves inflate as the
 * only factory.
 */
package com.gallabex.katong.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gallabex.katong.R

// What view binding makes for fragment_notifications.xml.
class FragmentNotificationsBinding private constructor(val root: View) {

    companion object {
        /**
         * With attachToParent true, LayoutInflater returns parent itself, so root is then the
         * parent.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentNotificationsBinding(inflater.inflate(R.layout.fragment_notifications, parent, attachToParent))
    }
}
