/*
 * Runs one chat screen: the message list in a scroll view, the input bar, voice recording and
 * playback, and a text-to-speech settings panel. updateChat first deletes messages older than 90
 * days from Realm, then queries the chat's messages on a background thread and posts detached
 * copies to the UI thread, where addMessageBubble parses each one's JSON and inflates a left or
 * right bubble for text, image or audio. oldestTimestamp and newestTimestamp are widened by every
 * bubble and bound the next history and new-message queries. Sending goes through
 * SendChatMessageTask with this helper as delegate, and chatSuccess or chatError re-enable the
 * input. destroy must be called to drop the scroll listener, timer, recorder, player and
 * notification observers.
 */
package se.jalbemex.wehunt.chat;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.slider.RangeSlider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.StorageReference;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.ui.ImageSelector;
import com.briririx.connect.v2.HCGroup;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.firebase.ChatMessage;
import se.jalbemex.wehunt.firebase.ChatType;
import se.jalbemex.wehunt.firebase.DeleteChatMessageTask;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.GroupChatType;
import se.jalbemex.wehunt.firebase.SendChatMessageTask;
import se.jalbemex.wehunt.firebase.UserChatType;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.realm.ChatMessageRO;
import se.jalbemex.wehunt.texttospeech.WeHuntVoiceOver;
import se.jalbemex.wehunt.texttospeech.WeHuntVoiceOverUtils;
import se.jalbemex.wehunt.uicomponents.ImageGalleryActivity;
import se.jalbemex.wehunt.utils.AudioUtils;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.Permissions;

public class ChatHelper implements SendChatMessageTask.SendChatMessageTaskDelegate {
    /**
     * Notification name that markMessageRead posts, with the chat type as its object, after a
     * message is first marked read.
     */
    static public String REALM_CHAT_MESSAGE_READ = "realmChatMessageRead";
    /**
     * Messages older than this are purged by deleteExpiredMessages: 1000 * 60 * 60 * 24 * 90 =
     * 7,776,000,000 ms, or 90 days. The 1000L literal keeps the product in long, because the value
     * is larger than an int can hold.
     */
    static public long MAX_MESSAGE_AGE = 1000L * 60 * 60 * 24 * 90;

    public final ChatType chatType;

    public final View rootView;
    public final Context context;
    public final AppCompatActivity activity;
    public final LayoutInflater inflater;
    /**
     * Bounds of the timestamps rendered so far. History loads query below oldestTimestamp and
     * refreshes query above newestTimestamp. The constructor resets both.
     */
    public long oldestTimestamp = -1;
    public long newestTimestamp = -1;

    public final ImageView imagePreview;
    public ImageView attachButton;
    public final Button sendButton;
    public final Button voiceButton;
    public final EditText messageInput;
    public final ScrollView scrollView;
    public LinearLayout chatList;
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    public ImageSelector.ImageSelectorDelegate imageSelectorDelegate;
    public ImageSelector imageSelector;

    public SwitchCompat ttsSwitch;
    public RangeSlider speedSlider, pitchSlider;
    public ImageView ttsToggleButton, aiVoiceIcon;
    public LinearLayout ttsSettingsPanel;

    public MediaRecorder mediaRecorder = null;
    public MediaPlayer mediaPlayer = null;

    /**
     * FIFO of audio files waiting while the shared mediaPlayer is busy. Each entry pairs a file
     * with the bubble whose icons it drives. Access is guarded by synchronizing on the list
     * itself.
     */
    public final List<Pair<File, RelativeLayout>> pendingAudio = new ArrayList<>();
    /**
     * Fixed cache path of the last recording. Each new recording overwrites it before it is sent.
     */
    public String recordedAudioPath = null;

    public LinearLayout recordingLayout = null;
    public ProgressBar recordingProgress = null;
    public ProgressBar sendProgress = null;
    /**
     * Set after each load to whether more than 10 older messages remained. The scroll listener
     * clears it before it requests history, so a single scroll to the top starts only one load.
     */
    public boolean hasMoreMessages = false;
    /**
     * True while a scroll-to-bottom is posted, so repeated calls within the 500 ms delay collapse
     * into one scroll.
     */
    public boolean loadingScheduled = false;

    /**
     * Used only to decide who may delete messages. It stays null until setGroup is called.
     */
    public HCGroup group = null;
    public CountDownTimer recordingTimer;

    public ChatHelper(ChatType chatType, Context context, AppCompatActivity activity, View rootView) {
        this.chatType = chatType;
        this.rootView = rootView;
        this.context = context;
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);

        this.chatList = (LinearLayout) rootView.findViewById(R.id.chat_list);

        newestTimestamp = -1;
        // Long.MAX_VALUE makes the first history query, lessThan(oldestTimestamp), match every
        // message. Later it marks that no bubble has set the bound yet. newestTimestamp of -1 does
        // the same for greaterThan.
        oldestTimestamp = Long.MAX_VALUE;

        recordingLayout = (LinearLayout) rootView.findViewById(R.id.recording_layout);
        recordingProgress = rootView.findViewById(R.id.recording_progress);

        imagePreview = (ImageView) rootView.findViewById(R.id.image_preview);
        sendProgress = (ProgressBar) rootView.findViewById(R.id.send_progress);
        attachButton = (ImageView) rootView.findViewById(R.id.select_image_button);
        attachButton.setOnClickListener(this::onAttachButtonClick);
        sendButton = (Button) rootView.findViewById(R.id.send_message_button);
        sendButton.setOnClickListener(this::onSendButtonClick);
        messageInput = (EditText) rootView.findViewById(R.id.message_input);
        voiceButton = rootView.findViewById(R.id.record_audio_button);
        voiceButton.setOnTouchListener(this::onVoiceButtonTouch);

        refreshSubscriptionState();

        // This is the same view id as attachButton, so this listener replaces the one set above.
        // Both end in selectImage.
        ImageView imageButton = (ImageView) rootView.findViewById(R.id.select_image_button);
        imageButton.setOnClickListener(this::onImageButtonClick);

        this.scrollView = (ScrollView) rootView.findViewById(R.id.chat_scroll_view);
        // chatList is looked up again, inside the scroll view, so the list the listeners attach to
        // is the one this scroll view holds.
        this.chatList = (LinearLayout) this.scrollView.findViewById(R.id.chat_list);
        scrollListener = () -> {
            // A scroll position within 10 px of the top counts as reaching the top. Older messages
            // are loaded only when the last load reported that more remain.
            if (hasMoreMessages && scrollView.getScrollY() < 10) {
                //We are close to the top, add older messages
                hasMoreMessages = false;
                updateChat(true);
            }

            // Fires the global layout listeners by hand. The lazy image loaders added in
            // addMessageBubble hook into these, so scrolling alone makes them check whether their
            // bubble has come into view.
            chatList.getViewTreeObserver().dispatchOnGlobalLayout();
        };
        chatList.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        this.ttsSettingsPanel = rootView.findViewById(R.id.tts_settings_wrapper);
        this.ttsToggleButton = rootView.findViewById(R.id.tts_toggle_button);
        this.ttsSwitch = rootView.findViewById(R.id.range_slider_switch);
        this.pitchSlider = rootView.findViewById(R.id.pitch_slider);
        this.speedSlider = rootView.findViewById(R.id.speed_slider);
        this.aiVoiceIcon = rootView.findViewById(R.id.chat_ai_voice_icon);
        this.ttsToggleButton.setOnClickListener(v -> {
            if (ttsSettingsPanel.getVisibility() == View.VISIBLE) {
                hideTextToSpeechSettings();
            } else {
                showTextToSpeechSettings();
            }
        });
        this.ttsSwitch.setOnCheckedChangeListener(ChatHelper::onTtsSwitchChanged);
        this.speedSlider.addOnChangeListener(ChatHelper::onSpeedChanged);
        this.pitchSlider.addOnChangeListener(ChatHelper::onPitchChanged);

        // When the user lets go of either slider, a sample sentence is spoken with the new rate or
        // pitch, unless speech is already playing.
        RangeSlider.OnSliderTouchListener touchListener = new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull RangeSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull RangeSlider slider) {
                if (!WeHuntVoiceOver.isSpeaking()) {
                    WeHuntVoiceOver.speak(activity.getResources().getString(R.string.text_to_speech_rate_example), false, 0);
                }
            }
        };
        this.pitchSlider.addOnSliderTouchListener(touchListener);
        this.speedSlider.addOnSliderTouchListener(touchListener);

        // Sets the toggle icon, switch and sliders from the saved preferences before the observers
        // below are registered.
        updateTtsControls();

        if (WeHuntPreferences.instance().getChatTextToSpeech()) {
            this.ttsToggleButton.setImageResource(R.drawable.baseline_speaker_group_24);
        } else {
            this.ttsToggleButton.setImageResource(R.drawable.baseline_speaker_group_off_24);
        }

        // The selectors are looked up by name at runtime. The public handle* methods at the end of
        // the class must keep these exact names and their single NSNotification parameter, or the
        // notifications are not delivered. The second observer only receives preference-change
        // notifications whose object is "ChatTextToSpeech".
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSubscriptionStateChanged", new Class[]{NSNotification.class}), "SubscriptionStateChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleTextToSpeechPreferenceChanged", new Class[]{NSNotification.class}), "HuntMapPreferencesPreferenceChanged", "ChatTextToSpeech");
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleTextToSpeechInitialized", new Class[]{NSNotification.class}), WeHuntVoiceOver.TEXT_TO_VOICE_INITIALIZED, null);
    }

    public final void refreshSubscriptionState() {
        // The callback checks hasFeature on the manager instead of reading its subscription
        // argument. Without the voice-message feature the record button is greyed out and shows a
        // block icon; with it, the button is black and shows a microphone.
        SubscriptionManager.instance().getCurrentSubscription(subscription -> {
            if (!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.chatVoiceMessages)) {
                voiceButton.setClickable(false);
                voiceButton.setEnabled(false);
                voiceButton.setTextColor(activity.getResources().getColor(R.color.light_gray));
                voiceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_block_24, 0, 0, 0);
                voiceButton.setCompoundDrawableTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.light_gray)));
            } else {
                voiceButton.setClickable(true);
                voiceButton.setEnabled(true);
                voiceButton.setTextColor(activity.getResources().getColor(R.color.black));
                voiceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_mic_24, 0, 0, 0);
                voiceButton.setCompoundDrawableTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.black)));
            }
        });
    }

    public void setGroup(HCGroup group) {
        this.group = group;
    }

    /**
     * Press-and-hold recording: ACTION_DOWN starts and ACTION_UP stops. Without the feature, a
     * press posts the generic subscription prompt and nothing is recorded. Every event is consumed
     * by returning true.
     */
    public final boolean onVoiceButtonTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            stopRecording();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.chatVoiceMessages)) {
                NSNotificationCenter.defaultCenter().postNotification("GenericSubscriptionMessageNotification", R.string.subscription_chat_guided_sharing_message);
                return true;
            }
            startRecording();
        }
        return true;
    }

    public final void onSendButtonClick(View view) {
        // A null audio path means sendChatMessage sends only the typed text and any image preview.
        sendChatMessage(null);
    }

    /**
     * If speech is unavailable, the toggle is greyed out and not clickable, and nothing else is
     * touched. Otherwise the AI voice switch is shown only to a logged-in user whose subscription
     * has aiVoiceOver. Everyone else sees the icon in its place, with the switch left INVISIBLE so
     * the layout keeps its space. Switch and sliders are then set from the saved preferences.
     */
    public final void updateTtsControls() {
        if (WeHuntVoiceOver.isTextToSpeechAvailable()) {
            this.ttsToggleButton.setClickable(true);
            this.ttsToggleButton.setImageTintList(null);

            boolean isLoggedIn = SecurityManager.defaultSecurityManager().getUser() != null;
            boolean isSubscribed = isLoggedIn && SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.aiVoiceOver);

            if (isLoggedIn && isSubscribed) {
                this.ttsSwitch.setVisibility(View.VISIBLE);
                this.aiVoiceIcon.setVisibility(View.GONE);
            } else {
                this.ttsSwitch.setVisibility(View.INVISIBLE);
                this.aiVoiceIcon.setVisibility(View.VISIBLE);
            }

            if (WeHuntPreferences.instance().getChatTextToSpeech()) {
                this.ttsToggleButton.setImageResource(R.drawable.baseline_speaker_group_24);
            } else {
                this.ttsToggleButton.setImageResource(R.drawable.baseline_speaker_group_off_24);
            }

            this.ttsSwitch.setChecked(WeHuntPreferences.instance().getChatTextToSpeech());
            this.speedSlider.setValues(WeHuntPreferences.instance().getChatTextToSpeechSpeed());
            this.pitchSlider.setValues(WeHuntPreferences.instance().getChatTextToSpeechPitch());
        } else {
            this.ttsToggleButton.setClickable(false);
            this.ttsToggleButton.setImageTintList(ColorStateList.valueOf(activity.getColor(R.color.light_gray)));
        }
    }

    public void showTextToSpeechSettings() {
        updateTtsControls();
        // The panel is first shifted down by its own height and then animated back to 0, so it
        // slides up into place. Before the first layout its height is 0, and it appears without
        // sliding.
        this.ttsSettingsPanel.setTranslationY(this.ttsSettingsPanel.getHeight());
        this.ttsSettingsPanel.setVisibility(View.VISIBLE);
        this.ttsSettingsPanel.animate().translationY(0);
    }

    public void hideTextToSpeechSettings() {
        // The panel is set INVISIBLE instead of GONE, so it keeps its measured height, which the
        // next show uses as its start offset.
        this.ttsSettingsPanel.animate().translationY(this.ttsSettingsPanel.getHeight()).withEndAction(() -> {
            this.ttsSettingsPanel.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Saves the read-aloud preference and logs the change as a setting event.
     */
    public static void onTtsSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        WeHuntPreferences.instance().setChatTextToSpeech(isChecked);
        EventLoggerManager.getInstance().logSettingEvent("chatMessagesReadBack", isChecked);
    }


    /**
     * Every value change is saved at once, whether it came from the user or not.
     */
    public static void onSpeedChanged(RangeSlider slider, float value, boolean fromUser) {
        WeHuntPreferences.instance().setChatTextToSpeechSpeed(value);
    }

    public static void onPitchChanged(RangeSlider slider, float value, boolean fromUser) {
        WeHuntPreferences.instance().setChatTextToSpeechPitch(value);
    }

    public final void onAttachButtonClick(View view) {
        selectImage();
    }

    public final void onImageButtonClick(View view) {
        selectImage();
    }

    /**
     * Forwards activity results to the selector that is in progress. The selector is null when no
     * selection is pending, because the selectImage delegate clears it once a result is handled.
     */
    public void handleImageSelectionResult(int requestCode, int resultCode, Intent data) {
        if (imageSelector != null) {
            imageSelector.handleImageSelectionResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reverses the constructor's setup. Clearing scrollListener also tells the lazy image
     * listeners to remove themselves on their next check. Releasing the recorder and player frees
     * the native media resources.
     */
    public void destroy() {
        if (scrollListener != null) {
            chatList.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            scrollListener = null;
        }

        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        NSNotificationCenter.defaultCenter().removeObserver(this);
    }


    /**
     * synchronized covers only posting the job, because the query work runs later on a background
     * thread. With loadingHistory true, up to 10 messages older than oldestTimestamp are
     * prepended. Otherwise up to the 10 newest messages after newestTimestamp are appended, and
     * the view then scrolls to the bottom. Group chats match chatId. User chats match the
     * signed-in user's id as chatId and the other chat id as privateChatId.
     */
    public synchronized void updateChat(boolean loadingHistory) {
        WeHuntApplication.runOnBackgroundThread(() -> {
            try (Realm backgroundRealm = Realm.getDefaultInstance()) {
                if (chatType == null)
                    return;

                // Deleting needs a write transaction, and it runs before the queries so that
                // expired messages are never rendered.
                backgroundRealm.executeTransaction(localRealm -> {
                    // Delete expired chat messages
                    deleteExpiredMessages(localRealm);
                });

                RealmResults<ChatMessageRO> chatMessages = null;
                if (loadingHistory) {
                    int latestIndexInUI = 0;
                    View latestView = null;
                    if (chatList.getChildCount() > 0) {
                        // Remembers the message currently at the top of the list so the view can
                        // return to it after older bubbles are inserted above it.
                        latestIndexInUI = 0;
                        latestView = chatList.getChildAt(latestIndexInUI);
                    }

                    if (chatType instanceof GroupChatType) {
                        chatMessages = backgroundRealm.where(ChatMessageRO.class).equalTo("chatId", chatType.getChatId()).lessThan("timestamp", oldestTimestamp).findAll().sort("timestamp");
                    } else if (chatType instanceof UserChatType) {
                        chatMessages = backgroundRealm.where(ChatMessageRO.class).equalTo("chatId", FirebaseConnection.sharedInstance().getSignedInUserId()).equalTo("privateChatId", chatType.getChatId()).lessThan("timestamp", oldestTimestamp).findAll().sort("timestamp");
                    }

                    if (chatMessages != null) {
                        // Walks from the newest of the older messages downwards, at most 10 of
                        // them, and prepends each one, so the list stays in ascending order. With
                        // 25 results, i runs from 24 down to 15. Index 15 ends on top, and
                        // hasMoreMessages becomes true.
                        for (int i = chatMessages.size() - 1; i >= Math.max(0, chatMessages.size() - 10); i--) {
                            // copyFromRealm detaches the object so the UI thread can use it after
                            // this background Realm is closed.
                            ChatMessageRO chatMessage = backgroundRealm.copyFromRealm(chatMessages.get(i));
                            WeHuntApplication.runOnUIThread(() -> renderChatMessage(true, chatMessage));
                        }

                        final boolean moreMessages = chatMessages.size() > 10;
                        WeHuntApplication.runOnUIThread(() -> hasMoreMessages = moreMessages);
                    }

                    if (latestView != null) {
                        final View target = latestView;
                        WeHuntApplication.runOnUIThread(() -> {
                            scrollView.scrollTo(0, target.getTop());
                        });
                    }

                } else {
                    if (chatType instanceof GroupChatType) {
                        chatMessages = backgroundRealm.where(ChatMessageRO.class).equalTo("chatId", chatType.getChatId()).greaterThan("timestamp", newestTimestamp).findAll().sort("timestamp");
                    } else if (chatType instanceof UserChatType) {
                        chatMessages = backgroundRealm.where(ChatMessageRO.class).equalTo("chatId", FirebaseConnection.sharedInstance().getSignedInUserId()).equalTo("privateChatId", chatType.getChatId()).greaterThan("timestamp", newestTimestamp).findAll().sort("timestamp");
                    }

                    if (chatMessages != null) {
                        // The flag is set here only when no bubble has lowered oldestTimestamp
                        // yet, which is the first load. Later refreshes leave the history flag
                        // alone.
                        if (oldestTimestamp == Long.MAX_VALUE) {
                            hasMoreMessages = chatMessages.size() > 10;
                        }

                        // Renders only the last 10 results, in ascending order. With 25 results,
                        // indexes 15 to 24 are appended. With 3 results, all of them are.
                        for (int i = Math.max(0, chatMessages.size() - 10); i < chatMessages.size(); i++) {
                            ChatMessageRO chatMessage = backgroundRealm.copyFromRealm(chatMessages.get(i));
                            WeHuntApplication.runOnUIThread(() -> renderChatMessage(false, chatMessage));
                        }
                    }

                    scheduleScrollToBottom();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, false);
    }

    /**
     * Scrolls to the bottom of the last bubble after 500 ms, giving newly added bubbles time to be
     * laid out. On an empty list getChildAt returns null, and the exception is caught. The finally
     * block always clears the flag so later calls can schedule again.
     */
    public final synchronized void scheduleScrollToBottom() {
        if (loadingScheduled) {
            return;
        }

        loadingScheduled = true;
        scrollView.postDelayed(() -> {
            try {
                scrollView.scrollTo(0, chatList.getChildAt(chatList.getChildCount() - 1).getBottom());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                loadingScheduled = false;
            }
        }, 500);
    }

    /**
     * The message is a detached copy, so setRead can be called outside a transaction.
     * copyToRealmOrUpdate then writes it back over the stored row. A message that is already read
     * is neither written nor announced again.
     */
    public final void markMessageRead(ChatMessageRO chatMessage) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (!chatMessage.getRead()) {
                //Mark as read locally
                chatMessage.setRead(true);
                realm.executeTransaction(localRealm -> {
                    localRealm.copyToRealmOrUpdate(chatMessage);
                });

                //Emit notification that chat has been read
                NSNotificationCenter.defaultCenter().postNotification(REALM_CHAT_MESSAGE_READ, chatType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processChatMessage(final boolean prependMessage, final ChatMessageRO chatMessage) {
        try {
            // Bubble ownership is decided against the currently signed-in user. Prepended history
            // does not scroll, so the reader's position is kept.
            addMessageBubble(chatMessage, SecurityManager.defaultSecurityManager().getUser(), prependMessage);
            if (!prependMessage) {
                scheduleScrollToBottom();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends to a group without a delegate, so none of this helper's input state changes when the
     * send succeeds or fails.
     */
    public static void sendMessage(HCGroup group, String caption, Bitmap image) {
        new SendChatMessageTask(new GroupChatType(group.getEntityId()), caption, image, null, null).execute();
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void deleteChatBubble(ChatMessageRO chatMessage) {
        // Bubbles are tagged with their message key in addMessageBubble. A key with no matching
        // bubble does nothing.
        View messageBubble = chatList.findViewWithTag(chatMessage.getKey());
        if (messageBubble != null) {
            chatList.removeView(messageBubble);
            chatList.invalidate();
        }
    }

    public final void renderChatMessage(final boolean prependMessage, final ChatMessageRO chatMessage) {
        processChatMessage(prependMessage, chatMessage);
    }

    /**
     * Reads aloud a message received from someone else, only when read-back is enabled, the
     * message is unread and it was sent within the last three minutes. When the sender is known,
     * the text becomes "Full Name: message". It then passes through latLngToDirections before it
     * is spoken. Any exception goes to Crashlytics instead of reaching the caller.
     */
    public final void speakNewMessage(ChatMessageRO chatMessage, User loggedInUser, User senderUser, String message) {
        try {
            if (!WeHuntPreferences.instance().getChatTextToSpeech()) {
                return;
            }

            Date messageDate = new Date(chatMessage.getTimestamp());
            if (chatMessage.getSenderId().equals(loggedInUser.getEntityId())) {
                return;
            }

            if (chatMessage.getRead()) {
                return;
            }

            // Only messages from the last three minutes are read out
            if (!messageDate.after(new DateTime().minusMinutes(3).toDate())) {
                return;
            }

            String text = senderUser != null ? senderUser.getFullName(context).concat(": ").concat(message) : message;
            WeHuntVoiceOver.speak(WeHuntVoiceOverUtils.latLngToDirections(text), true, 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Parses the stored JSON into a ChatMessage and inflates a right bubble for the user's own
     * messages or a left one for others. It fills in the sender and time, then binds one of three
     * bodies: audio, image with an optional caption, or text. Finally it inserts the bubble at the
     * top or the bottom of the list. It must run on the UI thread, and it throws if the stored
     * JSON cannot be parsed.
     */
    public final void addMessageBubble(final ChatMessageRO chatMessage, User loggedInUser, boolean prepend) throws JSONException {
        ChatMessage message = new ChatMessage(chatMessage.getKey(), new JSONObject(chatMessage.getJson()));
        // Every bubble widens the loaded range, so the next history and refresh queries start from
        // it.
        oldestTimestamp = Math.min(oldestTimestamp, message.getTimestamp());
        newestTimestamp = Math.max(newestTimestamp, message.getTimestamp());

        User senderUser = message.getSenderUserId().equals(loggedInUser.getEntityId()) ? loggedInUser : User.getPublicUserDataForUserId((message.getSenderUserId()));

        RelativeLayout layout = (RelativeLayout) inflater.inflate(message.getSenderUserId().equals(loggedInUser.getEntityId()) ? R.layout.chat_right_bubble : R.layout.chat_left_bubble, null);

        TextView sender = (TextView) layout.findViewById(R.id.chat_bubble_sender_name_text_view);
        TextView timestamp = (TextView) layout.findViewById(R.id.chat_bubble_timestamp_text_view);
        if (senderUser != null) {
            // If no public user data is found for the sender, the name is left empty and the view
            // is tagged with the sender id instead.
            sender.setText(senderUser.getFullName(activity));
        } else {
            sender.setText("");
            sender.setTag(message.getSenderUserId());
        }
        Date date = new Date(message.getTimestamp());
        timestamp.setText(DateUtils.getDayInMonthAndMonthWithTimeDateFormat().format(date));

        ImageView thumb = (ImageView) layout.findViewById(R.id.chat_bubble_thumbnail_image_view);
        ProgressBar loader = (ProgressBar) layout.findViewById(R.id.chat_bubble_progress_loader);
        ImageView playButton = (ImageView) layout.findViewById(R.id.playing_audio_icon);
        ImageView playingIcon = (ImageView) layout.findViewById(R.id.stop_audio_icon);
        TextView text = (TextView) layout.findViewById(R.id.chat_bubble_text_view);
        // Audio bubbles show only a play control. Tapping it plays the message and marks it read.
        if (message.getAudioPath() != null) {
            loader.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(v -> {
                playAudioMessage(message, layout);
                markMessageRead(chatMessage);
            });
            playingIcon.setOnClickListener(v -> {
                playAudioMessage(message, layout);
                markMessageRead(chatMessage);
            });

            // Auto-play applies only to someone else's unread message that is under three minutes
            // old, and only when the system stream volume is above 0 or a headset is connected.
            // callOnClick runs the same path as a tap, so the message is also marked read.
            if (!message.getSenderUserId().equals(loggedInUser.getEntityId())) {
                if (!chatMessage.getRead()) {
                    Date messageDate = new Date(message.getTimestamp());

                    if (messageDate.after(new DateTime().minusMinutes(3).toDate())) {
                        if (((android.media.AudioManager) thumb.getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(
                                AudioManager.STREAM_SYSTEM) > 0
                                || AudioUtils.isHeadsetOn(activity)) {
                            playButton.callOnClick();
                        }
                    }
                }
            }
        } else if (message.getImagePath() != null) {
            // An image caption is bound and spoken like a plain text message. An empty or missing
            // caption hides the text view.
            if (message.getImageCaption() != null && !message.getImageCaption().isEmpty()) {
                bindMessageText(message.getImageCaption(), text);

                speakNewMessage(chatMessage, loggedInUser, senderUser, message.getImageCaption());
            } else {
                text.setVisibility(View.GONE);
            }

            thumb.setVisibility(View.VISIBLE);
            loader.setVisibility(View.VISIBLE);
            ViewTreeObserver observer = chatList.getViewTreeObserver();
            // Lazy image load. Each layout pass schedules at most one check, 1 s later. The image
            // is fetched once, the first time any part of the bubble is on screen. The listener
            // is removed once done is set, the bubble is removed or the helper is destroyed.
            ViewTreeObserver.OnGlobalLayoutListener scrollChangedListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean done = false;
                boolean scheduledLoad = false;

                @Override
                public void onGlobalLayout() {
                    if (scheduledLoad) return;
                    scheduledLoad = true;

                    // After one second, getGlobalVisibleRect returns true if any part of the
                    // bubble is on screen, and only then is the image loaded.
                    chatList.postDelayed(() -> {
                        if (!done) {
                            if (layout.getGlobalVisibleRect(new Rect())) {
                                done = true;
                                boolean myMessage = message.getSenderUserId().equals(loggedInUser.getEntityId());

                                loadImageMessage(message, layout, myMessage);
                            }
                        }

                        // The listener also stops once the bubble has left the list, or once
                        // destroy has cleared scrollListener.
                        if (done || layout.getParent() == null || scrollListener == null) {
                            chatList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // Clearing this lets the next layout pass schedule another check.
                        scheduledLoad = false;
                    }, 1000);
                }
            };
            observer.addOnGlobalLayoutListener(scrollChangedListener);
        } else {
            // Plain text messages go through the same coordinate-link handling as captions and may
            // also be read aloud.
            bindMessageText(message.getMessageText(), text);

            speakNewMessage(chatMessage, loggedInUser, senderUser, message.getMessageText());
        }

        // The delete option appears for the sender, for the group's creator, and for the hunt
        // leader when the group is a HuntGroup. The icon carries the message key that
        // showImageOptions reads.
        if (message.getSenderUserId().equals(loggedInUser.getEntityId())
                || (group != null && group.getCreatedBy().equals(loggedInUser.getEntityId()))
                || ((group instanceof HuntGroup) && loggedInUser.getEntityId().equals(((HuntGroup) group).getHuntLeaderUserId()))) {
            ImageView deleteIcon = layout.findViewById(R.id.delete_message_icon);
            deleteIcon.setImageTintList(ColorStateList.valueOf(deleteIcon.getContext().getColor(R.color.light_gray)));
            deleteIcon.setTag(message.getKey());
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setClickable(true);
            deleteIcon.setOnClickListener(v -> {
                try {
                    if (v instanceof ImageView) {
                        showImageOptions((ImageView) v);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        }

        try {
            // The tag is the message key, which deleteChatBubble and findViewWithTag use to find
            // the bubble. Index 0 places history above the existing bubbles.
            layout.setTag(message.getKey());
            if (prepend) {
                chatList.addView(layout, 0);
            } else {
                chatList.addView(layout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through the same path as renderChatMessage, including the scroll to the bottom for
     * appended messages.
     */
    public final void replayChatMessage(boolean prependMessage, ChatMessageRO chatMessage) {
        processChatMessage(prependMessage, chatMessage);
    }

    /**
     * Loads the stored image with Glide into the bubble thumbnail, center-cropped. While it loads,
     * the spinner is shown. On failure, the thumbnail and spinner are hidden and the error icon is
     * shown. On success, the spinner is hidden and a tap opens the image gallery. enableShare is
     * true for the user's own messages.
     */
    public final void loadImageMessage(final ChatMessage message, final RelativeLayout layout, final boolean enableShare) {
        ImageView imageView = (ImageView) layout.findViewById(R.id.chat_bubble_thumbnail_image_view);
        ProgressBar loader = (ProgressBar) layout.findViewById(R.id.chat_bubble_progress_loader);
        ImageView noImage = (ImageView) layout.findViewById(R.id.audio_error_icon);

        imageView.setVisibility(View.VISIBLE);
        loader.setVisibility(View.VISIBLE);
        noImage.setVisibility(View.GONE);

        StorageReference storageRef = FirebaseConnection.sharedInstance().getFirebaseStorage().child(message.getImagePath());

        Glide.with(WeHuntApplication.getContext())
                .asBitmap()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        e.printStackTrace();
                        imageView.setVisibility(View.GONE);
                        loader.setVisibility(View.GONE);
                        noImage.setVisibility(View.VISIBLE);
                        // Returning false from both callbacks lets Glide carry on with its normal
                        // handling of the result.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        loader.setVisibility(View.GONE);
                        imageView.setOnClickListener(v -> {
                            // The gallery reads these static fields, so they must be set before
                            // the activity is started.
                            ImageGalleryActivity.sEnableShare = enableShare;
                            ImageGalleryActivity.sFirebaseStoragePath = message.getImagePath();
                            Intent intent = new Intent(activity, ImageGalleryActivity.class);
                            activity.startActivity(intent);
                        });
                        return false;
                    }
                })
                .load(storageRef)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Needs the voice-message feature, which is checked again here because auto-play skips the
     * button's touch handling. The audio is cached as <message key>.aac in the app cache. A cached
     * file plays at once. Otherwise it is downloaded first, and a failed download shows the error
     * icon.
     */
    public final void playAudioMessage(final ChatMessage message, final RelativeLayout layout) {
        ProgressBar loader = (ProgressBar) layout.findViewById(R.id.chat_bubble_progress_loader);
        ImageView playingIcon = (ImageView) layout.findViewById(R.id.playing_audio_icon);
        ImageView stopIcon = (ImageView) layout.findViewById(R.id.stop_audio_icon);

        StorageReference storageRef = FirebaseConnection.sharedInstance().getFirebaseStorage().child(message.getAudioPath());

        ImageView errorIcon = (ImageView) layout.findViewById(R.id.audio_error_icon);

        if (!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.chatVoiceMessages)) {
            NSNotificationCenter.defaultCenter().postNotification("GenericSubscriptionMessageNotification", R.string.subscription_chat_guided_sharing_message);
            return;
        }

        loader.setVisibility(View.VISIBLE);
        playingIcon.setVisibility(View.GONE);
        stopIcon.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);

        try {
            File file = new File(context.getCacheDir(), message.getKey().concat(".aac"));
            if (file.exists()) {
                playAudioFile(file, layout);
            } else {
                storageRef.getFile(file).addOnSuccessListener(taskSnapshot -> {
                    loader.setVisibility(View.GONE);
                    // The downloaded file is made readable by all before it is played.
                    file.setReadable(true, false);
                    playAudioFile(file, layout);
                }).addOnFailureListener(e -> {
                    loader.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.VISIBLE);
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            playingIcon.setVisibility(View.GONE);
            loader.setVisibility(View.GONE);
            errorIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One MediaPlayer is shared by every bubble. If it is idle, it is reset and plays this file
     * straight away. If it is busy, the file and its bubble join pendingAudio. Each completion
     * plays the next queued file, so messages play one after another in the order they arrived.
     * The spinner stays visible from start until completion, when the stop icon is shown.
     */
    public final void playAudioFile(File file, RelativeLayout layout) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        ProgressBar loader = (ProgressBar) layout.findViewById(R.id.chat_bubble_progress_loader);
        ImageView playingIcon = (ImageView) layout.findViewById(R.id.playing_audio_icon);
        ImageView stopIcon = (ImageView) layout.findViewById(R.id.stop_audio_icon);
        ImageView errorIcon = (ImageView) layout.findViewById(R.id.audio_error_icon);

        errorIcon.setVisibility(View.GONE);
        try {
            if (!mediaPlayer.isPlaying()) {
                loader.setVisibility(View.VISIBLE);
                playingIcon.setVisibility(View.GONE);
                stopIcon.setVisibility(View.GONE);

                // reset returns a player that has been used before to the idle state, which
                // setDataSource requires.
                mediaPlayer.reset();
                mediaPlayer.setOnErrorListener(ChatHelper::onPlaybackError);

                int length = (int) file.length();
                try (FileInputStream streamIn = new FileInputStream(file.getPath())) {
                    // The file descriptor may be closed as soon as setDataSource returns, so the
                    // try-with-resources block closes the stream before prepare is called.
                    mediaPlayer.setDataSource(streamIn.getFD());
                }
                mediaPlayer.prepare();
                mediaPlayer.start();

                // The listener is set again on every play. It closes over this bubble's views, so
                // each one updates the bubble that just finished.
                mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                    loader.setVisibility(View.GONE);
                    playingIcon.setVisibility(View.GONE);
                    stopIcon.setVisibility(View.VISIBLE);

                    File nextFile = null;
                    RelativeLayout nextLayout = null;
                    synchronized (pendingAudio) {
                        if (!pendingAudio.isEmpty()) {
                            // The queued file is taken from the list while its lock is held, and
                            // played after the lock is released.
                            Pair<File, RelativeLayout> pendingAudioFile = pendingAudio.remove(0);
                            nextFile = pendingAudioFile.first;
                            nextLayout = pendingAudioFile.second;
                        }
                    }

                    if (nextFile != null) {
                        playAudioFile(nextFile, nextLayout);
                    }
                });
            } else {
                synchronized (pendingAudio) {
                    pendingAudio.add(new Pair<>(file, layout));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            loader.setVisibility(View.GONE);
            playingIcon.setVisibility(View.GONE);
            stopIcon.setVisibility(View.GONE);
            errorIcon.setVisibility(View.VISIBLE);
        }
    }

    public static boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        return true;
    }

    public static boolean onPlayerInfo(MediaPlayer mp, int what, int extra) {
        return true;
    }

    /**
     * Sends the typed text, plus the preview bitmap when the preview is visible and the audio path
     * when one is given. It returns without sending only when there is no image, no audio and the
     * text is empty after trimming. The text itself is sent untrimmed. The input controls stay
     * disabled until chatSuccess or chatError is called.
     */
    public final void sendChatMessage(String audioMessagePath) {
        Bitmap imageBitmap = null;
        if (imagePreview.getVisibility() == View.VISIBLE) {
            imageBitmap = ((BitmapDrawable) imagePreview.getDrawable()).getBitmap();
        }
        if (imageBitmap == null && audioMessagePath == null && messageInput.getText().toString().trim().isEmpty()) {
            return;
        }

        new SendChatMessageTask(chatType, messageInput.getText().toString(), imageBitmap, audioMessagePath, this).execute();
        sendProgress.setVisibility(View.VISIBLE);
        attachButton.setVisibility(View.INVISIBLE);
        messageInput.setEnabled(false);
        sendButton.setEnabled(false);
        voiceButton.setEnabled(false);
    }

    /**
     * Offers two choices, delete message and cancel. The delete icon is tinted red while the list
     * is open. When either choice is picked, the finally block restores the grey tint. Choosing
     * index 0 starts a delete of the message whose key is stored in the icon's tag. A
     * BadTokenException, thrown when the activity's window is no longer valid, is ignored, and no
     * dialog is shown.
     */
    public final void showImageOptions(ImageView deleteButton) {
        String[] options = {
                deleteButton.getContext().getResources().getString(R.string.delete_message),
                deleteButton.getContext().getResources().getString(R.string.cancel)
        };

        deleteButton.setImageTintList(ColorStateList.valueOf(Color.RED));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder
                .setItems(options, (dialog, which) -> {
                    try {
                        if (which == 0) {
                            try {
                                // 'Delete message' option selected
                                String chatMessageId = (String) deleteButton.getTag();
                                if (chatMessageId != null) {
                                    DeleteChatMessageTask deleteTask = new DeleteChatMessageTask(chatType, chatMessageId, new DeleteMessageDelegate());
                                    deleteTask.execute();
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } finally {
                        deleteButton.setImageTintList(ColorStateList.valueOf(deleteButton.getContext().getColor(R.color.light_gray)));
                    }
                });

        Dialog dialog = builder.create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    /**
     * Records microphone audio as AAC in an MPEG-4 container, mono, at 12000 Hz, capped at 10000
     * ms. Each recording is written to audiorecord.aac in the cache directory. A timer ticking
     * every 100 ms moves the progress bar and calls stopRecording when the 10 s have passed.
     */
    public final synchronized void startRecording() {
        // Without the permission this only asks for it, with request code PERMISSION_RECORD_AUDIO. The user has to
        // press again once it is granted.
        if (!Permissions.checkPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            Permissions.askPermission(activity, Manifest.permission.RECORD_AUDIO, Permissions.PERMISSION_RECORD_AUDIO);
        } else {
            try {
                mediaRecorder = new MediaRecorder();

                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(12000);
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setMaxDuration(10000);

                recordedAudioPath = context.getCacheDir().getAbsolutePath();
                recordedAudioPath += "/audiorecord.aac";
                mediaRecorder.setOutputFile(recordedAudioPath);
                try {
                    mediaRecorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaRecorder.start();
                recordingProgress.setProgress(0);
                recordingLayout.setVisibility(View.VISIBLE);

                recordingTimer = new CountDownTimer(10000, 100) {
                    public void onTick(long millisUntilFinished) {
                        // Progress counts the elapsed tenths of a second, from 0 to 100. With 7500
                        // ms left, (10000 - 7500) / 100 = 25.
                        int currentProgress = (int) ((10000 - millisUntilFinished) / 100);
                        recordingProgress.setProgress(currentProgress);
                    }

                    public void onFinish() {
                        // Stop recording
                        if (mediaRecorder != null) {
                            stopRecording();
                        }
                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
                mediaRecorder.release();
                mediaRecorder = null;
                recordingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the text and image preview, hides the spinner and re-enables input after a successful
     * send.
     */
    @Override
    public void chatSuccess() {
        messageInput.setText("");
        messageInput.setEnabled(true);
        sendButton.setEnabled(true);
        voiceButton.setEnabled(true);
        imagePreview.setImageBitmap(null);
        imagePreview.setVisibility(View.GONE);
        sendProgress.setVisibility(View.GONE);
        attachButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void chatError(Exception e) {
        e.printStackTrace();
        messageInput.setEnabled(true);
        sendButton.setEnabled(true);
        voiceButton.setEnabled(true);
        sendProgress.setVisibility(View.GONE);
        attachButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the recording bar and cancels the timer. It then waits 500 ms before stopping,
     * releasing and sending the recording. The voice button stays disabled until chatSuccess or
     * chatError is called. If stop throws a RuntimeException, which it does when no valid audio
     * was captured, as after a very short press, the recorder is released, nothing is sent and the
     * button is enabled again.
     */
    public final synchronized void stopRecording() {
        recordingLayout.setVisibility(View.GONE);

        if (mediaRecorder != null) {
            if (recordingTimer != null) {
                recordingTimer.cancel();
                recordingTimer = null;
            }

            voiceButton.setEnabled(false);
            try {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        mediaRecorder.stop();
                        mediaRecorder.release();
                        mediaRecorder = null;

                        sendChatMessage(recordedAudioPath);
                    } catch (RuntimeException e) {
                        if (mediaRecorder != null) {
                            mediaRecorder.release();
                        }
                        mediaRecorder = null;
                        voiceButton.setEnabled(true);
                        e.printStackTrace();
                    }
                }, 500);
            } catch (RuntimeException e) {
                mediaRecorder = null;
                e.printStackTrace();
            }
        }
    }

    public void selectImage() {
        // When a selection finishes, the preview is shown if an image was picked and hidden
        // otherwise. The selector is then cleared, so handleImageSelectionResult ignores later
        // results.
        imageSelectorDelegate = () -> {
            if (imageSelector != null) {
                if (imageSelector.getImage() != null) {
                    imagePreview.setVisibility(View.VISIBLE);
                } else {
                    imagePreview.setVisibility(View.GONE);
                }
                imageSelector = null;
            }
        };
        // The picked image is written into imagePreview, with 1024 by 1024 as the size limits. A
        // preview that is already showing is passed in as the starting image.
        imageSelector = new ImageSelector(activity, imagePreview, null, null, 1024, 1024, imageSelectorDelegate);
        if (imagePreview.getVisibility() == View.VISIBLE) {
            imageSelector.setImage(((BitmapDrawable) imagePreview.getDrawable()).getBitmap());
        }
        imageSelector.changeImage();
    }

    public final void bindMessageText(String message, TextView textView) {
        textView.setText(message);

        try {
            String googleMapTagRegExpPattern = "@(\\d+\\.\\d+),(\\d+\\.\\d+)";

            Pattern pattern = Pattern.compile(googleMapTagRegExpPattern);
            Matcher matcher = pattern.matcher(message);

            if (matcher.find()) {
                textView.setOnClickListener(v -> {
                    // The matcher is captured from the enclosing call, so each tap parses the
                    // first match's two groups again as floats.
                    float latitude = Float.valueOf(matcher.group(1));
                    float longitude = Float.valueOf(matcher.group(2));
                    Location location = new Location("");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", location);
                });

                // The text is HTML-escaped before the underline tags are added, so markup typed in
                // a message is shown as text. Newlines become <br>, because Html.fromHtml does not
                // keep them.
                String htmlMessageText = TextUtils.htmlEncode(message.trim());
                htmlMessageText = htmlMessageText.replace("\n", "<br>");
                htmlMessageText = htmlMessageText.replaceFirst(googleMapTagRegExpPattern, "@<u>" + matcher.group(1) + "," + matcher.group(2) + "</u>");
                textView.setText(Html.fromHtml(htmlMessageText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleSubscriptionStateChanged(NSNotification notification) {
        refreshSubscriptionState();
    }

    public void handleTextToSpeechPreferenceChanged(NSNotification notification) {
        updateTtsControls();
    }

    public void handleTextToSpeechInitialized(NSNotification notification) {
        updateTtsControls();
    }

    public static void deleteExpiredMessages(Realm backgroundRealm) {
        // Must run inside a write transaction. It removes expired messages from every chat in the
        // Realm, not just this one. The cutoff is now minus 90 days.
        backgroundRealm.where(ChatMessageRO.class).lessThan("timestamp", System.currentTimeMillis() - MAX_MESSAGE_AGE).findAll().deleteAllFromRealm();
    }

    /**
     * deleteSuccess leaves the list unchanged, because deleteChatBubble is the method that removes
     * a bubble by its key. Failures are only reported to Crashlytics.
     */
    public class DeleteMessageDelegate implements DeleteChatMessageTask.DeleteChatMessageTaskDelegate {
        @Override
        public void deleteSuccess() {
        }

        @Override
        public void deleteError(Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }
}
