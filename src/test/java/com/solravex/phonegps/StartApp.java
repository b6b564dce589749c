package com.solravex.phonegps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.server.DatabaseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app under Robolectric as a new user would, with the database stand-in,
 * and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DatabaseServer server = new DatabaseServer();
        System.setProperty("firebase.emulator.host", server.getHost());
        // The device's date settings, which Robolectric's device leaves unset.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (screen.isFinishing() && next != null) {
            System.out.println("MainActivity finished and opened " + next.getComponent().getShortClassName());
            screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        }
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.findViewById(android.R.id.content));
        Intent forResult = shadowOf(screen).getNextStartedActivity();
        if (forResult != null) {
            System.out.println("Open over it: the account chooser, " + forResult.getComponent().getShortClassName());
        }
        server.stop();
    }

    private static void print(View view) {
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getVisibility() == View.VISIBLE) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            String shown = view instanceof Spinner ? "items: " + ((Spinner) view).getCount()
                    : view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
            String hint = view instanceof EditText ? " hint \"" + ((EditText) view).getHint() + "\"" : "";
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + " " + shown + hint
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
    }
}
