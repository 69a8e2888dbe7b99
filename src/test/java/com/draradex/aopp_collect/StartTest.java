package com.draradex.aopp_collect;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIsMainActivityShowingTheLoginScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the launcher entry from the merged manifest, so the test fails if another activity
        // is made the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // Starting the activity from the launcher intent itself, with setup() running the
        // lifecycle up to resumed, gives the screen a user would see on opening the app.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("AOPP Collect", activity.getSupportActionBar().getTitle().toString());
        // Both fields are checked by their hints.
        assertEquals("Code de l'OP", ((EditText) activity.findViewById(R.id.codeBox)).getHint().toString());
        assertEquals("Mot de passe", ((EditText) activity.findViewById(R.id.passBox)).getHint().toString());
        assertEquals("Se connecter", ((Button) activity.findViewById(R.id.loginButon)).getText().toString());
    }
}
