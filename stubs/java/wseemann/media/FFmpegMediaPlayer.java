/*
 * Stand-in for FFmpegMediaPlayer, whose native FFmpeg code cannot load on the JVM: it hands all
 * playback on to android.media.MediaPlayer by extending it.
 */
package wseemann.media;

import android.media.MediaPlayer;

public class FFmpegMediaPlayer extends MediaPlayer {
}
