/*
 * Represents one incoming call in Telecom, built from an IncomingCallModel, and ends itself after
 * 30 seconds unless it has already ended. The reject, abort, disconnect and answer paths all call
 * disconnect, which sets isRejected so the pending timeout does nothing. Answering passes the
 * model's fields to JitsiUtil.init before the connection is torn down. When the system asks for
 * incoming-call UI, IncomingCallActivity opens with the same model.
 */
package com.evtavia.stars.call;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.evtavia.stars.ui.IncomingCallActivity;
import com.evtavia.stars.utils.IncomingCallModel;
import com.evtavia.stars.utils.JitsiUtil;
import com.brivania.common.Logger;

public class CallConnection extends Connection {
    Context context;
    IncomingCallModel model;
    /**
     * Despite its name, this flag is also set on answer and on any other end path; the timer
     * disconnects only while it is false.
     */
    boolean isRejected = false;
    Handler handler;
    /**
     * Posted once from the constructor and removed nowhere in this class, so it still fires after
     * an ended call, but then only clears handler and itself.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isRejected) {
                disconnect();
            }
            handler = null;
            runnable = null;
        }
    };

    CallConnection(Context context, IncomingCallModel model) {
        this.context = context;
        this.model = model;
        // new Handler() binds to the current thread's Looper, so the constructor must run on a
        // thread that has one.
        handler = new Handler();
        // The 30 seconds, written as 30 * 1000 ms, equal the freshness limit the ADM job handler
        // uses for call pushes.
        handler.postDelayed(runnable, 30 * 1000);
    }

    @Override
    public void onReject() {
        super.onReject();
        Logger.d("CallConnection", "onReject");
        disconnect();
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        super.onCallAudioStateChanged(state);
        Logger.d("CallConnection", state + "");
    }

    @Override
    public void onShowIncomingCallUi() {
        super.onShowIncomingCallUi();
        Logger.d("onShowIncomingCallUi", "onShowIncomingCallUi");
        Intent incomingCallIntent = new Intent(context, IncomingCallActivity.class);
        incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        incomingCallIntent.putExtra("data", model);
        context.startActivity(incomingCallIntent);
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        disconnect();
    }

    /**
     * Every end path comes through here and marks the call as handled before Telecom is told it
     * ended and the connection is released.
     */
    public void disconnect() {
        isRejected = true;
        setDisconnected(new DisconnectCause(DisconnectCause.REMOTE, "Received"));
        destroy();
    }

    @Override
    public void onReject(String replyMessage) {
        super.onReject(replyMessage);
        Logger.d("CallConnection", "onReject");
        disconnect();
    }

    @Override
    public void onAbort() {
        super.onAbort();
        disconnect();
        Logger.d("CallConnection", "onAbort");
    }

    @Override
    public void onAnswer(int videoState) {
        super.onAnswer(videoState);
        isRejected = true;

        // A vid containing @conference marks a group call; in that case the vid is passed instead
        // of the caller's jid.
        boolean isGroupCall = model.getVid().contains("@conference");
        // Only the exact string video_call passes true; any other value, including null, passes
        // false.
        JitsiUtil.init(context, model.getChannel_id(), model.getTarget_jid(), isGroupCall, true, isGroupCall ? model.getVid() : model.getJid(), model.getCaller_name(), "video_call".equals(model.getCallType()), null);
        disconnect();

    }
}
