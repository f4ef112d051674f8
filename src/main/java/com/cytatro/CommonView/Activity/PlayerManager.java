/*
 * Drives one ExoPlayer for a PlayerView. init builds a player, picks a media source from the URL's
 * inferred format, seeks to the saved position and starts playback. reset remembers the position
 * and frees the player, so a later init resumes there. release frees the player without saving the
 * position.
 */
package com.cytatro.CommonView.Activity;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

final class PlayerManager {
    private final DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private final DataSource.Factory manifestDataSourceFactory;
    /**
     * Milliseconds saved by reset; it is 0 until the first reset, so the first init starts from
     * the beginning.
     */
    private long contentPosition;
    Context context;
    public PlayerManager(Context context,String userAgent){
        this.context = context;
        // Manifest and media requests use separate factories with the same user agent; only the
        // media factory reports transfers to a bandwidth meter.
        manifestDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, userAgent));
        mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, userAgent),
                new DefaultBandwidthMeter());
    }
    public void init(PlayerView playerView, String url){
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // Each call creates a new player and replaces the field; an earlier player is freed only
        // through reset or release.
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        playerView.setPlayer(player);
        Uri uri = Uri.parse(url);
        MediaSource mediaSource = buildMediaSource(uri);
        // Because of setPlayWhenReady(true), playback starts by itself once enough media has
        // buffered.
        player.prepare(mediaSource);
        player.seekTo(contentPosition);
        player.setPlayWhenReady(true);
    }

    public void reset(){
        if (player != null) {
            // The position has to be read before release, while the player can still report it.
            contentPosition = player.getContentPosition();
            player.release();
            player = null;
        }
    }

    public void release(){
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        // inferContentType goes by the URI path: a path ending in .mpd gives DASH, .m3u8 gives
        // HLS, and .ism or .isml gives SmoothStreaming. Anything else, such as .mp4, is TYPE_OTHER
        // and gets a plain extractor source.
        @C.ContentType int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        manifestDataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        manifestDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default: {
                // Throwing here aborts init after the player has been created and attached to the
                // view, but before it is prepared.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }
}
