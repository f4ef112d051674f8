package com.cytatro.CommonPresenter.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.cytatro.CommonView.Activity.LoginActivity;
import com.cytatro.Share.Utils.SystemCall;
import com.cytatro.testing.AppTestBase;
import com.cytatro.testing.LoggedInUser;
import com.cytatro.testing.MainScreenFixture;
import com.cytatro.testing.TestServer;
import com.example.th802.R;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update that the start screen found, offered on the login screen. */
public class PreLoginTest extends AppTestBase {
    @Rule
    public final TestServer server = new TestServer();

    private static Dialog offer() {
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("有新版本，是否立即更新？", ((TextView) offer.findViewById(R.id.content)).getText().toString());
        return offer;
    }

    @Test
    public void aForcedUpdateIsInstalledOrTheAppCloses() throws Exception {
        server.get().addApp("1.0.1", new byte[50_000], "必须更新", true);
        MainScreenFixture.launch();
        LoginActivity login = LoggedInUser.openLogin();
        Dialog offer = offer();
        assertEquals("退出", ((TextView) offer.findViewById(R.id.cancel)).getText().toString());

        offer.findViewById(R.id.submit).performClick();
        assertFalse(offer.isShowing());
        ShadowActivity.IntentForResult[] install = new ShadowActivity.IntentForResult[1];
        TestServer.await("the installer", () -> (install[0] = shadowOf(login).getNextStartedActivityForResult()) != null);
        assertEquals(SystemCall.INSTALL_REQUEST, install[0].requestCode);
        assertEquals("application/vnd.android.package-archive", install[0].intent.getType());
        assertFalse(login.isFinishing());
        // the user leaves the installer without installing: a forced update closes the app
        shadowOf(login).receiveResult(install[0].intent, Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusingAForcedUpdateClosesTheApp() throws Exception {
        server.get().addApp("1.0.1", new byte[10], "必须更新", true);
        MainScreenFixture.launch();
        LoginActivity login = LoggedInUser.openLogin();
        offer().findViewById(R.id.cancel).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void anOptionalUpdateCanBeLeftForLater() throws Exception {
        server.get().addApp("1.0.1", new byte[10], "可选更新", false);
        MainScreenFixture.launch();
        LoginActivity login = LoggedInUser.openLogin();
        Dialog offer = offer();
        offer.findViewById(R.id.cancel).performClick();
        assertFalse(offer.isShowing());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }
}
