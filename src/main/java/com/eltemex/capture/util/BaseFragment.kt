/*
 * Base fragment that inflates a given layout, hides the soft keyboard when paused and disposes
 * every Rx subscription that subclasses collect in disposables when it is destroyed.
 */
package com.eltemex.capture.util

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import io.reactivex.disposables.Disposable

abstract class BaseFragment(private val layout: Int) : Fragment() {

    /**
     * Subclasses in the same module add subscriptions here so onDestroy can dispose them together.
     */
    internal val disposables = ArrayList<Disposable>()

    override fun onPause() {
        val inputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        super.onPause()
    }

    override fun onDestroy() {
        disposables.forEach { disposable ->
            disposable.dispose()
        }
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached to container here; the fragment manager adds it itself.
        return inflater.inflate(layout, container, false)
    }
}
