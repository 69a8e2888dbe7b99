package com.draradex.aopp_collect;

import static com.draradex.aopp_collect.AppStart.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** What a user does and sees on the phone, for the tests. */
class Phone {

    /** OP 1's content screen, once its load has cached the OP's varieties. */
    static ContentActivity contentScreen() throws InterruptedException {
        Globals.opId = "1";
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        assertTrue(waitFor(() -> content.getFileStreamPath(Variety.cultureFileName).exists()));
        return content;
    }

    /** The activity that the app started last, built and shown. */
    static <T extends Activity> T startedActivity(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /** The texts of the list's rows. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** Pulls the list down: the refresher calls its listener. */
    static void swipeRefresh(SwipeRefreshLayout refresher) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresher.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
    }

    /** Long press on a row, then the dialog's yes; waits for the toast that answers. */
    static void deleteRow(ListView list, int position) throws InterruptedException {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
    }

    /** Does what starts a task, lets its background work end, leaves the screen, then hands on the task's result. */
    static void leaveBeforeTheResult(ActivityController<?> screen, Runnable action) {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        action.run();
        background.forEach(Runnable::run);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
