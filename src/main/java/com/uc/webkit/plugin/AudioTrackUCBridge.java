/*
 * Keeps one Android AudioTrack per integer track id for native code, each paired with its own
 * AudioThread and that thread's EventHandler, all reached through a lazily created singleton.
 * createTrack must run first for an id, because every other call looks the id up in tracks and
 * does nothing if it is absent. deleteTrack and trackStart post message codes 2003 and 2000 to the
 * track's handler, while trackPause and trackStop call the AudioTrack directly on the caller's
 * thread. finalize calls nativeDestroyAudioTrack for each id still registered.
 */
package com.uc.webkit.plugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.uc.webkit.UCMobileWebKit;
import com.uc.webview.export.annotations.Jni;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AudioTrackUCBridge
{
    /**
     * Track id to its thread; a second createTrack with the same id replaces the mapping, and
     * nothing in this class removes entries.
     */
    HashMap<Integer, AudioThread> tracks;
    private static AudioTrackUCBridge sInstance = null;

    public AudioTrackUCBridge()
    {
        this.tracks = new HashMap<Integer, AudioThread>();
    }
    
    public native int nativeGetTrackData(byte[] data, int trackId,
            int dataLen);

    public native void nativeOnDeleteTrack(int trackId);

    public native void nativeDeleteANPAudioTrack(int trackId);

    public native void nativeDestroyAudioTrack(int trackId);

    @Jni
    public static AudioTrackUCBridge instance()
    {
        if (sInstance == null)
        {
            sInstance = new AudioTrackUCBridge();
        }
        return sInstance;
    }

    /**
     * Returns the current STREAM_MUSIC volume index (not a 0..1 fraction) as a float, or 0 when
     * the webkit context is null.
     */
    public static float getStreamVolume()
    {
        UCMobileWebKit ucmobileWebKit = UCMobileWebKit.getInstance();
        float volume = 0.0F;
        Context context = ucmobileWebKit.context;
        if (context != null)
            volume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        return volume;
    }

    @Jni
    public boolean createTrack(int audioRate, int channelConfig, int audioFormat, int trackId)
    {
        // each track gets its own looper thread
        AudioThread thread = new AudioThread(this, "AudioThread");
        // Started before anything else so the thread's looper is available when the EventHandler
        // is built below.
        thread.start();
        // For parameters the device rejects, getMinBufferSize returns a negative error code, and
        // the AudioTrack constructor then throws instead of returning false.
        int minSize = AudioTrack.getMinBufferSize(audioRate, channelConfig, audioFormat);
        thread.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioRate, channelConfig, audioFormat, minSize, AudioTrack.MODE_STREAM);
        thread.trackId = trackId;
        thread.bufferSize = minSize;
        thread.handler = thread.new EventHandler(thread.getLooper());
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("init()  RateInHz:").append(audioRate).append(", channel:").append(channelConfig).append(", format:").append(audioFormat).append(", minBufferSize:")
                .append(minSize);
        // Registered only after the track, id, buffer size and handler are all set, so lookups by
        // other calls see a fully built thread.
        tracks.put(trackId, thread);
        return true;
    }

    @Jni
    public void deleteTrack(int trackId)
    {
        // Deletion is queued on the track's own thread with code 2003; the map entry stays, so
        // later calls for this id still find the thread.
        AudioThread audioThread = tracks.get(trackId);
        if (audioThread != null && audioThread.audioTrack != null)
        {
            AudioThread.EventHandler handler = audioThread.handler;
            handler.sendMessage(handler.obtainMessage(2003));
        }
    }

    @Jni
    public void trackStart(int trackId)
    {
        AudioThread thread = tracks.get(trackId);
        if (thread != null && thread.audioTrack != null)
        {
            AudioThread.EventHandler handler = thread.handler;
            // Start runs asynchronously on the track thread via code 2000, so it follows any
            // messages already queued there.
            handler.sendMessage(handler.obtainMessage(2000));
        }
    }

    @Jni
    public void trackPause(int trackId)
    {
        AudioThread audioThread = tracks.get(trackId);
        if (audioThread != null)
            if (audioThread.audioTrack != null)
            {
                try
                {
                    // An IllegalStateException, which an AudioTrack raises for example when it was
                    // never initialized, is logged and not rethrown to the native caller.
                    audioThread.audioTrack.pause();
                }
                catch (IllegalStateException e)
                {
                    android.util.Log.e("trackPause", (new StringBuilder()).append("mAudioTrack.pause()  error:").append(e.getMessage()).toString());
                }
            }
    }

    @Jni
    public void trackStop(int trackId)
    {
        AudioThread audioThread = tracks.get(trackId);
        if (audioThread != null)
            if (audioThread.audioTrack != null)
            {
                try
                {
                    audioThread.audioTrack.stop();
                }
                catch (IllegalStateException e)
                {
                    android.util.Log.e("trackStop", (new StringBuilder()).append("mAudioTrack.stop()  error:").append(e.getMessage()).toString());
                }
            }
    }

    /**
     * Runs only when the singleton is garbage collected; it calls into native code per id and
     * leaves the Java AudioTracks and threads untouched.
     */
    @Override
    public void finalize()
    {
        if (tracks != null)
        {
            Iterator<Map.Entry<Integer, AudioThread>> iterator = tracks.entrySet().iterator();
            Map.Entry entry;
            // The loop's update clause calls nativeDestroyAudioTrack after each next() has
            // assigned entry, so every key is visited exactly once.
            for (; iterator.hasNext(); nativeDestroyAudioTrack(((Integer) entry.getKey()).intValue()))
                entry = (Map.Entry) iterator.next();
        }
    }
}
