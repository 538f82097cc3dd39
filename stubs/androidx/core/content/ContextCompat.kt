/*
 * Stand-in for the two androidx.core ContextCompat members this SDK calls (androidx.core is not
 * served here); both hand on to the framework.
 */
package androidx.core.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import java.util.concurrent.Executor

object ContextCompat {
    const val RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED

    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? =
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, flags)
        else context.registerReceiver(receiver, filter)

    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
