/*
 * Reports whether any current output device is wired headphones, a wired headset, or a Bluetooth
 * SCO or A2DP device by scanning AudioManager's output list. It returns false when the audio
 * service is unavailable or none of those types is present.
 */
package se.jalbemex.wehunt.utils;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public class AudioUtils {

    public static boolean isHeadsetOn(Context app) {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return false;
        AudioDeviceInfo audioDevices[] = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo deviceInfo : audioDevices) {
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                return true;
        }
        return false;
    }
}
