package com.cytatro.scratchacc;

import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.standin.server.StandInServer;
import com.cytatro.testing.AppTestBase;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class AccScratchTest extends AppTestBase {
    @Test
    public void serve() throws Exception {
        StandInServer s = null;
        while (s == null) {
            try { s = new StandInServer(18044).start(); } catch (java.net.BindException e) { Thread.sleep(500); }
        }
        System.out.println("SCRATCH UP " + java.security.Security.getProviders()[0]);
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        HTTPSCerUtils.setHostNameVerifier(b);
        OkHttpClient c = b.readTimeout(20, TimeUnit.SECONDS).build();
        try {
            String r = c.newCall(new Request.Builder().url("https://service.example:18044/healthService/openUser/requestVerifyCode")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "phone=13700009999&type=1")).build()).execute().body().string();
            System.out.println("SCRATCH GOT " + r);
        } catch (Exception e) {
            System.out.println("SCRATCH FAIL " + e);
        }
        s.stop();
    }
}
