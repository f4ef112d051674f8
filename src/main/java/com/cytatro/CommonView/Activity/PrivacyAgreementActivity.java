package com.cytatro.CommonView.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.example.th802.R;

/** Shows the privacy agreement; the back button closes it. */
public class PrivacyAgreementActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_agreement);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
