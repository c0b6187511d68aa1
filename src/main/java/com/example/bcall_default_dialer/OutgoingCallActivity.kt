package com.example.bcall_default_dialer

/**
 * The screen of a call being placed: the callee's name and number, and Hang up.
 */
class OutgoingCallActivity : IncomingCallActivity() {
    /**
     * Always false, so only Hang up shows, whatever CALL_ACCEPTED holds.
     */
    override val ringing = false
}
