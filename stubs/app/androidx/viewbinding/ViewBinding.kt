/*
 * Stand-in for androidx.viewbinding (no reachable registry serves it): the interface that the
 * generated binding implements and the child lookup it calls.
 */
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

interface ViewBinding {
    val root: View
}

object ViewBindings {
    /** The view with [id] among the descendants of [rootView], the root itself left out. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        val group = rootView as? ViewGroup ?: return null
        for (i in 0 until group.childCount) {
            group.getChildAt(i).findViewById<T>(id)?.let { return it }
        }
        return null
    }
}
