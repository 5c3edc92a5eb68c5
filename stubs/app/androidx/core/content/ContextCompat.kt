/*
 * Stand-in for androidx.core's ContextCompat (no reachable registry serves androidx.core): only the
 * members that the app calls, handed on to the platform's own Context methods.
 */
package androidx.core.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object ContextCompat {
    const val RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED

    @JvmStatic
    fun checkSelfPermission(ctx: Context, permission: String): Int = ctx.checkSelfPermission(permission)

    @JvmStatic
    fun registerReceiver(ctx: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(receiver, filter, flags)
        else ctx.registerReceiver(receiver, filter)
}
