/*
 * Turns phone-state and new-outgoing-call broadcasts into start and stop commands for
 * RecordingService. Each broadcast is compared with the previous state held in static fields, so
 * the order of RINGING, OFFHOOK and IDLE decides the call's direction and when recording ends. A
 * start also needs the service switch on in Config and passesFilter to accept the number.
 */
package polis.app.callrecorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.filter.CallFilter;

/**
 * Follows the phone state: a call that goes off-hook starts RecordingService when recording is on and the
 * recording filter lets the number through; the end of the call stops it.
 */
public class CallStateReceiver extends BroadcastReceiver {

    /**
     * Static because the receiver object is not kept between broadcasts. Starting at IDLE makes a
     * first OFFHOOK with no RINGING before it count as outgoing.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Set by the outgoing-call or RINGING broadcast, read at OFFHOOK, cleared at IDLE.
     */
    private static String number;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dialled number arrives here before the OFFHOOK broadcast, which then reads it from
        // the static field.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // the phone sends each state twice, with and without the number: a repeated RINGING may bring it
        boolean numberLate = TelephonyManager.EXTRA_STATE_RINGING.equals(state) && intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (state == null || (state.equals(lastState) && !numberLate)) {
            return;
        }
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // After RINGING the call was answered, so it is incoming: IDLE, RINGING, OFFHOOK gives
            // "In"; IDLE, OFFHOOK gives "Out".
            String callState = TelephonyManager.EXTRA_STATE_RINGING.equals(lastState) ? "In" : "Out";
            if (number == null || number.isEmpty()) {
                number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            }
            String phoneNumber = number == null || number.isEmpty() ? "hidden" : number;
            Config settings = Config.getInstance();
            settings.init(context);
            if (settings.isServiceEnabled() && passesFilter(context, settings, phoneNumber)) {
                ContextCompat.startForegroundService(context, new Intent(context, RecordingService.class)
                        .setAction(RecordingService.ACTION_START)
                        .putExtra(RecordingService.EXTRA_NUMBER, phoneNumber)
                        .putExtra(RecordingService.EXTRA_CALL_STATE, callState));
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            number = null;
            // A missed call (RINGING then IDLE) sends no stop. A stop is still sent when the
            // filter kept recording from starting.
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(lastState)) {
                context.startService(new Intent(context, RecordingService.class).setAction(RecordingService.ACTION_STOP));
            }
        }
        lastState = state;
    }

    /** With the filter on, the filtering method records only its numbers, or never records them. */
    static boolean passesFilter(Context context, Config settings, String phoneNumber) {
        if (!settings.isFilterEnabled()) {
            return true;
        }
        CallRecordDatabase db = new CallRecordDatabase(context);
        boolean listed = false;
        // Every filter is checked with no early exit; PhoneNumberUtils.compare lets differently
        // formatted forms of one number match.
        for (CallFilter filter : db.getAllFilters()) {
            listed |= PhoneNumberUtils.compare(filter.getPhoneNumber(), phoneNumber);
        }
        db.close();
        // Records when the mode and membership agree: listed-only with a listed number gives true
        // == true; the other mode with an unlisted number gives false == false.
        return settings.isFilterRecordingListedOnly() == listed;
    }
}
