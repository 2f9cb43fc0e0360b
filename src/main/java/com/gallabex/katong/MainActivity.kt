/*
 * Hosts the activity_main layout and exposes its nav_view: isShowing reports whether it is visible
 * and showBottomNavigationView makes it visible, both only after onCreate has run.
 */
package com.gallabex.katong

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity(R.layout.activity_main) {

    private lateinit var navView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navView = findViewById(R.id.nav_view)
    }

    fun isShowing() = navView.visibility == View.VISIBLE

    fun showBottomNavigationView() {
        navView.visibility = View.VISIBLE
    }
}
