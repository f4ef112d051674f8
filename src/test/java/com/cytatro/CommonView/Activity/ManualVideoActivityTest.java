package com.cytatro.CommonView.Activity;

import android.content.Intent;

import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.testing.AppTestBase;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ManualVideoActivityTest extends AppTestBase {

    @After
    public void forgetTheStart() {
        AppStatusManager.getInstance().setAppStatus(-1);
    }

    private static ManualVideoActivity play(String url) {
        AppStatusManager.getInstance().setAppStatus(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualVideoActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(ManualVideoActivity.class, intent).setup().get();
    }

    @Test
    public void theUrlsTypePicksTheSource() {
        String head = "https://service.example:8043/healthService/files/manual/";
        Object[][] cases = {
                {"watch.mp4", ExtractorMediaSource.class}, {"watch.m3u8", HlsMediaSource.class},
                {"watch.mpd", DashMediaSource.class}, {"watch.ism/Manifest", SsMediaSource.class}};
        for (Object[] c : cases) {
            MediaSource source = play(head + c[0]).playerView.getPlayer().getMediaSource();
            assertEquals((String) c[0], c[1], source.getClass());
            assertEquals(head + c[0], source.getUri().toString());
        }
    }

    @Test
    public void aManualWithoutVideoBuildsNoPlayer() {
        assertNull(play(null).playerView.getPlayer());
    }
}
