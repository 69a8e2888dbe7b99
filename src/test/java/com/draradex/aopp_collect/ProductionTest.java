/*
 * Drives the production tab and its adding page as a user would, then checks what the screens show
 * and what Production keeps in the app's file. Tests that need rows save them with
 * productionsSaving before opening the content screen, so the tab's first load reads them. The
 * helpers tap, swipe or fill the form, and waitFor idles the main looper until a toast, a row
 * count or the refresher's state shows that the background work is done. Stopping the server of
 * the StandIn rule is how uploads are made to fail.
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
public class ProductionTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Joins the productions' stringify lines with §, so a whole file compares in one assertEquals;
     * one production gives its line alone, and an empty list gives the empty string.
     */
    private static String stored(List<Production> productions) {
        List<String> stored = new ArrayList<>();
        for (Production production : productions) {
            stored.add(production.stringify());
        }
        return String.join("§", stored);
    }

    /**
     * A production of OP 1 in the current period whose certified amount equals its total, so the
     * certified-above-total check never refuses it; 2026/3/5 is the text the adding page writes
     * for updateDate(2026, 2, 5).
     */
    private static Production production(String varietyId, String varietyName, double total) {
        Production production = new Production();
        production.setOpId("1");
        production.setDeclarationPeriod(StandIn.currentPeriod());
        production.setVarietyId(varietyId);
        production.setProductionOrigine("R1");
        production.setTotalAmount(total);
        production.setCertifiedAmount(total);
        production.setProductionDate("2026/3/5");
        production.setVarietyName(varietyName);
        return production;
    }

    /**
     * The pager's first page. The result of waitFor is not checked, so callers assert on the rows
     * they expect rather than rely on allprods being set.
     */
    private ProductionFragment productionTab(ContentActivity content) throws InterruptedException {
        ProductionFragment tab = (ProductionFragment) content.myadapter.getItem(0);
        waitFor(() -> tab.allprods != null);
        return tab;
    }

    /** The production tab once its list shows two stored productions, Toroniou then Sotubaka. */
    private ProductionFragment tabShowingTwoProductions() throws InterruptedException {
        // Saved before contentScreen so that the tab's first load reads both, in stored order:
        // Toroniou (variety 1), then Sotubaka (variety 3).
        Production.productionsSaving(new ArrayList<>(List.of(production("1", "Mil|Toroniou", 300),
                production("3", "Maïs|Sotubaka", 12.5))), context);
        ProductionFragment tab = productionTab(contentScreen());
        assertTrue(waitFor(() -> rows(tab.productionList).size() == 2));
        return tab;
    }

    /** Opens the adding page from the production tab, fills it in and taps "Ajouter". */
    private AddingProductionPage add(ContentActivity content, int variety, String total, String certified) throws Exception {
        productionTab(content).addingProductionButton.performClick();
        AddingProductionPage page = Phone.startedActivity(AddingProductionPage.class);
        ((Spinner) page.findViewById(R.id.pap_varietyBox)).setSelection(variety);
        ((EditText) page.findViewById(R.id.pap_productionOrigineBox)).setText("R1");
        ((EditText) page.findViewById(R.id.pap_totalAmountBox)).setText(total);
        ((EditText) page.findViewById(R.id.pap_certifiedAmountBox)).setText(certified);
        // DatePicker months start at zero, so month 2 is March and the page stores 2026/3/5.
        page.productionDateBox.updateDate(2026, 2, 5);
        // Clears earlier toasts so that the wait below ends only on the toast this tap produces,
        // whether success or error.
        ShadowToast.reset();
        page.findViewById(R.id.pap_addingButton).performClick();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
        return page;
    }

    @Test
    public void addingAppendsTheFormToTheStoredProductions() throws Exception {
        ContentActivity content = contentScreen();
        // Position 1 is Sotubaka, variety 3; the total typed as 12,5 with a comma is stored as
        // 12.5, as the expected line shows.
        AddingProductionPage page = add(content, 1, "12,5", "10");
        Spinner varieties = page.findViewById(R.id.pap_varietyBox);
        assertEquals(2, varieties.getCount());
        assertEquals("Mil|Toroniou", varieties.getItemAtPosition(0));
        assertEquals("Maïs|Sotubaka", varieties.getItemAtPosition(1));
        assertEquals("Production ajoutée avec succès", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        assertEquals("1#" + StandIn.currentPeriod() + "#3#R1#12.5#10.0#2026/3/5#Maïs|Sotubaka",
                stored(Production.allProductionsFetching(context)));

        // A second add is appended after the first, so index 1 holds Mil|Toroniou.
        add(content, 0, "300", "300");
        assertEquals(2, Production.allProductionsFetching(context).size());
        assertEquals("Mil|Toroniou", Production.allProductionsFetching(context).get(1).getVarietyName());
    }

    @Test
    public void certifiedAboveTotalOrNoVarietySavesNothing() throws Exception {
        // A certified amount of 12,5 above a total of 10 is refused with a toast; the page stays
        // open and nothing is stored.
        AddingProductionPage page = add(contentScreen(), 0, "10", "12,5");
        assertEquals("Veuillez vous assurer que la production totale est supérieur à la quantité certifiée.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(!page.isFinishing());
        assertEquals(0, Production.allProductionsFetching(context).size());

        // With the variety cache deleted before the page is built, even a tap on a blank form must
        // give the failure toast and store nothing.
        context.deleteFile(Variety.cultureFileName);
        page = Robolectric.buildActivity(AddingProductionPage.class).setup().get();
        ShadowToast.reset();
        page.findViewById(R.id.pap_addingButton).performClick();
        assertEquals("La production n'a pas pu être ajoutée", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Production.allProductionsFetching(context).size());
    }

    @Test
    public void listShowsTheStoredProductionsOrTheAvailabilityText() throws Exception {
        ArrayList<Production> productions = new ArrayList<>(List.of(production("3", "Maïs|Sotubaka", 12.5)));
        Production.productionsSaving(productions, context);
        ProductionFragment tab = productionTab(contentScreen());
        assertTrue(waitFor(() -> rows(tab.productionList).size() == 1));
        // A row is the variety name and the total in Kg; while rows exist the upload button shows
        // and the empty-list text is hidden.
        assertEquals(List.of("Maïs|Sotubaka ( 12.5 Kg )"), rows(tab.productionList));
        assertEquals(View.VISIBLE, tab.uploadingProductionButton.getVisibility());
        assertEquals(View.GONE, tab.productionAvailabilityText.getVisibility());

        // Saving alone changes nothing on screen: only the swipe makes the tab reread the file,
        // and the wait ends when the refresher stops spinning.
        productions.add(production("1", "Mil|Toroniou", 300));
        Production.productionsSaving(productions, context);
        Phone.swipeRefresh(tab.productionListRefresher);
        assertTrue(waitFor(() -> !tab.productionListRefresher.isRefreshing()));
        assertEquals(List.of("Maïs|Sotubaka ( 12.5 Kg )", "Mil|Toroniou ( 300.0 Kg )"), rows(tab.productionList));

        // An empty file replaces the list and the upload button with the availability text.
        Production.productionsSaving(new ArrayList<>(), context);
        Phone.swipeRefresh(tab.productionListRefresher);
        assertTrue(waitFor(() -> !tab.productionListRefresher.isRefreshing()));
        assertEquals(View.VISIBLE, tab.productionAvailabilityText.getVisibility());
        assertEquals(View.GONE, tab.productionList.getVisibility());
        assertEquals(View.GONE, tab.uploadingProductionButton.getVisibility());
    }

    @Test
    public void tapShowsTheDetailsAndLongPressYesDeletes() throws Exception {
        ProductionFragment tab = tabShowingTwoProductions();

        // Position 1 is Sotubaka; the details dialog writes the total with a comma, 12,5, where
        // the rows and the file use 12.5.
        tab.productionList.performItemClick(null, 1, 0);
        String details = Phone.latestDialogMessage();
        assertTrue(details, details.contains("Variété : Maïs|Sotubaka") && details.contains("Quantité totale (Kg) : 12,5")
                && details.contains("Origine des semences : R1") && details.contains("Date de la production : 2026/3/5"));

        Phone.deleteRow(tab.productionList, 0);
        assertTrue(waitFor(() -> rows(tab.productionList).size() == 1));
        assertEquals(List.of("Maïs|Sotubaka ( 12.5 Kg )"), rows(tab.productionList));
        assertEquals("La production a été supprimée avec succès", ShadowToast.getTextOfLatestToast());
        assertEquals("Maïs|Sotubaka", Production.allProductionsFetching(context).get(0).getVarietyName());
        assertEquals(1, Production.allProductionsFetching(context).size());
    }

    @Test
    public void aProductionWithEmptyLastFieldsReadsBack() {
        // A default Production's eight fields read back as ####0.0#0.0##: empty ids and origin,
        // two zero amounts, and the trailing empty date and variety name, which must be kept
        // through the file.
        Production.productionsSaving(new ArrayList<>(List.of(new Production())), context);
        assertEquals("####0.0#0.0##", stored(Production.allProductionsFetching(context)));
    }

    @Test
    public void tapWhileTheListReloadsShowsTheRowTapped() throws Exception {
        ProductionFragment tab = tabShowingTwoProductions();
        Production.productionsSaving(new ArrayList<>(List.of(production("1", "Mil|Toroniou", 300))), context);
        // The reload's background part runs inside listProductions, but with the main looper not
        // idled its result is not yet delivered, so the list still shows two rows although the
        // file now holds one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tab.listProductions();
        tab.productionList.performItemClick(null, 1, 0);
        // The dialog must describe the row shown at position 1, Sotubaka.
        assertTrue(Phone.latestDialogMessage().contains("Variété : Maïs|Sotubaka"));
    }

    @Test
    public void leavingWhileAnUploadRunsKeepsTheAppRunning() throws Exception {
        Production.productionsSaving(new ArrayList<>(List.of(production("3", "Maïs|Sotubaka", 12.5))), context);
        Globals.opId = "1";
        ActivityController<ContentActivity> screen = Robolectric.buildActivity(ContentActivity.class).setup();
        ProductionFragment tab = productionTab(screen.get());
        // leaveBeforeTheResult delivers the upload's result after the screen is destroyed; the
        // test passes only if that delivery throws nothing and the background upload has emptied
        // the file.
        Phone.leaveBeforeTheResult(screen, tab.uploadingProductionButton::performClick);
        assertEquals(0, Production.allProductionsFetching(context).size());
    }

    @Test
    public void uploadPostsEachProductionAndEmptiesTheFile() throws Exception {
        Production.productionsSaving(new ArrayList<>(List.of(production("3", "Maïs|Sotubaka", 12.5),
                production("3", "Maïs|Sotubaka", 7.5))), context);
        ProductionFragment tab = productionTab(contentScreen());
        tab.uploadingProductionButton.performClick();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
        assertEquals(context.getString(R.string.pf_productionUploadingSuccessText), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Production.allProductionsFetching(context).size());

        // The expected 20.0 equals 12.5 + 7.5, the certified amounts of the two posted
        // productions.
        List<StockSearchResult> stock = StockSearchResult.search(context, 3, 20);
        assertEquals("Union des semenciers de Kati", stock.get(0).getOpName());
        assertEquals(20.0, stock.get(0).getAvailableAmount(), 0);
    }

    @Test
    public void uploadWithTheServerDownKeepsEveryProduction() throws Exception {
        Production.productionsSaving(new ArrayList<>(List.of(production("3", "Maïs|Sotubaka", 12.5),
                production("1", "Mil|Toroniou", 300))), context);
        ProductionFragment tab = productionTab(contentScreen());
        // The server is stopped after the screen has loaded, so only the upload fails and both
        // productions must stay in the file.
        standIn.server.stop();
        tab.uploadingProductionButton.performClick();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
        assertEquals(context.getString(R.string.pf_productionUploadingFailedText), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Production.allProductionsFetching(context).size());
    }

    @Test
    public void varietiesSavingWritesEachVarietyToTheVarietyFile() throws Exception {
        Globals.opId = "1";
        Variety.loadMyVarieties(context, StandIn.currentPeriod());
        ArrayList<Variety> varieties = Variety.myVarietiesFetching(context);
        assertTrue(Variety.varietiesSaving(varieties, context));

        // The file is split on §, the same separator stored() joins with, and each entry is parsed
        // and stringified again so it can be compared with the cached varieties in cache order.
        String saved = new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath(Globals.varietyFile).toPath()));
        List<String> read = new ArrayList<>();
        for (String entry : saved.split("§")) {
            read.add(new Variety(entry).stringify());
        }
        assertEquals(List.of("1#1#Mil#Toroniou#" + StandIn.currentPeriod(), "3#1#Maïs#Sotubaka#" + StandIn.currentPeriod()), read);
    }
}
