/*
 * Runs as the telecom in-call service. Each call the system adds goes into the shared registry;
 * outgoing calls open a calling screen, and ringing calls post a call notification with answer and
 * decline actions. Those actions come back into this same service as start commands (ACCEPT_CALL,
 * DECLINE_CALL, HANGUP_CALL), which act on the single call kept in activeCall and swap
 * notifications under one id. Caller names come from the device contacts first. On Android 12 and
 * later, an unmatched number is then looked up in Firestore, and the notification is reposted if
 * the call is still ringing.
 */
package com.example.bcall_default_dialer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract.PhoneLookup
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.VideoProfile
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.app.NotificationCompat
import callstate.CallRegistry
import callstate.CallServiceHolder
import com.bcall.bcallapp.R
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class CallHandlingService : InCallService() {

    /**
     * The one call the action handlers work on; each added call in the connecting or ringing state
     * replaces it.
     */
    private var activeCall: Call? = null
    /**
     * Set only by acceptCall and reset for each ringing call. The Firestore callback checks it so
     * that a late name lookup doesn't repost the ringing notification over an answered call.
     */
    private var callAccepted = false


    /**
     * Channel sound and vibration can't be changed once a channel exists, so appending the
     * creation time gives each service instance a new channel id with the settings below.
     */
    private val incomingChannelId = "incoming_call_channel" + System.currentTimeMillis()

    /**
     * The channel for this id is registered only in showOngoingCallNotification, when a call is
     * answered, not in onCreate.
     */
    private val ongoingChannelId = "incoming_call_channel_accepted" + System.currentTimeMillis()

    /**
     * Placeholder with empty name, uri and key until a ringing call sets it. acceptCall and the
     * ongoing notification read its name and key, and the outgoing path never sets it.
     */
    private var contactPerson = Person.Builder().setName("").setUri("").setKey("").build()

    companion object {
        // Incoming and ongoing notifications share this id, so each post replaces the previous one
        // and a single cancel removes whichever is showing.
        private const val NOTIFICATION_ID = 1
    }

    /**
     * Only the incoming channel is registered here, once per service creation; the ongoing channel
     * is registered later, on accept.
     */
    private fun createNotificationChannels() {
        val defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        val incomingChannel = NotificationChannel(
            incomingChannelId,
            "Incoming Call",
            NotificationManager.IMPORTANCE_MAX
        ).apply {
            description = "Incoming Call Notifications"
            enableLights(true)
            lightColor = Color.RED
            enableVibration(true)
            // The pattern alternates off and on in milliseconds: wait 0, vibrate 1000, pause 1000,
            // vibrate 1000.
            vibrationPattern = longArrayOf(0, 1000, 1000, 1000)
            // The ringtone usage attribute makes the channel's sound play as a ringtone rather
            // than as an ordinary notification sound.
            setSound(
                defaultRingtoneUri,

                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }



        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(incomingChannel)
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)

        // Clearing first means the registry holds only the newest call after this step.
        CallRegistry.calls.clear()
        CallRegistry.calls.add(call)
        CallServiceHolder.attach(this)

        // Only connecting (outgoing) and ringing (incoming) calls are handled. A call added in any
        // other state is registered but doesn't become activeCall.
        if (call.state == Call.STATE_CONNECTING) {
            activeCall = call
            // schemeSpecificPart drops the tel: scheme, so tel:5551234 gives 5551234. With no
            // contact match, that number is also used as the displayed name.
            val phoneNumber = call.details.handle.schemeSpecificPart
            val callerName = lookupDisplayName(phoneNumber) ?: phoneNumber

            startOutgoingCall(callerName, phoneNumber)
        } else if (call.state == Call.STATE_RINGING) {

            activeCall = call
            // Reset so that the Firestore repost for this ringing call isn't skipped because of an
            // earlier accepted call.
            callAccepted = false
            // A withheld number comes without a handle.
            val phoneNumber = call.details.handle?.schemeSpecificPart ?: "Unknown"
            val callerName = ""
            Toast.makeText(this, "Call from: $phoneNumber", Toast.LENGTH_SHORT).show()

            showIncomingCall(callerName, phoneNumber)
        }
    }

    /**
     * Cancels whatever notification is showing and announces the removal; activeCall isn't touched
     * here.
     */
    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
        // Receivers registered for this action learn that the call is gone; the intent carries no
        // extras.
        val intent = Intent("CALL_REMOVED")
        sendBroadcast(intent)
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Actions arrive from notification pending intents. ACCEPT_CALL from those carries
        // CALL_ACCEPTED true, so the ongoing notification is built in acceptCall and then again
        // here, and the second post replaces the first under the same id.
        if (intent?.action == "ACCEPT_CALL") {
            acceptCall()
            if (intent.getBooleanExtra("CALL_ACCEPTED", false)) {
                showOngoingCallNotification()
            }
        } else if (intent?.action == "DECLINE_CALL") {
            rejectCall()
        } else if (intent?.action == "HANGUP_CALL") {
            hangUp()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Look up a display name from Firestore based on the given phone number.
     * Uses asynchronous callback to return the result.
     */
    private fun lookupContactNames(searchPhoneNumber: String, callback: (String?) -> Unit) {
        // The document id is the phone number exactly as received, so a number stored in another
        // format finds no document.
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("contacts").document(searchPhoneNumber)

        // Both listeners run on the main thread after this method has returned, so the name
        // reaches the caller only through the callback.
        docRef.get()
            .addOnSuccessListener { document ->
                handleContactSnapshot(callback, document)
            }
            .addOnFailureListener { exception ->
                handleLookupFailure(callback, exception)
            }
    }

    private fun handleContactSnapshot(
        callback: (String?) -> Unit,

        document: DocumentSnapshot?
    ) {
        // Example: stored names [Ann, Bob, Ann] count 2, 1, 2, so Ann wins. On a tie, maxByOrNull
        // keeps the first such name, and an empty list gives null.
        val callerName = if (document != null && document.exists()) {
            // A field that isn't a list leaves contactNames null, and so the name null. The cast
            // is unchecked, so list items aren't checked to be strings here.
            val contactNames = document.get("contactNames") as? List<String>
            // Pick the name that occurs most often in the stored list
            contactNames?.maxByOrNull { name -> contactNames.count { it == name } }
        } else null
        callback(callerName)
    }

    /**
     * Any failure is reported as no name, so the caller keeps showing the number.
     */
    private fun handleLookupFailure(callback: (String?) -> Unit, exception: Exception) {

        callback(null)
    }

    private fun showIncomingCall(callerName: String, phoneNumber: String) {
        // Takes the name from the device contacts and falls back to the number. It is a var
        // because the Firestore callback may replace it.
        var finalCallerName: String = lookupDisplayName(phoneNumber) ?: phoneNumber

        // CallStyle notifications exist from Android 12 (S) onward; older versions get a custom
        // RemoteViews layout instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val answerIntent = Intent(this, CallHandlingService::class.java).apply {
                action = "ACCEPT_CALL"
                putExtra("CALL_ACCEPTED", true)
            }

            // All service intents use request code 0. They differ in action, so each gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
            val answerPendingIntent =
                PendingIntent.getService(
                    this,
                    0,
                    answerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            val declineIntent = Intent(this, CallHandlingService::class.java).apply {
                action = "DECLINE_CALL"
            }

            val declinePendingIntent = PendingIntent.getService(
                this,
                0,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            contactPerson = Person.Builder()
                .setName(finalCallerName)
                .setUri("tel:${phoneNumber}")
                .setKey(phoneNumber)
                .build()

            // Tapping the notification, or its full-screen launch, opens the incoming-call screen
            // with CALL_ACCEPTED false, meaning the call is still ringing.
            val fullScreenIntent = Intent(this, IncomingCallActivity::class.java).apply {
                putExtra("contactName", finalCallerName)
                putExtra("contactNumber", phoneNumber)
                putExtra("CALL_ACCEPTED", false)
            }

            val fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                0,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )


            // The builder is kept unbuilt so that the Firestore callback can restyle it and post
            // again.
            val notificationBuilder = Notification.Builder(this, incomingChannelId)
                .setContentIntent(fullScreenPendingIntent)
                .setSmallIcon(R.drawable.new_post)
                .setStyle(
                    Notification.CallStyle.forIncomingCall(
                        contactPerson,
                        declinePendingIntent,
                        answerPendingIntent
                    )
                )
                .setContentTitle("Incoming call")
                .setContentText("Incoming call")
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setFullScreenIntent(fullScreenPendingIntent, true)

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notificationBuilder.build())

            // Firestore is asked only when the device contacts had no match, which shows as the
            // name still equalling the number.
            if (finalCallerName == phoneNumber) {

                // The notification is posted first so the call shows at once; the callback then
                // reposts it under the same id with any name it finds, while the call still rings.
                lookupContactNames(phoneNumber)
                {
                    // Skips the repost if the user answered or the call left the ringing state
                    // while the query ran, so the ringing style can't overwrite the ongoing
                    // notification.
                    if (callAccepted || activeCall?.state != Call.STATE_RINGING) return@lookupContactNames
                    // When no name is found, the number stays as the name.
                    finalCallerName = it ?: finalCallerName

                    contactPerson = Person.Builder()
                        .setName(finalCallerName)
                        .setUri("tel:${phoneNumber}")
                        .setKey(phoneNumber)
                        .build()

                    notificationBuilder.setStyle(
                        Notification.CallStyle.forIncomingCall(
                            contactPerson,
                            declinePendingIntent,
                            answerPendingIntent
                        )
                    )

                    manager.notify(NOTIFICATION_ID, notificationBuilder.build())
                }
            }
        } else {

            // Set on this path too, so that acceptCall and the ongoing notification have the
            // caller's name and number on older versions.
            contactPerson = Person.Builder()
                .setName(finalCallerName)
                .setUri("tel:${phoneNumber}")
                .setKey(phoneNumber)
                .build()

            // Below Android 12, the full-screen intent opens the incoming-call screen. The
            // layout's Accept and Decline buttons send ACCEPT_CALL and DECLINE_CALL back to this
            // service.
            val answerIntent = Intent(this, IncomingCallActivity::class.java).apply {
                putExtra("contactName", finalCallerName)
                putExtra("contactNumber", phoneNumber)
                putExtra("CALL_ACCEPTED", false)
            }

            val answerPendingIntent =
                PendingIntent.getActivity(
                    this,
                    0,
                    answerIntent,

                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            val declineIntent = Intent(this, CallHandlingService::class.java).apply {
                action = "DECLINE_CALL"
            }
            val declinePendingIntent = PendingIntent.getService(
                this,
                0,

                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val acceptIntent = Intent(this, CallHandlingService::class.java).apply {
                action = "ACCEPT_CALL"
                putExtra("CALL_ACCEPTED", true)
            }
            val acceptPendingIntent = PendingIntent.getService(
                this, 0,
                acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val customLayout = RemoteViews(packageName, R.layout.custom_notification_layout).apply {
                setOnClickPendingIntent(R.id.btnAccept, acceptPendingIntent)
                setOnClickPendingIntent(R.id.btnDecline, declinePendingIntent)
                setTextViewText(R.id.txtContactName, finalCallerName)

            }

            // Marked ongoing so the user can't swipe the ringing notification away. No Firestore
            // lookup runs on this path, so the name stays the contacts name or the number.
            val notificationBuilder = NotificationCompat.Builder(this, incomingChannelId)
                .setSmallIcon(R.drawable.new_post)
                .setOngoing(true)
                .setContentText(finalCallerName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(customLayout)
                .setFullScreenIntent(answerPendingIntent, true)
                .build()

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notificationBuilder)
        }
    }

    /**
     * Answers audio-only and marks the call accepted so that a pending name lookup won't repost.
     * It then swaps in the ongoing notification and brings up the incoming-call screen in the
     * answered state.
     */
    private fun acceptCall() {
        activeCall?.answer(VideoProfile.STATE_AUDIO_ONLY)
        callAccepted = true
        showOngoingCallNotification()

        val incomingCallActivityIntent =
            Intent(this, IncomingCallActivity::class.java).apply {
                putExtra("contactName", contactPerson.name)
                putExtra("contactNumber", contactPerson.key)
                putExtra("CALL_ACCEPTED", true)
                // NEW_TASK is required to start an activity from a service; CLEAR_TASK replaces
                // any screens already in that task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        startActivity(incomingCallActivityIntent)
    }

    private fun rejectCall() {
        // Rejects without a text reply. The notification is cancelled here at once, and
        // onCallRemoved cancels the same id again when the call is removed.
        activeCall?.reject(false, null)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
        Toast.makeText(this, "Call Ended", Toast.LENGTH_SHORT).show()
    }

    /**
     * Look up the display name from the contacts provider based on the given phone number.
     * This uses the ContactsContract.PhoneLookup query. Make sure you have the proper permissions.
     */
    private fun lookupDisplayName(phoneNumber: String): String? {
        // Encoding keeps characters such as + and # from breaking the URI path.
        val uri = Uri.withAppendedPath(
            PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)
        )
        val projection = arrayOf(PhoneLookup.DISPLAY_NAME)
        // Reading contacts needs the contacts permission. A null cursor or one with no rows both
        // lead to null.
        val cursor = contentResolver.query(uri, projection, null, null, null)
        cursor.use { c ->
            if (c != null && c.moveToFirst()) {
                // Only the first matching row is used.
                return c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME))
            }
        }
        return null
    }

    /**
     * Passes the name and number to the outgoing-call screen; NEW_TASK is required because a
     * service has no task of its own.
     */
    private fun startOutgoingCall(name: String, phoneNumber: String) {
        val intent = Intent(this, OutgoingCallActivity::class.java).apply {
            putExtra("contactName", name)
            putExtra("contactNumber", phoneNumber)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * Both branches cancel the ringing notification, build the ongoing one, register the ongoing
     * channel and then post under the shared id. The channel only has to exist before the notify
     * at the end.
     */
    private fun showOngoingCallNotification() {
        // Declared without a value; Kotlin accepts this because each branch assigns it exactly
        // once before use.
        val manager: NotificationManager
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID)

            val hangupIntent = Intent(this, CallHandlingService::class.java).apply {
                action = "HANGUP_CALL"
            }
            val hangupPendingIntent = PendingIntent.getService(
                this,
                0,
                hangupIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val fullScreenIntent = Intent(this, IncomingCallActivity::class.java).apply {
                putExtra("contactName", contactPerson.name)
                putExtra("contactNumber", contactPerson.key)
                putExtra("CALL_ACCEPTED", true)
            }
            val fullScreenPendingIntent = PendingIntent.getActivity(
                this, 0,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Minimum importance keeps the ongoing-call notification quiet. The channel is
            // registered again on every accept, under the same id for this service instance.
            val ongoingChannel = NotificationChannel(
                ongoingChannelId,
                "Ongoing Call",
                NotificationManager.IMPORTANCE_MIN
            )
            ongoingChannel.enableVibration(false)

            val noti = Notification.Builder(this, ongoingChannelId)
                .setOngoing(true)
                .setContentIntent(fullScreenPendingIntent)
                .setSound(null)
                .setVibrate(null)
                .setSmallIcon(R.drawable.new_post)
                .setStyle(
                    Notification.CallStyle.forOngoingCall(
                        contactPerson,
                        hangupPendingIntent
                    )
                )
                .setContentText("Ongoing call")
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .build()

            // Registered after build but before the notify below, which is the step that needs the
            // channel to exist.
            manager.createNotificationChannel(ongoingChannel)
            noti
        } else {
            manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID)

            val hangupIntent = Intent(this, CallHandlingService::class.java).apply {
                action = "HANGUP_CALL"
            }
            val hangupPendingIntent = PendingIntent.getService(
                this,
                0,

                hangupIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val incomingCallActivityIntent =
                Intent(this, IncomingCallActivity::class.java).apply {
                    putExtra("contactName", contactPerson.name)

                    putExtra("contactNumber", contactPerson.key)
                    putExtra("CALL_ACCEPTED", true)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
            val incomingCallActivityPendingIntent = PendingIntent.getActivity(
                this,
                0,
                incomingCallActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Below Android 12, the channel uses maximum importance with sound and vibration
            // turned off, so the custom ongoing layout stays prominent without ringing.
            val ongoingChannel = NotificationChannel(
                ongoingChannelId,
                "Ongoing Call",

                NotificationManager.IMPORTANCE_MAX
            )
            ongoingChannel.enableVibration(false)
            ongoingChannel.setSound(null, null)

            val ongoingLayout =
                RemoteViews(packageName, R.layout.custom_ongoing_notification_layout)
            ongoingLayout.setOnClickPendingIntent(R.id.btnHangup, hangupPendingIntent)
            ongoingLayout.setTextViewText(R.id.txtContactName, contactPerson.name)

            NotificationCompat.Builder(this, ongoingChannelId)
                .setSmallIcon(R.drawable.new_post)
                .setContentTitle("Ongoing Call")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(ongoingLayout)
                .setFullScreenIntent(incomingCallActivityPendingIntent, true)
                .build().also {
                    manager.createNotificationChannel(ongoingChannel)
                }
        }

        // Uses the same id as the ringing notification, so this post replaces anything left of it.
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Disconnects the call, clears the notification and calls stopSelf. onCallRemoved cancels the
     * same id again once telecom removes the call.
     */
    private fun hangUp() {
        activeCall?.disconnect()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
        Toast.makeText(this, "Call Ended", Toast.LENGTH_SHORT).show()
        stopSelf()
    }
}
