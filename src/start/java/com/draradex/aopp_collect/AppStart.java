package com.draradex.aopp_collect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

/**
 * The app's start. Robolectric stands in for the phone and stubs/appserver for the app server:
 * this starts the stand-in on a free loopback port, points Globals.HOSTURL at it, starts the
 * manifest's launcher activity and prints what the screen shows. Then it asks for an OP's code and
 * password, logs in with them through the login screen and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start(0, "stubs/seed.txt");
        Globals.HOSTURL = server.url();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        show(activity);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next == null) {
            waitFor(() -> ShadowToast.shownToastCount() > 0 || shadowOf(activity).peekNextStartedActivity() != null);
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("Message : " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
            next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                break;
            }
            System.out.print("Code : ");
            String code = input.readLine();
            System.out.print("Mot de passe : ");
            String password = input.readLine();
            if (password == null) {
                break;
            }
            ((EditText) activity.findViewById(R.id.codeBox)).setText(code);
            ((EditText) activity.findViewById(R.id.passBox)).setText(password);
            activity.findViewById(R.id.loginButon).performClick();
        }
        if (next != null) {
            show(Robolectric.buildActivity(ContentActivity.class, next).setup().get());
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most; tells whether it does. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Lets the activity's tasks end, then prints its visible texts: title, labels, fields and buttons. */
    static void show(Activity activity) throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String kind = view instanceof EditText ? "[champ] " : view instanceof Button ? "[bouton] " : "";
            if (shown != null && shown.length() > 0) {
                System.out.println(kind + shown);
            }
        }
    }
}
