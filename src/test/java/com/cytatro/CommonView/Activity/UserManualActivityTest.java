package com.cytatro.CommonView.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.TestServer;
import com.example.th802.R;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserManualActivityTest extends AppTestBase {
    private static final String FILES = "https://service.example:8043/healthService/files/manual/";
    @ClassRule
    public static final TestServer server = new TestServer();

    @Before
    public void logIn() {
        LoggedInUser.logIn(server);
        // the menu request runs at once; its answer waits for the main looper
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    private UserManualActivity openList() {
        UserManualActivity list = Robolectric.buildActivity(UserManualActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Taps the row of the first group and returns the screen it opens. */
    private Intent tapRow(UserManualActivity list, int row) {
        list.elvDeviceManual.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.elvDeviceManual.performItemClick(list.elvDeviceManual.getChildAt(1 + row), 1 + row, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void listShowsDeviceGroupsWithTheirManuals() {
        UserManualActivity list = openList();
        ExpandableListAdapter adapter = list.elvDeviceManual.getExpandableListAdapter();
        String[] names = {"802", "810", "901", "902"};
        int[] icons = {R.drawable.icon_th802, R.drawable.icon_th810, R.drawable.icon_th901, R.drawable.icon_th902};
        assertEquals(names.length, adapter.getGroupCount());
        for (int g = 0; g < names.length; g++) {
            View group = adapter.getGroupView(g, false, null, list.elvDeviceManual);
            assertEquals(names[g], ((TextView) group.findViewById(R.id.tvDeviceManual)).getText().toString());
            ImageView icon = group.findViewById(R.id.ivIconDevice);
            assertEquals(icons[g], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(2, adapter.getChildrenCount(g));
            View row = adapter.getChildView(g, 1, true, null, list.elvDeviceManual);
            assertEquals("使用视频", ((TextView) row.findViewById(R.id.tvSubManual)).getText().toString());
        }
    }

    @Test
    public void imageManualPagesItsImagesFromTheServer() throws InterruptedException {
        Intent intent = tapRow(openList(), 0);
        assertEquals(ManualImageActivity.class.getName(), intent.getComponent().getClassName());
        List<String> urls = Arrays.asList(FILES + "watch_1.png", FILES + "watch_2.png", FILES + "watch_3.png");
        assertEquals(urls, intent.getStringArrayListExtra("urls"));

        ManualImageActivity pages = Robolectric.buildActivity(ManualImageActivity.class, intent).setup().get();
        assertEquals("使用说明", pages.tvTitle.getText().toString());
        assertEquals(3, pages.vpManual.getAdapter().getCount());
        ImageView first = (ImageView) pages.vpManual.getChildAt(0);
        // Picasso hands the decoded image back after a delay of the fake clock: let time run
        for (int i = 0; i < 300 && first.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(first.getDrawable());
    }

    @Test
    public void videoManualResumesWhereItWasLeft() {
        Intent intent = tapRow(openList(), 1);
        assertEquals(ManualVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FILES + "watch.mp4", intent.getStringExtra("url"));
        ActivityController<ManualVideoActivity> video = Robolectric.buildActivity(ManualVideoActivity.class, intent).setup();
        SimpleExoPlayer player = video.get().playerView.getPlayer();
        assertTrue(player.getPlayWhenReady());

        player.seekTo(42_000);
        video.pause().resume();
        SimpleExoPlayer resumed = video.get().playerView.getPlayer();
        assertEquals(42_000, resumed.getContentPosition());
        assertTrue(resumed.getPlayWhenReady());
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void expiredSessionLeavesTheListEmpty() {
        UserInfo.getInstance().setToken("expired");
        assertNull(openList().elvDeviceManual.getExpandableListAdapter());
    }
}
