package com.draradex.aopp_collect;

import static com.draradex.aopp_collect.AppStart.waitFor;
import static com.draradex.aopp_collect.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StockSearchTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** The stock tab of the content screen, once its variety list has come from the server. */
    private StockSearchingFragment stockTab() throws InterruptedException {
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
        content.contentPager.setCurrentItem(2);
        StockSearchingFragment tab = (StockSearchingFragment) content.myadapter.getItem(2);
        // The varieties come back asynchronously, so this polls until the spinner is filled rather
        // than reading it at once.
        assertTrue(waitFor(() -> tab.varietyBox != null && tab.varietyBox.getCount() > 0));
        return tab;
    }

    private void search(StockSearchingFragment tab, int variety, String amount) throws InterruptedException {
        tab.varietyBox.setSelection(variety);
        tab.neededAmountBox.setText(amount);
        // Clearing the previous result lets the wait below tell this search's reply from the last
        // one's.
        tab.allstocks = null;
        tab.searchingButton.performClick();
        // The check also waits for the progress dialog to close, so the list and message are in
        // their final state.
        assertTrue(waitFor(() -> tab.allstocks != null && !tab.mydialog.isShowing()));
    }

    @Test
    public void varietySpinnerListsAllTheServerVarieties() throws Exception {
        StockSearchingFragment tab = stockTab();
        List<Object> varieties = new ArrayList<>();
        for (int i = 0; i < tab.varietyBox.getCount(); i++) {
            varieties.add(tab.varietyBox.getItemAtPosition(i));
        }
        assertEquals(List.of("Mil|Toroniou", "Sorgho|CSM 63E", "Maïs|Sotubaka", "Niébé|Korobalen", "Riz|Nerica 4"), varieties);
    }

    @Test
    public void searchListsTheOpsWhoseStockCoversTheQuantity() throws Exception {
        StockSearchingFragment tab = stockTab();
        // Asking for 300 Kg of Sotubaka leaves only the Sikasso OP, whose stock covers that
        // amount.
        search(tab, 2, "300");
        assertEquals(View.VISIBLE, tab.stockList.getVisibility());
        assertEquals(List.of("Coopérative semencière de Sikasso ( 76100002 )"), rows(tab.stockList));

        // With no amount entered, both OPs holding any Sotubaka stock are listed.
        search(tab, 2, "");
        assertEquals(List.of("Coopérative semencière de Sikasso ( 76100002 )", "Groupement des producteurs de Ségou ( 76100003 )"),
                rows(tab.stockList));

        // The amount is typed with a decimal comma and shown back as 600.5. Since no OP holds that
        // much, the list is hidden in favour of the message.
        search(tab, 2, "600,5");
        assertEquals(View.GONE, tab.stockList.getVisibility());
        assertEquals(View.VISIBLE, tab.availabilityText.getVisibility());
        assertEquals("Pas d'OP disposant de 600.5Kg de Sotubaka", tab.availabilityText.getText().toString());
    }

    @Test
    public void leavingWhileTheVarietiesLoadKeepsTheAppRunning() throws Exception {
        ActivityController<ContentActivity> screen = Robolectric.buildActivity(ContentActivity.class).setup();
        // Switching to the stock tab starts the varieties request. The screen is then left before
        // the reply arrives, and the tab's loading dialog must not be left showing.
        Phone.leaveBeforeTheResult(screen, () -> screen.get().contentPager.setCurrentItem(2));
        assertTrue(!((StockSearchingFragment) screen.get().myadapter.getItem(2)).mydialog.isShowing());
    }

    @Test
    public void tapOnAResultShowsItsDetailsAndCallsTheOp() throws Exception {
        StockSearchingFragment tab = stockTab();
        search(tab, 2, "250");
        // Position 1 is the second row of the 250 Kg search, the Ségou OP. No view is passed, so
        // the click handler works from the position.
        tab.stockList.performItemClick(null, 1, 0);
        String details = Phone.latestDialogMessage();
        assertTrue(details, details.contains("Nom de l'OP : Groupement des producteurs de Ségou") && details.contains("Localité : Ségou")
                && details.contains("Variété : Sotubaka") && details.contains("Quantité disponible (Kg) : 250.0")
                && details.contains("Numéro de téléphone : 76100003"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Appeler l'OP", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the button's handler start its activity
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The action is DIAL, which opens the dialer with the number filled in but does not place
        // the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:76100003", dial.getDataString());
    }
}
