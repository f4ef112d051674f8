package com.cytatro.testing;

import android.os.Looper;

import com.cytatro.Share.NetWork.NetworkRequests;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.standin.server.StandInServer;

import org.junit.rules.ExternalResource;

import java.net.BindException;
import java.security.Provider;
import java.security.Security;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The server replacement (stubs/server) on the port the app calls, for the tests of a class:
 * {@code @ClassRule public static final TestServer server = new TestServer();} (or a {@code @Rule}
 * for one server per test). Accounts live as long as the server; each gets a phone number of its
 * own, so the tests of a class don't meet.
 */
public class TestServer extends ExternalResource {
    public static final String PASSWORD = "secret1";
    private static int phones;
    private StandInServer server;

    /** Waits up to 3 min for the port: other test runs on this machine use it too. */
    @Override
    protected void before() throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        while (server == null) {
            try {
                server = newServer().start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    /**
     * Robolectric puts the Android TLS provider (Conscrypt) first for each test; a server made
     * before the first test (a @ClassRule) would get the JDK's, and the app's handshakes with it
     * hang. So it is made with Conscrypt's then too.
     */
    private static StandInServer newServer() throws Exception {
        if (Security.getProvider("Conscrypt") != null)
            return new StandInServer(StandInServer.DEFAULT_PORT);
        Provider conscrypt = (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getDeclaredConstructor().newInstance();
        Security.insertProviderAt(conscrypt, 1);
        try {
            return new StandInServer(StandInServer.DEFAULT_PORT);
        } finally {
            Security.removeProvider(conscrypt.getName());
        }
    }

    @Override
    protected void after() {
        server.stop();
        server = null;
    }

    public StandInServer get() {
        return server;
    }

    /** A phone number that no account of this test run has. */
    public static synchronized String newPhone() {
        return String.format("1370000%04d", ++phones);
    }

    /** Registers a new account with PASSWORD (the code read from the server); returns its phone. */
    public String register() {
        String phone = newPhone();
        NetworkService service = NetworkRequests.getInstance().getService();
        service.requestVerifyCode(phone, "1").blockingFirst();
        RetrofitResultUtils r = service.register(phone, server.lastCode(phone, "1"), PASSWORD).blockingFirst();
        if (r.getResult() != 0)
            throw new IllegalStateException("register " + phone + ": " + r.getRemark());
        return phone;
    }

    /**
     * Runs the main looper until done holds, at most 15 s: the app's requests run on background
     * threads and post their answers to the main thread.
     */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
