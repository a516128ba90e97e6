/*
 * Static helpers called from fragments to reach the host AppCompat action bar, look up launch
 * data, find a callback owner, swap fragments, list denied permissions and route the back button.
 * Nothing is kept between calls, and each method reads only the fragment tree or activity passed
 * in. Lookups go upward from a fragment: its own arguments, then its parent fragments, then the
 * activity. handleBackPress goes the other way, from a FragmentManager down into the children of
 * each visible fragment.
 */
package com.selrodor.live.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.Keep
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.selrodor.live.fragments.BackPressHandler

@Keep
object SupportFragmentUtils {

    @Keep
    @JvmStatic
    fun getActionBar(fragment: Fragment): ActionBar? {
        // The host must be an AppCompatActivity or null; any other activity type makes this cast
        // throw, while a detached fragment simply yields null.
        val activity = fragment.activity as AppCompatActivity?
        return activity?.supportActionBar
    }

    @Keep
    fun setActionBarVisible(fragment: Fragment, visible: Boolean) {
        // A fragment that is not added has no host to act on, so the call does nothing; a host
        // without a support action bar is ignored as well.
        if (!fragment.isAdded) {
            return
        }

        val activity = fragment.activity as AppCompatActivity?
        activity?.supportActionBar?.let { if (visible) it.show() else it.hide() }
    }

    /**
     * Returns the whole Bundle that holds the key, not the value, so callers read the extra
     * themselves. The search goes through the fragment's arguments, then the parent chain
     * recursively, then the host activity's intent extras; null means no level has the key.
     */
    @Keep
    @JvmStatic
    fun findExtraInBundle(fragment: Fragment, name: String): Bundle? {
        val arguments = fragment.arguments
        if (null != arguments) {
            if (arguments.containsKey(name)) {
                return arguments
            }
        }
        var bundle: Bundle? = null
        val parent: Fragment? = fragment.parentFragment
        if (parent != null) {
            // The recursive call ends with its own check of the parent's host intent, so the
            // search reaches the activity extras from the top of the chain.
            bundle = findExtraInBundle(parent, name)
            if (bundle != null) {
                return bundle
            }
        }
        var extras: Bundle? = null
        val activity: Activity? = fragment.activity
        val intent: Intent? = activity?.intent
        if (activity != null && intent != null) {
            extras = intent.extras
        }
        if (extras != null && extras.containsKey(name)) {
            return extras
        }
        return null
    }

    @Keep
    @JvmStatic
    fun <T : Any> getListener(fragment: Fragment, clazz: Class<T>): T {
        // The required form: when neither the parent fragment nor the activity implements clazz,
        // this throws instead of returning null.
        return getOptionalListener(fragment, clazz)
                ?: throw RuntimeException("Activity must implement the interface")
    }

    /**
     * When both implement the type, the parent fragment is chosen over the activity.
     * requireActivity throws if the fragment is detached, so call this only while it is attached.
     */
    @Keep
    @JvmStatic
    fun <T : Any> getOptionalListener(fragment: Fragment, clazz: Class<T>): T? {
        val parent = fragment.parentFragment
        if (parent != null && clazz.isInstance(parent)) {
            @Suppress("UNCHECKED_CAST")
            return parent as T
        }
        return if (clazz.isInstance(fragment.requireActivity())) {
            clazz.cast(fragment.requireActivity())
        } else null
    }

    @Keep
    @JvmStatic
    fun replaceFragment(fm: FragmentManager,
                        containerId: Int,
                        fragment: Fragment,
                        fragmentTag: String?,
                        addToBackStack: Boolean) {
        val transaction = fm.beginTransaction()
        transaction.replace(containerId, fragment, fragmentTag)

        if (addToBackStack) {
            // The back-stack entry gets the same tag as its name, so popping by that name later
            // undoes this replace; a null tag gives an unnamed entry.
            transaction.addToBackStack(fragmentTag)
        }

        // commit schedules the transaction rather than running it now, so the new fragment is not
        // yet attached when this returns.
        transaction.commit()
    }

    @Keep
    @JvmStatic
    fun checkPermissions(context: Context, permissions: Array<String>): Array<String>? {
        val missing = ArrayList<String>(permissions.size)
        for (permission in permissions) {
            if(context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                missing.add(permission)
            }
        }
        // Null, not an empty array, means every permission is granted, and an empty input also
        // gives null; otherwise the denied names keep their input order.
        return if (missing.isEmpty()) null else missing.toTypedArray()
    }

    @Keep
    @JvmStatic
    fun handleBackPress(fm: FragmentManager): Boolean {
        // Each visible top-level fragment is tried in list order, and the first one that handles
        // the press ends the loop; false lets the caller apply the default back behaviour.
        for (parentFragment in fm.fragments) {
            if (!parentFragment.isVisible) {
                continue
            }
            val childFragmentManager = parentFragment.childFragmentManager
            if (childFragmentManager.fragments.size > 0) {
                // Only the last fragment in the child list is offered the press, and it consumes
                // the press by returning true.
                val fragment =
                        childFragmentManager.fragments[childFragmentManager.fragments.size - 1]
                if (fragment is BackPressHandler) {
                    if (fragment.onBackPressed()) {
                        return true
                    }
                }
            }
            // If the child did not consume it, popping the child back stack counts as handled, so
            // the activity stays on the current screen.
            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStackImmediate()
                return true
            }
        }
        return false
    }
}
