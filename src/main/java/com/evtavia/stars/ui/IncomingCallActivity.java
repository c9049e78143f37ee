/*
 * Shows a full-screen incoming-call screen over the lock screen, and rings and vibrates until the
 * user answers, declines, or 20 seconds pass. onCreate reads an IncomingCallModel from the intent
 * extra "data", fills in the caller name and call type, starts the timeout timer and loads the
 * caller picture. The first onResume then starts the ring, the shake animation and the vibration
 * loop. Answering hands the call to JitsiUtil.init; declining or timing out posts a missed-call
 * notification, and stopVibration (also run from onDestroy) stops every alerting source.
 */
package com.evtavia.stars.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.call.CallConnection;
import com.evtavia.stars.call.MyConnectionService;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.services.AvatarService;
import com.evtavia.stars.services.ConversationOperation;
import com.evtavia.stars.services.TempNotificationService;
import com.evtavia.stars.utils.IncomingCallModel;
import com.evtavia.stars.utils.JitsiUtil;
import com.evtavia.stars.utils.RingtoneUtil;
import com.evtavia.stars.utils.UIHelper;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Auto-dismiss timer; it is cancelled in stopVibration so it cannot fire terminate after the
     * call was handled.
     */
    CountDownTimer timer;
    Ringtone ringtone;
    /**
     * Guards onResume so the ring, vibration and notification clearing start only on the first
     * resume, not again when the screen comes back from the background.
     */
    boolean isShown = false;
    /**
     * Keeps a second tap on accept from starting another JitsiUtil session.
     */
    boolean isCallClicked = false;
    TextView txt_caller_name,txt_call_type;
    ImageView img_call_end,img_call_receive,img_profile;
    LinearLayout accept_layout;
    IncomingCallModel model;
    /**
     * The handler and runnable are kept as fields so stopVibration can remove the self-reposting
     * vibration runnable.
     */
    Handler handler;
    LinearLayout end_layout;
    /**
     * Player used only when the system ringtone cannot be played.
     */
    MediaPlayer mp;
    AppCompatActivity activity;
    AvatarService avatarService;
    Context context;
    Runnable runnable;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale configuration so strings resolved here
        // follow the app language.
        Context context = StarsApplication.createLocaleConfiguration(newBase);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the activity appear above the keyguard and wake the screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_incoming_call);

        try {
            // session_start is tracked, with source "call", only when the conversation screen is
            // not already showing; JSON or tracking failures are swallowed so screen setup
            // continues.
            if(!ConversationActivity.isConversationShown) {
                final JSONObject source = new JSONObject();
                source.put("source", "call");
                Logger.trackMixpanel(IncomingCallActivity.this, "session_start", source);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        activity = this;
        context = this;

        txt_caller_name = findViewById(R.id.txt_caller_name);
        txt_call_type   = findViewById(R.id.txt_call_type);

        img_call_end = findViewById(R.id.img_call_end);
        img_call_receive = findViewById(R.id.img_call_receive);

        accept_layout = findViewById(R.id.accept_layout);
        accept_layout = findViewById(R.id.accept_layout);

        end_layout = findViewById(R.id.end_layout);
        img_call_end = findViewById(R.id.img_call_end);
        img_profile = findViewById(R.id.img_profile);


        // img_call_receive gets no listener of its own; an accept tap is handled through
        // accept_layout.
        accept_layout.setOnClickListener(this);
        end_layout.setOnClickListener(this);
        img_call_end.setOnClickListener(this);

        // The intent must carry an IncomingCallModel under "data"; the lines below use it without
        // a null check.
        model = (IncomingCallModel) getIntent().getSerializableExtra("data");

        // Any call type other than "video_call" is labelled as an audio call.
        txt_call_type.setText(model.getCallType().equals("video_call")?
                getString(R.string.incoming_video_call):getString(R.string.incoming_audio_call));
        txt_caller_name.setText(model.getCaller_name());

        // Runs 20000 ms with 1000 ms ticks; the ticks do nothing, and only onFinish matters,
        // treating the call as missed.
        timer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                terminate();
            }
        };
        timer.start();

        // Called directly here rather than from a service callback, so the picture lookup runs on
        // the UI thread during creation.
        onBackendConnected();

        Logger.trackMixpanel(IncomingCallActivity.this, "incoming_call_page", null);

    }

    /**
     * Missed-call alert shared by the decline path and the timeout path.
     */
    private void showNotification() {
        new TempNotificationService(activity).createAlertNotificationWithIntent(activity, getString(R.string.stars_call),
                getString(R.string.you_missed_call_from, model.getCaller_name()), null);
    }

    private void terminate() {
        showNotification();
        stopVibration();
        finish();
    }

    /**
     * Cancels the alert and call-ended notifications; runs on the first resume and again in
     * onDestroy.
     */
    private void clearNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(TempNotificationService.ALERT_ID);
        mNotificationManager.cancel(TempNotificationService.CALL_ENDED_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!isShown) {
            isShown = true;
            playRing();
            shakeAnimation();
            vibrate();
            clearNotification();
        }
    }

    /**
     * The runnable vibrates for a random 0–999 ms and reposts itself after the same delay, so
     * pulses run back to back until stopVibration removes it. For example, Math.random() of 0.4273
     * gives 427 ms, and a result of 0 is raised to 100 ms.
     */
    private void vibrate (){
        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler();
        handler.post(runnable = new Runnable() {
            @Override
            public void run() {
                int time = (int) (Math.random() * 1000);
                //fail safe to make sure phone will vibrate.
                if (time == 0) {
                    time = 100;
                }
                v.vibrate(time);

                handler.postDelayed(this, time);
            }
        });
    }

    /**
     * Stops every alerting source, not only vibration: the fallback player, the ringtone, the
     * timeout timer and the vibration loop. Null checks make repeated calls harmless. Removing the
     * runnable stops further pulses, but a pulse already started runs out its length.
     */
    void stopVibration(){
        stopSound();
        if(ringtone != null && ringtone.isPlaying()){
            ringtone.stop();
        }

        if(timer !=null)
            timer.cancel();
        if(handler != null && runnable != null){
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onDestroy() {
        stopVibration();
        clearNotification();
        super.onDestroy();
    }

    /**
     * Any failure, including a ringtone that cannot be obtained or played, falls back to the
     * bundled nudge sound.
     */
    private void playRing(){
        try {

            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneUtil.getRingtone(context, ringtoneUri);
            ringtone.play();
        } catch(Exception e){
            e.printStackTrace();
            Logger.d("IncomingCallActivity", e.getMessage());
            playSound();
        }
    }

    /**
     * Sets mp to null after release so later calls to playSound and stopSound see no player.
     */
    private void stopSound(){
        if(mp != null) {
            mp.reset();
            mp.release();
            mp = null;
        }
    }

    /**
     * The completion listener restarts the clip, so it loops until stopSound releases the player.
     */
    private void playSound(){

        if(mp != null && mp.isPlaying()){
            mp.stop();
            mp.release();
        }

        mp = MediaPlayer.create(context, R.raw.nudge_sound);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });

        mp.start();
    }


    private void shakeAnimation(){

            // Only the accept icon is forced to repeat forever; the end icon keeps whatever repeat
            // count the shake resource defines.
            final Animation scaleAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);

            scaleAnimation.setRepeatCount(Animation.INFINITE);
            img_call_receive.startAnimation(scaleAnimation);

            img_call_end.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));


    }


    @Override
    public void onClick(View view) {

        // A group call is recognised by "@conference" in vid; the target then passed to JitsiUtil
        // is vid for groups and jid otherwise. The toast shows on every accept tap, even after the
        // first.
        if(view.getId() == R.id.accept_layout) {
            if (!isCallClicked) {
                Logger.trackMixpanel(IncomingCallActivity.this, "incoming_call_answered", null);
                boolean isGroup = this.model.getVid().contains("@conference");
                isCallClicked = true;
                JitsiUtil.init(this.context, model.getChannel_id(), model.getTarget_jid(), isGroup, true,
                        isGroup?model.getVid() :model.getJid(), model.getCaller_name(),
                        model.getCallType().equals("video_call"), null);
                stopVibration();
                finish();
            }

            Toast.makeText(activity, R.string.accepting_call, Toast.LENGTH_SHORT).show();
        }else if(view.getId() == R.id.end_layout || view.getId() == R.id.end_call_layout
                || view.getId() == R.id.img_call_end){

            // On Android M and later, the connection held statically by MyConnectionService is
            // disconnected so the system call state also ends; failures are swallowed so the
            // screen still closes.
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CallConnection connection = MyConnectionService.callConnection;
                    if(connection != null) {
                        connection.onDisconnect();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            if(ringtone != null)
                ringtone.stop();
            showNotification();
            stopVibration();
            finish();
        }
    }

    /**
     * A group call shows the conversation avatar of the first stored account through
     * AvatarService. A one-to-one call loads the contact's profile photo with Glide over an empty
     * placeholder. Any exception, such as no account or no matching contact, leaves the layout's
     * default image.
     */
    void onBackendConnected() {

        try {

            FileBackend fileBackend = new FileBackend(context, null);
            avatarService = new AvatarService(context, fileBackend, null);


           if( model.getVid().contains("@conference")) {
               Account account = new ConversationOperation(getBaseContext()).getAccounts().get(0);
               DatabaseBackend db = DatabaseBackend.getInstance(activity);
               Conversation conv = db.findConversation(account,
                       Jid.fromString(model.getVid()));
               loadAvatar(conv, img_profile);
           } else{
               DatabaseBackend db = DatabaseBackend.getInstance(activity);
               String contactImage = db.findContactByJid(model.getVid()).getProfilePhoto();
               Logger.d("contactImage", contactImage);
               Glide.with(context).load(contactImage).placeholder(R.drawable.empty).into(img_profile);
           }


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first lookup runs synchronously; when it returns nothing, the view gets a colour derived
     * from the conversation name and a background task fetches the avatar. An AsyncDrawable in the
     * view links the view to that task. A rejected execution leaves only the coloured background.
     */
    public void loadAvatar(Conversation conversation, ImageView imageView) {
        if (cancelPotentialWork(conversation, imageView)) {
            // getPixel(100) requests 100 dp, for example 200 px at density 2.0.
            final Bitmap bm = avatarService.get(conversation, getPixel(100), false);
            if (bm != null) {
                imageView.setImageBitmap(bm);
                imageView.setBackgroundColor(0x00000000);
            } else {
                imageView.setBackgroundColor(UIHelper.getColorForName(conversation.getName()));
                imageView.setImageDrawable(null);
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(activity.getResources(), null, task);
                imageView.setImageDrawable(asyncDrawable);
                try {
                    task.execute(conversation);
                } catch (final RejectedExecutionException ignored) {
                }
            }
        }
    }

    /**
     * Holds the ImageView weakly so a running task does not keep the view alive after the activity
     * finishes.
     */
    class BitmapWorkerTask extends AsyncTask<Conversation, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        /**
         * This field is final and null, so cancelPotentialWork treats any task it finds as
         * different work and cancels it.
         */
        private final Conversation conversation = null;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Conversation... params) {
            return avatarService.get(params[0], getPixel(100));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the coloured placeholder background in place.
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setBackgroundColor(0x00000000);
                }
            }
        }
    }

    /**
     * Returns the task only when the view still shows the AsyncDrawable marker; any other
     * drawable, or a collected task, gives null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Returns false only when the task already attached to the view is loading this same
     * conversation; otherwise it cancels that task and returns true so loading proceeds.
     */
    public static boolean cancelPotentialWork(Conversation conversation, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Conversation conv = bitmapWorkerTask.conversation;

            if (conv == null || conversation != conv ) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Empty bitmap drawable that marks an ImageView as waiting on a BitmapWorkerTask; the weak
     * reference keeps the drawable from holding the task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Converts dp to pixels and truncates, for example 100 dp at density 2.625 gives 262 px.
     */
    public int getPixel(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (dp * metrics.density);
    }

    /**
     * Empty so the back key cannot dismiss the screen; the user must accept, decline or wait for
     * the timeout.
     */
    @Override
    public void onBackPressed() {

    }
}
