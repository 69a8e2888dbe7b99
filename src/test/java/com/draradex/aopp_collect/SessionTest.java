/*
 * Covers signing in and the content screen's menu: MainActivity's automatic login from the saved
 * login file, the manual login, and the log-out and contact items. startMain and login wait until
 * the login step ends in a toast or a started activity. The tests then read the next started
 * intent, the login file and Globals.opId and opName. Stopping the server of the StandIn rule
 * shows the offline path.
 */
package com.draradex.aopp_collect;

import static com.draradex.aopp_collect.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The login file's content after signing in as kati01: the OP id, the code, the OP name and
     * the password, separated by #.
     */
    private static final String KATI = "1#kati01#Union des semenciers de Kati#semences1";

    @Rule
    public StandIn standIn = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the login file raw, so the tests see exactly what was written, including an empty
     * file.
     */
    private String loginFile() throws Exception {
        return new String(Files.readAllBytes(context.getFileStreamPath("loginFile_aoppCollect").toPath()), "UTF-8");
    }

    private void saveLogin(String login) throws Exception {
        try (FileOutputStream out = context.openFileOutput("loginFile_aoppCollect", Context.MODE_PRIVATE)) {
            out.write(login.getBytes("UTF-8"));
        }
    }

    /** Starts MainActivity and waits until its auto-login has ended in a toast or a started activity. */
    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0 || shadowOf(main).peekNextStartedActivity() != null));
        return main;
    }

    private MainActivity login(String code, String password) throws Exception {
        MainActivity main = startMain();
        // startMain's wait may have ended on the automatic attempt's toast; clearing it makes the
        // wait below see only what the click produces.
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.codeBox)).setText(code);
        ((EditText) main.findViewById(R.id.passBox)).setText(password);
        main.findViewById(R.id.loginButon).performClick();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0 || shadowOf(main).peekNextStartedActivity() != null));
        return main;
    }

    @Test
    public void loginOpensTheContentScreenWithTheOpNameAndTabs() throws Exception {
        MainActivity main = login("kati01", "semences1");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
        // A successful login finishes MainActivity, saves KATI and sets Globals.opId from KATI's
        // first field.
        assertTrue(main.isFinishing());
        assertEquals(KATI, loginFile());
        assertEquals("1", Globals.opId);

        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, next).setup().get();
        assertEquals("Union des semenciers de Kati", ((TextView) content.findViewById(R.id.opNameTextBox)).getText().toString());
        ViewPager pager = content.findViewById(R.id.contentPager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals(List.of("Production", "Ventes", "Stock"), titles);
    }

    @Test
    public void wrongPasswordGivesTheErrorToastAndStays() throws Exception {
        MainActivity main = login("kati01", "semences2");
        // A wrong password gives the same error text as a missing saved login, and no screen
        // opens.
        assertEquals(context.getString(R.string.ma_autoLoadingErrorText), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void savedLoginIsCheckedWithTheServerAndOpensTheContentScreen() throws Exception {
        // The saved name differs from the server's; after the check, both Globals.opName and the
        // file carry the server's name.
        saveLogin(KATI.replace("Union des semenciers de Kati", "Ancien nom"));
        MainActivity main = startMain();
        assertEquals(ContentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Union des semenciers de Kati", Globals.opName);
        assertEquals(KATI, loginFile());
    }

    @Test
    public void savedLoginIsUsedOffline() throws Exception {
        saveLogin("2#sikasso02#Coopérative semencière de Sikasso#semences2");
        // With the server stopped, the saved login alone opens the content screen and supplies
        // opId 2 and the OP name.
        standIn.server.stop();
        MainActivity offline = startMain();
        assertEquals(ContentActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", Globals.opId);
        assertEquals("Coopérative semencière de Sikasso", Globals.opName);
    }

    @Test
    public void noSavedLoginGivesTheErrorToast() throws Exception {
        MainActivity main = startMain();
        assertEquals(context.getString(R.string.ma_autoLoadingErrorText), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void contentScreenCachesTheOpVarietiesOfTheCurrentPeriod() throws Exception {
        Globals.opId = "1";
        // The content screen loads the varieties in the background, so the test waits for the
        // cache file to appear.
        Robolectric.buildActivity(ContentActivity.class).setup();
        File cultures = context.getFileStreamPath(Variety.cultureFileName);
        assertTrue(waitFor(cultures::exists));
        List<String> varieties = new ArrayList<>();
        for (Variety variety : Variety.myVarietiesFetching(context)) {
            varieties.add(variety.getSpeculationName() + "|" + variety.getVarietyName() + "|" + variety.getDeclarationPeriod());
        }
        assertEquals(List.of("Mil|Toroniou|" + StandIn.currentPeriod(), "Maïs|Sotubaka|" + StandIn.currentPeriod()), varieties);
    }

    @Test
    public void logOutEmptiesTheSavedLoginAndReturnsToLogin() throws Exception {
        saveLogin(KATI);
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        shadowOf(content).clickMenuItem(R.id.logOutItem);
        // Log-out leaves an empty login file that can still be read, reopens MainActivity and
        // finishes the content screen.
        assertEquals("", loginFile());
        assertEquals(MainActivity.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    @Test
    public void contactDialsTheAopp() {
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        shadowOf(content).clickMenuItem(R.id.aoppContactItem);
        Intent dial = shadowOf(content).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in but places no call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:55500100", dial.getDataString());
    }
}
