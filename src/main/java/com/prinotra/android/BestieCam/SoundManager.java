/*
 * Plays short effects through one shared SoundPool and one background track through a MediaPlayer,
 * all held in static fields. initSounds must run first, because addSound, playSound and the other
 * calls use the pool, map and audio manager it creates. addSound maps a caller-chosen index to a
 * loaded sample. The same index selects a slot in streamIds, which keeps the last stream started
 * for that sound so stopSound and changeRate can reach it. pauseSFX and resumeSFX act on all sound
 * at once, and cleanUp releases the pool.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

    // Singleton stuff
    private static SoundManager instance = null;
    private static Context context;
    private static SoundPool soundPool;
    private static MediaPlayer musicPlayer;
    private static HashMap<Integer, Integer> soundIds;
    private static AudioManager audioManager;
    /**
     * One slot per sound index, so indices must lie from 0 to 29. Playing the same index again
     * overwrites the earlier stream id.
     */
    private static int[] streamIds = new int[30];
    public static boolean enabled = true;
    public static boolean musicEnabled = true;

    // Returns the singleton instance
    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    // Singleton constructor
    private SoundManager() {
        instance = this;
    }

    // Initializes the sound system
    public static void initSounds(Context context, boolean soundEnabled, boolean musicOn) {
        SoundManager.context = context;
        enabled = soundEnabled;
        musicEnabled = musicOn;
        // Up to 30 streams may play at once. A repeat call replaces the pool and map rather than
        // adding to them.
        soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<Integer, Integer>();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // Adds a sound
    public static void addSound(int index, int rawResource) {
        // SoundPool loads asynchronously, so a sound played straight after this may not be ready
        // yet.
        soundIds.put(index, soundPool.load(context, rawResource, 1));
    }

    // Loads a music track
    public static void setMusic(int rawResource) {
        if (musicPlayer != null) musicPlayer.release();
        musicPlayer = MediaPlayer.create(context, rawResource);
    }

    // Play the loaded music track
    public static void playMusic(boolean looping) {
        if (musicPlayer == null || !musicEnabled) {
            return;
        }
        // Passes the stream's volume level as read, not scaled by the maximum as playSound does.
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        musicPlayer.setLooping(looping);
        musicPlayer.setVolume(volume, volume);
        musicPlayer.start();
    }

    // Stops the loaded music track
    public static void stopMusic() {
        if (musicPlayer == null) {
            return;
        }
        try {
            musicPlayer.stop();
            musicPlayer.release();
        } catch (Exception e) {
        }
        // Released after stop; setMusic must be called again before playMusic does anything.
        musicPlayer = null;
    }

    // Immediately plays the requested sound once
    public static void playSound(int index, float rate) {
        if (!enabled) return;
        try {
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Uses half of the current music-stream volume as a fraction, e.g. level 10 of a
            // maximum 15 gives 10 / 15 * 0.5 ≈ 0.33. An index never passed to addSound makes
            // soundIds.get return null, which fails on unboxing and lands in the catch.
            float volume = (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume * 0.5);
            streamIds[index] = soundPool.play(soundIds.get(index), volume, volume, 1, 0, rate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Immediately plays the requested sound repeatedly
    public static void playSoundLoop(int index, float rate) {
        if (!enabled) return;
        try {
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume * 0.5);
            // A loop count of -1 makes SoundPool repeat the sound until stopSound.
            streamIds[index] = soundPool.play(soundIds.get(index), volume, volume, 1, -1, rate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops the requested sound
    public static void stopSound(int index) {
        // Not guarded: calling this before initSounds or after cleanUp fails on the null pool.
        soundPool.stop(streamIds[index]);
    }

    // change playback rate
    public static void changeRate(int index, float rate) {
        soundPool.setRate(streamIds[index], rate);
    }

    // Pause all active sound effects and music
    public static void pauseSFX() {
        try {
            if (soundPool != null) {
                soundPool.autoPause();
            }
            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resume paused sound effects and music
    public static void resumeSFX() {
        try {
            if (soundPool != null) {
                soundPool.autoResume();
            }
            // Starts the track whenever a player exists and music is enabled, whether or not it
            // was playing when pauseSFX ran.
            if (musicPlayer != null && musicEnabled) {
                musicPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cleans up the sound pool and all sounds within
    public static void cleanUp() {
        try {
            // After this, initSounds must be called again before any sound can play.
            soundPool.release();
            soundPool = null;
            soundIds.clear();
            audioManager.unloadSoundEffects();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
