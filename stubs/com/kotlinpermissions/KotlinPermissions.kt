// Small working replacement for KotlinPermissions: asks for runtime permissions through a headless fragment.
package com.kotlinpermissions

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class KotlinPermissions private constructor(private val activity: FragmentActivity) {
    internal var permissions = listOf<String>()
    internal var accepted: (List<String>) -> Unit = {}
    internal var denied: (List<String>) -> Unit = {}
    internal var foreverDenied: (List<String>) -> Unit = {}

    fun permissions(vararg permissions: String) = apply { this.permissions = permissions.toList() }
    fun onAccepted(callback: (List<String>) -> Unit) = apply { accepted = callback }
    fun onDenied(callback: (List<String>) -> Unit) = apply { denied = callback }
    fun onForeverDenied(callback: (List<String>) -> Unit) = apply { foreverDenied = callback }

    fun ask() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            accepted(permissions)
            return
        }
        val fragment = PermissionsFragment()
        fragment.request = this
        fragment.missing = missing
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
    }

    companion object {
        fun with(activity: FragmentActivity) = KotlinPermissions(activity)
    }
}

/** Requests the missing permissions once added and hands the answer to the request's callbacks. */
class PermissionsFragment : Fragment() {
    internal var request: KotlinPermissions? = null
    internal var missing = listOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (request == null) {
            // Recreated without its request: nothing to answer.
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
        } else {
            requestPermissions(missing.toTypedArray(), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val asked = request ?: return
        requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
        val granted = permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }
        val denied = missing - granted
        val forever = denied.filter { !shouldShowRequestPermissionRationale(it) }
        when {
            denied.isEmpty() -> asked.accepted(asked.permissions)
            forever.isNotEmpty() -> asked.foreverDenied(forever)
            else -> asked.denied(denied)
        }
    }
}
