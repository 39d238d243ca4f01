/*
 * Wraps Android TextToSpeech engines so that incoming chat messages can be read aloud. The Context
 * constructor adds each new object to the static instances list and subscribes it to the chat
 * speech preference. It then creates an engine, which reports back asynchronously to
 * onInitialized. onInitialized records the init status and default-locale support, discards an
 * unusable engine, and posts TEXT_TO_VOICE_INITIALIZED. The static methods scan instances for the
 * first usable engine. speakRemoteMessage filters push messages down to chat for the active group,
 * then passes the text to speak. speak checks the preference, volume and headset before queueing
 * the text. destroy has to be called to unsubscribe, shut the engine down and drop the object from
 * the list.
 */
package se.jalbemex.wehunt.texttospeech;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.briririx.connect.v2.HCEntity;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.RemoteNotificationHandler;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.AudioUtils;

public class WeHuntVoiceOver
{

    /* Static implementation */
    static public CopyOnWriteArrayList<WeHuntVoiceOver> instances = new CopyOnWriteArrayList<>();
    /**
     * Name of the notification posted by onInitialized, with the raw init status as its object.
     */
    static public String TEXT_TO_VOICE_INITIALIZED = "textToVoiceInitialized";
    /**
     * Sent time of the last remote message accepted for speech. It is static, so it is shared by
     * all instances.
     */
    static public long lastRemoteMessageTime = 0;

    /**
     * An instance is ready when its init did not fail and its language availability is 0 or more
     * (available, country or variant supported). Both fields start at -1, which equals
     * TextToSpeech.ERROR, so an engine still initializing is skipped.
     */
    static public WeHuntVoiceOver findReadyInstance()
    {
        for (WeHuntVoiceOver p : instances)
        {
            if (p.initStatus != TextToSpeech.ERROR)
            {
                if (p.languageAvailability >= 0)
                    return p;
            }
        }

        return null;
    }

    static public boolean isTextToSpeechAvailable()
    {
        for (WeHuntVoiceOver p : instances)
        {
            if (p.initStatus != TextToSpeech.ERROR)
            {

                if (p.languageAvailability >= 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * True if any engine is speaking; instances whose engine was nulled are passed over.
     */
    static public boolean isSpeaking()
    {
        for (WeHuntVoiceOver p : instances)
        {
            if (p.textToSpeech != null)
            {
                if (p.textToSpeech.isSpeaking())
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the text was queued on an engine.
     */
    static public boolean speak(String text, boolean allowVoiceOverVolumeMissingWhenHeadsetIsConnected, int pauseBeforeMs)
    {
        // Make sure text is not empty and that user has not disabled this feature
        if (text == null || text.isEmpty() || !WeHuntPreferences.instance().getChatTextToSpeech())
            return false;

        WeHuntVoiceOver voiceOver = WeHuntVoiceOver.findReadyInstance();

        if (voiceOver != null)
        {
            // config overrides to playvoice over or not
            AudioManager audioManager = (AudioManager) (voiceOver.getContext().getSystemService(Context.AUDIO_SERVICE));
            // Only the system stream volume is consulted.
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

            // The volume gate applies only when the flag is true. Example: flag true, volume 0, no
            // headset gives false and nothing is spoken. With the flag false, speech always
            // proceeds.
            boolean shouldPlayVoiceOver = !allowVoiceOverVolumeMissingWhenHeadsetIsConnected ||
                    streamVolume > 0 ||
                    AudioUtils.isHeadsetOn(voiceOver.getContext());

            if (!shouldPlayVoiceOver)
            {
                return false;
            }
        }
        else
        {
            return false;
        }


        // The engine reference is null after destroy, so it is checked again here.
        if (voiceOver.getTextToSpeech() != null)
        {
            // Both calls use QUEUE_ADD, so the silence and then the text are appended after any
            // speech already queued instead of cutting it off.
            voiceOver.getTextToSpeech().playSilentUtterance(pauseBeforeMs, TextToSpeech.QUEUE_ADD, null);
            voiceOver.getTextToSpeech().speak(text, TextToSpeech.QUEUE_ADD, null, null);
            return true;
        }

        return false;
    }

    static public boolean speakRemoteMessage(RemoteMessage remoteMessage, boolean allowVoiceOverVolumeMissingWhenHeadsetIsConnected, int pauseBeforeMs)
    {
        try {
            com.briririx.connect.security.SecurityManager securityManager = com.briririx.connect.security.SecurityManager.defaultSecurityManager();

            if (securityManager.userIsSignedIn() == false)
            {
                return false;
            }

            if (WeHuntApplication.getContext().isInitialized() == false)
            {
                return false;
            }

            // Drops messages sent before the last spoken one. Equal times still pass. A sent time
            // under 60000 ms, including 0, is also rejected.
            if (remoteMessage.getSentTime() < lastRemoteMessageTime || remoteMessage.getSentTime() < 60000) {
                return false;
            }

            String payload = (String) remoteMessage.getData().get("payload");
            if (payload == null)
            {
                return false;
            }

            HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
            if (activeGroup == null)
            {
                return false;
            }

            // Only payloads equal to the chat notification payload built for the active group's id
            // get through, so other groups' chat stays silent.
            String expectedIncomingMessagePayload = new RemoteNotificationHandler.GroupChatMessageNotification(activeGroup.getEntityId()).getPayload();

            if (payload.equals(expectedIncomingMessagePayload))
            {
                // The time is recorded before speaking, so a later message with an older time is
                // dropped even if this speak returns false.
                lastRemoteMessageTime = remoteMessage.getSentTime();

                String message = (String)remoteMessage.getData().get("message");
                // Removes one leading bracketed tag followed by whitespace. Example: "[Group]
                // Moose east" becomes "Moose east".
                message = message.replaceFirst("^\\[[^\\]]+\\]\\s", "");

                return speak(message, allowVoiceOverVolumeMissingWhenHeadsetIsConnected, pauseBeforeMs);
            }
        }
        catch (Exception e)
        {
            // Any exception is printed and reported to Crashlytics, and the method returns false.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }


    /* Instance implementation */
    public int initStatus = -1;
    /**
     * Set by onInitialized from isLanguageAvailable for the default locale. Negative values mark
     * the language as missing or unsupported.
     */
    public int languageAvailability = -1;
    public Context context = null;
    public TextToSpeech textToSpeech = null;

    public final Context getContext()
    {
        return context;
    }

    /**
     * After this the static methods no longer see the object, and no preference notification
     * reaches it.
     */
    public void destroy()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this);

        if (textToSpeech != null)
        {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        WeHuntVoiceOver.instances.remove(this);
    }

    public final int getLanguageAvailability()
    {
        return languageAvailability;
    }

    public final int getInitStatus()
    {
        return initStatus;
    }

    public final TextToSpeech getTextToSpeech()
    {
        return textToSpeech;
    }


    /**
     * Called from the engine's OnInitListener once the asynchronous init finishes.
     */
    public final void onInitialized(int status)
    {
        initStatus = status;
        if (textToSpeech != null)
            languageAvailability = textToSpeech.isLanguageAvailable(Locale.getDefault());
        else
            languageAvailability = -1;

        // A failed init or an unsupported language shuts the engine down and nulls it. The next
        // preference change then makes applyTextToSpeechSettings build a fresh engine.
        if (initStatus  == TextToSpeech.ERROR ||
                languageAvailability < 0)
        {
            if (textToSpeech != null)
                textToSpeech.shutdown();
            textToSpeech = null;
        }
        else
        {
            // Language, rate and pitch are set only after a successful init.
            textToSpeech.setLanguage(Locale.getDefault());
            textToSpeech.setSpeechRate(WeHuntPreferences.instance().getChatTextToSpeechSpeed());
            textToSpeech.setPitch(WeHuntPreferences.instance().getChatTextToSpeechPitch());
        }

        // Posted for both success and failure, so observers must check the status object.
        NSNotificationCenter.defaultCenter().postNotification(WeHuntVoiceOver.TEXT_TO_VOICE_INITIALIZED, status);
    }

    /**
     * With an engine present, only rate and pitch are reapplied. Without one, a new engine bound
     * to the Google TTS package is created, and its init completes later in onInitialized.
     */
    public final void applyTextToSpeechSettings()
    {
        if (textToSpeech != null)
        {
            textToSpeech.setSpeechRate(WeHuntPreferences.instance().getChatTextToSpeechSpeed());
            textToSpeech.setPitch(WeHuntPreferences.instance().getChatTextToSpeechPitch());
        }
        else
        {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    WeHuntVoiceOver.this.onInitialized(i);
                }
            }, "com.google.android.tts");
        }
    }

    /* Notification handlers */
    public void handleTextToSpeechPreferenceChanged(NSNotification n)
    {
        // Invoked by name through the selector registered in the constructor.
        applyTextToSpeechSettings();
    }

    /**
     * Leaves context null and neither subscribes nor joins instances, so the static methods never
     * use such an object.
     */
    public WeHuntVoiceOver()
    {
        super();
    }

    public WeHuntVoiceOver(Context context)
    {
        super();
        this.context = context;

        // Listens only for the preference-changed notification whose object is "ChatTextToSpeech".
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleTextToSpeechPreferenceChanged", new Class[] {NSNotification.class}),
                "HuntMapPreferencesPreferenceChanged", "ChatTextToSpeech");

        applyTextToSpeechSettings();

        // Joins the list now; it counts as ready only after onInitialized succeeds.
        WeHuntVoiceOver.instances.add(this);
    }
}
