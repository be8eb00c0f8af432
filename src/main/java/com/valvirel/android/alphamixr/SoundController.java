package com.valvirel.android.alphamixr;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.LinkedHashMap;

public class SoundController {
    // From 0.0 to 1.0 where 0.0 is mute and 1.0 is the maximum volume for this audio stream.
    private static float volume = 0.2f;
    private static boolean muted = false;
    private static boolean gameVisible = true;

    // One cached MediaPlayer per sound resource.
    private static LinkedHashMap<Integer, MediaPlayer> cachedSounds = new LinkedHashMap<Integer, MediaPlayer>();

    /**
     * @return From 0.0 to 1.0 where 0.0 is mute and 1.0 is the maximum volume for this audio stream.
     */
    public static float getVolume() {
        return volume;
    }

    public static void setVolume(float aVolume) {
        volume = aVolume;
    }

    /**
     * Maps the stored volume to a position on a linear progress slider.
     *
     * @return [0..100]
     */
    public static int getVolumeForLinearSlider() {
        // Inverse of setVolumeFromLinearSlider: the fourth root of the volume.
        return (int) (Math.sqrt(Math.sqrt(volume)) * 100);
    }

    /**
     * Maps a position on a linear progress slider to a sound volume.
     *
     * @param aVolume [0..100]
     */
    public static void setVolumeFromLinearSlider(int aVolume) {
        // The volume is set to (aVolume/100) ^ 4.
        float logVolume = ((float) aVolume) / 100.0f;
        volume = logVolume * logVolume * logVolume * logVolume;
    }

    public static boolean isMuted() {
        return muted;
    }

    public static void setMuted(boolean aMuted) {
        muted = aMuted;
    }

    public static void setGameVisible(boolean aGameVisible) {
        gameVisible = aGameVisible;
    }

    public static void playSound(Context context, int resourceId) {
        if (volume > 0.0f && !muted && gameVisible) {
            MediaPlayer mediaPlayer = cachedSounds.get(resourceId);
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(context, resourceId);
                // MediaPlayer.create returns null on failure instead of throwing.
                if (mediaPlayer == null) {
                    return;
                }
                cachedSounds.put(resourceId, mediaPlayer);
            }
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();
        }
    }

    public static void configureSoundFromPrefs(Context context) {
        SharedPreferences preferences = Utils.getPreferences(context);
        setMuted(preferences.getBoolean(Constants.PREF_KEY_SOUND_MUTED, isMuted()));
        setVolume(preferences.getFloat(Constants.PREF_KEY_SOUND_VOLUME, getVolume()));
    }

    public static void saveSoundConfiguration(Context context) {
        SharedPreferences preferences = Utils.getPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean(Constants.PREF_KEY_SOUND_MUTED, isMuted());
        prefsEditor.putFloat(Constants.PREF_KEY_SOUND_VOLUME, getVolume());
        prefsEditor.commit();
    }
}
