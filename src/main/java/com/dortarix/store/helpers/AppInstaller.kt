/*
 * Installs and uninstalls apps through the platform PackageInstaller, suspending the caller until
 * the system sends back a final status broadcast. To install, the APK bytes are streamed into a
 * new session. A receiver for a package-specific action is then registered, and the session is
 * committed with a PendingIntent that sends that action back to this app. When user confirmation
 * is pending, the receiver starts the system's confirmation screen and keeps waiting. Any other
 * status unregisters it and resumes the coroutine. Uninstall uses the same receiver pattern but
 * returns whether the status was success, not the raw code.
 */
package com.dortarix.store.helpers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

class AppInstaller {
    companion object {
        /** Registers [receiver] so that only this app's own broadcasts may report a result. */
        private fun registerNotExported(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }

        /**
         * Returns the raw PackageInstaller status code, such as STATUS_SUCCESS, or Int.MIN_VALUE
         * when the broadcast carries no status. The continuation is resumed only from the
         * receiver's non-pending branch, never directly from this block.
         */
        suspend fun installViaPackageInstaller(
            context: Context,
            pkg: String,
            file: File
        ): Int = suspendCoroutine { continuation ->
            val packageInstaller = context.packageManager.packageInstaller
            val params =
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(pkg)
                }
            // createSession only returns an id; openSession gives the handle that the APK is
            // written into and later committed.
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            FileInputStream(file).use { input ->
                session.openWrite("install-$pkg", 0, -1).use { output ->
                    val buffer = ByteArray(65536)
                    var size: Int
                    // read returns -1 at end of stream and also sets size, so each write copies
                    // exactly the bytes read. For example, a 100000-byte file is written as 65536
                    // and then 34464 bytes.
                    while (input.read(buffer).also { size = it } != -1) {
                        output.write(buffer, 0, size)
                    }
                    // fsync makes sure the written bytes are on disk before the stream closes and
                    // the session is committed.
                    session.fsync(output)
                }
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
                    val statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
                    Timber.tag("AppInstaller").d("%s: status=%s, statusMessage=%s, packageName=%s (%s)", intent.action, status, statusMessage, packageName, pkg)
                    when (status) {
                        // The system hands over an intent for its confirmation screen. That intent
                        // needs NEW_TASK because a receiver's context is not an Activity.
                        // Returning here keeps the receiver registered for the final status.
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            val intent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                            return
                        }
                        else -> {
                            // The receiver is unregistered before resuming so that no second
                            // result reaches this continuation; resuming it twice would throw.
                            context.unregisterReceiver(this)
                            continuation.resume(status)
                        }
                    }
                }
            }

            val intentFilter = IntentFilter()
            // Adding the package name to the action keeps installs of different packages running
            // at the same time on separate receivers.
            val receiverAction = "android.intent.action.INSTALL_COMPLETE.$pkg"
            intentFilter.addAction(receiverAction)
            // The receiver is registered before commit, so it is already listening when the status
            // broadcast is sent.
            registerNotExported(context, receiver, intentFilter)

            // setPackage addresses the broadcast to this app only, which matches the not-exported
            // registration.
            val intent = Intent(receiverAction).setPackage(context.packageName)
            // The request code pkg.hashCode() keeps a separate PendingIntent per package name. On
            // Android 12 and later, FLAG_MUTABLE lets the installer add its status extras to the
            // intent.
            session.commit(
                PendingIntent.getBroadcast(
                    context, pkg.hashCode(), intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
                ).intentSender
            )
            // This closes only this app's handle; the committed session carries on under the
            // system.
            session.close()
        }

        /**
         * Returns true only for STATUS_SUCCESS. Any failure or abort status, or a broadcast with
         * no status, gives false.
         */
        suspend fun uninstallViaPackageInstaller(
            context: Context,
            pkg: String
        ): Boolean = suspendCoroutine { continuation ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
                    Timber.tag("AppInstaller").d("%s: status=%s", intent.action, status)
                    when (status) {
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            val intent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                            return
                        }
                        else -> {
                            context.unregisterReceiver(this)
                            continuation.resume(status == PackageInstaller.STATUS_SUCCESS)
                        }
                    }
                }
            }

            val intentFilter = IntentFilter()
            val receiverAction = "android.intent.action.UNINSTALL_COMPLETE.$pkg"
            intentFilter.addAction(receiverAction)
            registerNotExported(context, receiver, intentFilter)

            val intent = Intent(receiverAction).setPackage(context.packageName)
            // Uses the same package-specific action, request code and mutability rules as install,
            // but uninstall needs no session.
            val pi = PendingIntent.getBroadcast(
                context, pkg.hashCode(), intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
            )
            context.packageManager.packageInstaller.uninstall(pkg, pi.intentSender)
        }
    }
}
