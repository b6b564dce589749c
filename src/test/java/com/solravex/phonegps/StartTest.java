package com.solravex.phonegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void startWithoutSavedAccountOpensLoginAndFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
