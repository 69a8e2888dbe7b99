/*
 * Exercises the sales tab and its adding page through Robolectric and checks the screens against
 * what Selling keeps in the app's file. When the tab's first load must show sales, the tests save
 * them before opening the content screen. add fills the form in FORM's order, and waitFor idles
 * the main looper until a toast, a row count or the refresher's state shows that the background
 * work is done. Stopping the server of the StandIn rule makes uploads fail, which here ends in a
 * dialog rather than a toast.
 */
package com.draradex.aopp_collect;

import static com.draradex.aopp_collect.AppStart.waitFor;
import static com.draradex.aopp_collect.Phone.contentScreen;
import static com.draradex.aopp_collect.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SellingTest {
    /**
     * The adding page's fields in the order add fills them: the local, national and international
     * sold amounts, their three unit prices, then the six customer fields. Fields past the values
     * given stay blank.
     */
    private static final int[] FORM = {R.id.sap_localSoldBox, R.id.sap_nationalSoldBox, R.id.sap_internationalSoldBox,
            R.id.sap_localUnitPriceBox, R.id.sap_nationalUnitPriceBox, R.id.sap_internationalUnitPriceBox,
            R.id.sap_customerNameBox, R.id.sap_customerJobBox, R.id.sap_customerLocationBox, R.id.sap_customerTypeBox,
            R.id.sap_customerContactBox, R.id.sap_customerBusinessBox};

    @Rule
    public StandIn standIn = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses a stored line: OP 1, the current period, the given variety, zero sold amounts, a
     * local unit price of 500, customer Awa, date 2026/3/9 and the given name. The local amount is
     * then set, so the row shows that many Kg.
     */
    private static Selling sale(String varietyId, String varietyName, double local) {
        Selling sale = new Selling("1#" + StandIn.currentPeriod() + "#" + varietyId + "#0#0#0#500#0#0#Awa#Commerçante#Kati#Particulier#76200003#AOPP#2026/3/9#" + varietyName);
        sale.setAmountSoldLocal(local);
        return sale;
    }

    /**
     * The pager's second page. The result of waitFor is not checked, so callers assert on the rows
     * they expect.
     */
    private SellingFragment sellingTab(ContentActivity content) throws InterruptedException {
        SellingFragment tab = (SellingFragment) content.myadapter.getItem(1);
        waitFor(() -> tab.allsels != null);
        return tab;
    }

    /** The sales tab once its list shows two stored sales, Toroniou then Sotubaka. */
    private SellingFragment tabShowingTwoSales() throws InterruptedException {
        Selling.sellingsSaving(new ArrayList<>(List.of(sale("1", "Mil|Toroniou", 20), sale("3", "Maïs|Sotubaka", 12.5))), context);
        SellingFragment tab = sellingTab(contentScreen());
        assertTrue(waitFor(() -> rows(tab.sellingList).size() == 2));
        return tab;
    }

    /** Opens the adding page from the sales tab, fills it in with the values in FORM's order and taps "Ajouter". */
    private AddingSellingPage add(ContentActivity content, int variety, String... values) throws Exception {
        sellingTab(content).addingSellingButton.performClick();
        AddingSellingPage page = Phone.startedActivity(AddingSellingPage.class);
        ((Spinner) page.findViewById(R.id.sap_varietyBox)).setSelection(variety);
        for (int i = 0; i < values.length; i++) {
            ((EditText) page.findViewById(FORM[i])).setText(values[i]);
        }
        // Months count from zero, so month 3 is April and the sale is stored with 2026/4/9.
        page.sellingDateBox.updateDate(2026, 3, 9);
        // Clears earlier toasts so that the wait below ends only on the toast this tap produces.
        ShadowToast.reset();
        page.findViewById(R.id.sap_addingButton).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return page;
    }

    @Test
    public void addingAppendsTheFormToTheStoredSales() throws Exception {
        ContentActivity content = contentScreen();
        // Position 1 is Sotubaka, id 3; the values typed with commas, 100,5 and 550,25, are stored
        // as 100.5 and 550.25.
        AddingSellingPage page = add(content, 1, "100,5", "50", "0", "500", "550,25", "0",
                "Moussa", "Agriculteur", "Koutiala", "Particulier", "76200001", "Coop");
        Spinner varieties = page.findViewById(R.id.sap_varietyBox);
        assertEquals("Mil|Toroniou", varieties.getItemAtPosition(0));
        assertEquals("Maïs|Sotubaka", varieties.getItemAtPosition(1));
        assertEquals("Vente ajoutée avec succès", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        List<Selling> sales = Selling.allSellingsFetching(context);
        assertEquals("1#" + StandIn.currentPeriod() + "#3#100.5#50.0#0.0#500.0#550.25#0.0"
                + "#Moussa#Agriculteur#Koutiala#Particulier#76200001#Coop#2026/4/9#Maïs|Sotubaka", sales.get(0).stringify());

        // Only the local amount is filled in. The second sale is appended, with Toroniou at index
        // 1 and 10.0 sold locally.
        add(content, 0, "10");
        sales = Selling.allSellingsFetching(context);
        assertEquals(2, sales.size());
        assertEquals("Mil|Toroniou", sales.get(1).getVarietyName());
        assertEquals(10.0, sales.get(1).getAmountSoldLocal(), 0);
    }

    @Test
    public void addingWithNoVarietyCachedSavesNothing() {
        // No content screen runs in this test, so nothing loads varieties for the page; the tap
        // must leave the page open and store nothing.
        AddingSellingPage page = Robolectric.buildActivity(AddingSellingPage.class).setup().get();
        ((EditText) page.findViewById(R.id.sap_localSoldBox)).setText("10");
        page.findViewById(R.id.sap_addingButton).performClick();
        assertTrue(!page.isFinishing());
        assertEquals(0, Selling.allSellingsFetching(context).size());
    }

    @Test
    public void listShowsTheStoredSalesOrTheAvailabilityText() throws Exception {
        ArrayList<Selling> sales = new ArrayList<>(List.of(sale("3", "Maïs|Sotubaka", 100)));
        sales.get(0).setAmountSoldNational(50);
        Selling.sellingsSaving(sales, context);
        SellingFragment tab = sellingTab(contentScreen());
        assertTrue(waitFor(() -> rows(tab.sellingList).size() == 1));
        // A row shows the sold amounts added together: 100 local + 50 national gives 150.0 Kg.
        assertEquals(List.of("Maïs|Sotubaka ( 150.0 Kg )"), rows(tab.sellingList));
        assertEquals(View.VISIBLE, tab.uploadingSellingButton.getVisibility());
        assertEquals(View.GONE, tab.sellingAvailabilityText.getVisibility());

        sales.add(sale("1", "Mil|Toroniou", 20));
        Selling.sellingsSaving(sales, context);
        // Only the swipe makes the tab reread the file; the wait ends when the refresher stops
        // spinning.
        Phone.swipeRefresh(tab.sellingListRefresher);
        assertTrue(waitFor(() -> !tab.sellingListRefresher.isRefreshing()));
        assertEquals(List.of("Maïs|Sotubaka ( 150.0 Kg )", "Mil|Toroniou ( 20.0 Kg )"), rows(tab.sellingList));

        // An empty file replaces the list and the upload button with the availability text.
        Selling.sellingsSaving(new ArrayList<>(), context);
        Phone.swipeRefresh(tab.sellingListRefresher);
        assertTrue(waitFor(() -> !tab.sellingListRefresher.isRefreshing()));
        assertEquals(View.VISIBLE, tab.sellingAvailabilityText.getVisibility());
        assertEquals(View.GONE, tab.sellingList.getVisibility());
        assertEquals(View.GONE, tab.uploadingSellingButton.getVisibility());
    }

    @Test
    public void tapShowsTheDetailsAndLongPressYesDeletes() throws Exception {
        SellingFragment tab = tabShowingTwoSales();

        // Position 1 is Sotubaka; the dialog writes amounts with a comma, 12,5 and 500,0, and
        // shows fields parsed by sale() such as the customer and the date.
        tab.sellingList.performItemClick(null, 1, 0);
        String details = Phone.latestDialogMessage();
        assertTrue(details, details.contains("Variété : Maïs|Sotubaka") && details.contains("Quantité vendue Localement (Kg) : 12,5")
                && details.contains("Prix unitaire local (FCFA) : 500,0") && details.contains("Nom du client : Awa")
                && details.contains("Structure client : AOPP") && details.contains("Date de vente : 2026/3/9"));

        // Confirms the deletion of row 0, Toroniou, which leaves Sotubaka alone in both the list
        // and the file.
        Phone.deleteRow(tab.sellingList, 0);
        assertTrue(waitFor(() -> rows(tab.sellingList).size() == 1));
        assertEquals("La vente a été supprimée avec succès", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Maïs|Sotubaka ( 12.5 Kg )"), rows(tab.sellingList));
        assertEquals(1, Selling.allSellingsFetching(context).size());
        assertEquals("Maïs|Sotubaka", Selling.allSellingsFetching(context).get(0).getVarietyName());
    }

    @Test
    public void aSaleWithEmptyLastFieldsReadsBack() {
        Selling.sellingsSaving(new ArrayList<>(List.of(new Selling())), context);
        // A default Selling reads back with seventeen fields: three empty ids, six zero amounts
        // and eight empty text fields at the end, all of which must be kept through the file.
        assertEquals("###0.0#0.0#0.0#0.0#0.0#0.0########", Selling.allSellingsFetching(context).get(0).stringify());
    }

    @Test
    public void tapWhileTheListReloadsShowsTheRowTapped() throws Exception {
        SellingFragment tab = tabShowingTwoSales();
        Selling.sellingsSaving(new ArrayList<>(List.of(sale("1", "Mil|Toroniou", 20))), context);
        // The reload's background part runs inside listSellings; with the main looper not idled,
        // the list keeps its two rows, so the tap at position 1 must describe Sotubaka.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tab.listSellings();
        tab.sellingList.performItemClick(null, 1, 0);
        assertTrue(Phone.latestDialogMessage().contains("Variété : Maïs|Sotubaka"));
    }

    @Test
    public void leavingWhileAnUploadRunsKeepsTheAppRunning() throws Exception {
        Selling.sellingsSaving(new ArrayList<>(List.of(sale("1", "Mil|Toroniou", 200))), context);
        Globals.opId = "1";
        ActivityController<ContentActivity> screen = Robolectric.buildActivity(ContentActivity.class).setup();
        SellingFragment tab = sellingTab(screen.get());
        // The upload's result arrives after the screen is destroyed; the test passes only if
        // nothing throws and the background upload has emptied the file.
        Phone.leaveBeforeTheResult(screen, tab.uploadingSellingButton::performClick);
        assertEquals(0, Selling.allSellingsFetching(context).size());
    }

    @Test
    public void uploadPostsEachSaleAndEmptiesTheFile() throws Exception {
        Selling.sellingsSaving(new ArrayList<>(List.of(sale("1", "Mil|Toroniou", 200), sale("1", "Mil|Toroniou", 100))), context);
        SellingFragment tab = sellingTab(contentScreen());
        tab.uploadingSellingButton.performClick();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
        assertEquals(context.getString(R.string.sf_sellingUploadingSuccessText), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Selling.allSellingsFetching(context).size());

        List<StockSearchResult> stock = StockSearchResult.search(context, 1, 0);
        assertEquals("Union des semenciers de Kati", stock.get(0).getOpName());
        // The expected amount is 300 below 1500.0, where 300 is the 200 + 100 sold locally in the
        // two posted Toroniou sales.
        assertEquals(1500.0 - 300, stock.get(0).getAvailableAmount(), 0);
    }

    @Test
    public void uploadWithTheServerDownKeepsEverySale() throws Exception {
        Selling.sellingsSaving(new ArrayList<>(List.of(sale("1", "Mil|Toroniou", 200), sale("3", "Maïs|Sotubaka", 100))), context);
        SellingFragment tab = sellingTab(contentScreen());
        standIn.server.stop();
        tab.uploadingSellingButton.performClick();
        String failed = context.getString(R.string.sf_sellingUploadingFailedText);
        // A failed sales upload shows its text as the latest dialog's message, so the wait polls
        // that message instead of the toast count.
        assertTrue(waitFor(() -> failed.equals(Phone.latestDialogMessage())));
        assertEquals(2, Selling.allSellingsFetching(context).size());
    }
}
