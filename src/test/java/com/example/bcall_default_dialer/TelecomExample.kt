/*
 * Plays a fixed sequence of telecom events and button presses against the real service. After each
 * step it prints what the app did: new toasts, the notification's text, person and actions, and
 * any screen it started, which is built and read. It also prints the requests sent to telecom. A
 * screen built in one step is kept in screen, so a later step can press its buttons, and it is
 * destroyed once it is finishing.
 */
package com.example.bcall_default_dialer

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.PhoneLookup
import android.telecom.Call
import android.view.View
import android.widget.TextView
import com.bcall.bcallapp.R
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.ContactsStandIn
import stubs.TelecomStandIn

/**
 * The start: telecom's part played for the real CallHandlingService under Robolectric, for the
 * number that the user gives. An incoming call is answered from the notification and hung up from
 * the call screen, then removed; a second one is declined; then an outgoing call is placed.
 *
 *     mvn -B test -Dtest=TelecomExample -Dnumber=5550100 [-Dcontact=Ann] [-Dnames=Bob,Cy,Bob]
 *
 * -Dcontact is the device contact's name for the number; -Dnames, the contactNames list of the
 * Firestore document contacts/<number>.
 */
@RunWith(RobolectricTestRunner::class)
class TelecomExample {
    private val application = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
    /**
     * Built with the test instance; TelecomStandIn binds the service in its constructor, before
     * run registers the contacts and Firestore data.
     */
    private val service = Robolectric.buildService(CallHandlingService::class.java).create().get()
    private val telecom = TelecomStandIn(service)
    /**
     * Controller of the most recently started call screen, or null after it closed.
     */
    private var screen: ActivityController<Activity>? = null

    @Test
    fun run() {
        // Without -Dnumber the run fails at once with the hint as its message.
        val number = System.getProperty("number") ?: error("Give the caller's number: -Dnumber=5550100")
        val contacts = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        System.getProperty("contact")?.let { name ->
            contacts.insert(PhoneLookup.CONTENT_FILTER_URI, ContentValues().apply {
                put(PhoneLookup.NUMBER, number)
                put(PhoneLookup.DISPLAY_NAME, name)
            })
        }
        // Names are split on commas only, so "Bob,Cy,Bob" stores three entries with Bob most
        // frequent.
        System.getProperty("names")?.let { names ->
            FirebaseFirestore.getInstance().collection("contacts").document(number)
                .set(mapOf("contactNames" to names.split(",")))
        }

        // Holds the current call's id, set by each addCall step and used by the following
        // removeCall.
        var id = ""
        step("Telecom adds an incoming call from $number") { id = telecom.addCall(number, Call.STATE_RINGING) }
        step("The user presses Answer on the notification") { press(Notification.EXTRA_ANSWER_INTENT) }
        step("The user presses Hang up on the call screen") {
            // This relies on the Answer step having opened the answered screen. The click only
            // records a service intent, so it is delivered by hand with start id 2.
            screen!!.get().requireViewById<View>(R.id.btnHangup).performClick()
            service.onStartCommand(shadowOf(application).nextStartedService, 0, 2)
        }
        step("Telecom removes the call") { telecom.removeCall(id, number) }
        step("Telecom adds another incoming call from $number") { id = telecom.addCall(number, Call.STATE_RINGING) }
        step("The user presses Decline on the notification") { press(Notification.EXTRA_DECLINE_INTENT) }
        step("Telecom removes the call") { telecom.removeCall(id, number) }
        step("Telecom adds an outgoing call to $number") { telecom.addCall(number, Call.STATE_CONNECTING) }
    }

    /** A notification button: its intent is delivered to the service. */
    private fun press(button: String) {
        // Requires notification 1 to be posted and to carry that action's PendingIntent.
        val pendingIntent = notifications.getNotification(1).extras.getParcelable(button, PendingIntent::class.java)
        service.onStartCommand(shadowOf(pendingIntent).savedIntent, 0, 1)
    }

    /** Runs one step, then prints all that the app showed and asked of telecom in it. */
    private fun step(title: String, action: () -> Unit) {
        println("\n== $title")
        // Counts are taken before the action so that only this step's toasts and requests are
        // printed.
        val toasts = ShadowToast.shownToastCount()
        val requests = telecom.requests.size
        action()
        // Runs the binder and Firestore work the action queued before anything is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        notifications.getNotification(1)?.extras?.let { extras ->
            val person = extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)
            // Keeps only the actions whose intent extras the current notification actually has.
            val actions = mapOf(
                Notification.EXTRA_ANSWER_INTENT to "Answer",
                Notification.EXTRA_DECLINE_INTENT to "Decline",
                Notification.EXTRA_HANG_UP_INTENT to "Hang up"
            ).filterKeys { extras.containsKey(it) }.values
            println("notification: ${extras.getCharSequence(Notification.EXTRA_TEXT)}, person ${person?.name}, actions $actions")
        }
        // nextStartedActivity consumes the recorded intent, so each started screen is built and
        // printed once.
        shadowOf(application).nextStartedActivity?.let { intent ->
            println("screen started: ${intent.component?.shortClassName}, extras ${intent.extras}")
            @Suppress("UNCHECKED_CAST")
            val screenClass = Class.forName(intent.component!!.className) as Class<Activity>
            val shownScreen = Robolectric.buildActivity(screenClass, intent).setup().also { screen = it }.get()
            // Lists the text of the visible views only; hidden buttons are GONE and drop out.
            val shown = listOf(R.id.txtContactName, R.id.txtContactNumber, R.id.btnAccept, R.id.btnDecline, R.id.btnHangup)
                .map { shownScreen.requireViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE }
                .map { it.text }
            println("screen shows: $shown")
        }
        telecom.requests.drop(requests).forEach { println("telecom was asked: $it") }
        // A screen finishes after Hang up or Decline, or on CALL_REMOVED. Destroying it runs
        // onDestroy, which unregisters its receiver.
        if (screen?.get()?.isFinishing == true) {
            println("call screen closed")
            screen!!.destroy()
            screen = null
        }
        // Counts the notifications still posted, so it shows 0 once the service has cleared its
        // own.
        println("notifications left: ${notifications.size()}")
    }
}
