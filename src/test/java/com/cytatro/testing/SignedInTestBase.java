package com.cytatro.testing;

import org.junit.After;
import org.junit.Before;

/** Tests of a screen opened without logging in: the state a login leaves (EcgRecordRows.signIn). */
public abstract class SignedInTestBase extends AppTestBase {
    @Before
    public void signIn() {
        EcgRecordRows.signIn();
    }

    @After
    public void signOut() {
        EcgRecordRows.clear();
    }
}
