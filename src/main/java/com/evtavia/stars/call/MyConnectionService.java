/*
 * Rebuilds an IncomingCallModel from the extras CallHandler put on the Telecom request and wraps
 * it in a ringing CallConnection, which is also kept in a public static field. On API 26 and up
 * the connection is marked self-managed and the incoming-call screen opens at once. When Telecom
 * reports a failed request, the failure is tracked and a connection is still built, but it is not
 * returned to Telecom.
 */
package com.evtavia.stars.call;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.evtavia.stars.utils.IncomingCallModel;
import com.brivania.common.Logger;

public class MyConnectionService extends ConnectionService {
    private static String TAG = "MyConnectionService";
    public static CallConnection callConnection;

    public MyConnectionService() {
        // This logs the same text as onCreateIncomingConnection, so the two log lines cannot be
        // told apart.
        Logger.e(TAG, "onCreateIncomingConnection");
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Logger.e(TAG, "onCreateIncomingConnection");
        return createConnection(request);
    }

    /**
     * Returns null when anything throws, for example when the request has no extras, and Telecom
     * then receives null.
     */
    private CallConnection createConnection(ConnectionRequest request) {
        CallConnection callConnection = null;
        try {
            Bundle extras = request.getExtras();
            String body = extras.getString("body");
            String title = extras.getString("title");
            String type = extras.getString("type");
            String jid = extras.getString("jid");
            String target_jid = extras.getString("target_jid");
            String channel_id = extras.getString("channel_id");
            String vid = extras.getString("vid");
            String caller_name = extras.getString("caller_name");
            String call_type = extras.getString("call_type");
            IncomingCallModel callModel = new IncomingCallModel();
            callModel.setJid(jid);
            callModel.setMesg_type(type);
            callModel.setTarget_jid(target_jid);
            callModel.setBody(body);
            callModel.setTitle(title);
            callModel.setChannel_id(channel_id);
            callModel.setVid(vid);
            callModel.setCaller_name(caller_name);
            callModel.setCall_type(call_type);
            // Constructing the connection starts its 30-second auto-disconnect timer before
            // Telecom even receives it.
            callConnection = new CallConnection(getBaseContext(), callModel);

            int androidVersion = android.os.Build.VERSION.SDK_INT;
            // The display name is the model body, which the ADM job handler fills with the caller
            // name for call pushes.
            callConnection.setCallerDisplayName(body, TelecomManager.PRESENTATION_ALLOWED);
            callConnection.setAddress(Uri.parse("+555"), TelecomManager.PRESENTATION_ALLOWED);
            // Calling setInitializing and then setRinging leaves the connection in the ringing
            // state when it is returned.
            callConnection.setInitializing();
            callConnection.setRinging();

            // Below API 26 neither step runs here, so the call screen depends on Telecom calling
            // onShowIncomingCallUi.
            if (androidVersion >= Build.VERSION_CODES.O) {
                callConnection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
                callConnection.onShowIncomingCallUi();
            }
            // Each new connection overwrites this field and this class never clears it, so it can
            // still point at an ended call.
            MyConnectionService.callConnection = callConnection;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("error", "error");
        }
        return callConnection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
        Logger.e(TAG, "onCreateIncomingConnectionFailed");
        Logger.trackMixpanel(getBaseContext(), "call_service_failed", null);
        // This connection is neither returned nor stored locally, yet it still starts its timer,
        // replaces the static callConnection and, on API 26 and up, opens the call screen.
        createConnection(request);
    }
}
