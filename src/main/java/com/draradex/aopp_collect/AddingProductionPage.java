/*
 * Lets the user record one production entry for the current declaration period. onCreate fills the
 * variety spinner from the stored varieties, computes the period from the current year and wires
 * the add button. On click, the handler copies the form into the activity's fields and checks that
 * the total amount is not below the certified amount. It then starts an AsyncTask that loads the
 * stored productions, appends the new one and passes the whole list to productionsSaving. The task
 * reads the fields the click handler just wrote, and a successful save closes the activity.
 */
package com.draradex.aopp_collect;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class AddingProductionPage extends AppCompatActivity {
    Spinner varietyBox = null;
    EditText productionOrigineBox = null;
    EditText totalAmountBox = null, certifiedAmountBox = null;
    DatePicker productionDateBox = null;
    Button addingButton = null;

    /**
     * Kept in the same order as allVarietiesStrings, so the spinner's selected position indexes
     * this list directly.
     */
    ArrayList<Variety> allvarieties = null;
    /**
     * Spinner labels built as speculation name, a pipe, then variety name; the same label is
     * stored on the saved production.
     */
    ArrayList<String> allVarietiesStrings = null;

    /**
     * Only a default; onCreate replaces it with the previous and current year, so in 2019 it
     * becomes "2018/2019".
     */
    String declarationPeriod = "2018/2019";

    String origine = "";
    double totalAmount = 0d, certifiedAmount = 0d;
    String productionDate = "";

    /**
     * Set by the background task to "success" or "failure" and returned to onPostExecute.
     */
    String finalResult = "";

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it stays visible for the whole
     * save.
     */
    ProgressDialog mydialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adding_production_page);

        // Must run before the spinner and button are used below, since those fields stay null
        // until findViewById fills them.
        initialisation();

        //Load variety list
        allvarieties = Variety.myVarietiesFetching(AddingProductionPage.this);
        allVarietiesStrings = new ArrayList<>();
        for (Variety variety : allvarieties) {
            allVarietiesStrings.add(variety.getSpeculationName() + "|" + variety.getVarietyName());
        }
        ArrayAdapter<String> var_adapt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, allVarietiesStrings);
        varietyBox.setAdapter(var_adapt);

        //Determine declaration period
        Calendar myCalendar = Calendar.getInstance();
        // For a current year of 2019 this yields "2018/2019".
        declarationPeriod = (myCalendar.get(Calendar.YEAR) - 1) + "/" + myCalendar.get(Calendar.YEAR);

        addingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads all inputs at click time, so the background task works on what was on
                // screen when the button was pressed.
                origine = productionOrigineBox.getText().toString();
                try {
                    // NumberDecimalFormatter turns a comma into a dot, so "12,5" parses as 12.5;
                    // blank or non-numeric text throws and the amount falls back to 0.
                    totalAmount = Double.parseDouble(Globals.NumberDecimalFormatter(totalAmountBox.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    totalAmount = 0d;
                }
                try {
                    certifiedAmount = Double.parseDouble(Globals.NumberDecimalFormatter(certifiedAmountBox.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    certifiedAmount = 0d;
                }

                // DatePicker months are zero-based, hence the +1; parts are not zero-padded, so 5
                // March 2019 gives "2019/3/5".
                productionDate = productionDateBox.getYear() + "/" + (productionDateBox.getMonth() + 1) + "/" + productionDateBox.getDayOfMonth();

                // Equal amounts pass: total 10 with certified 10 saves, while total 8 with
                // certified 10 shows the warning and saves nothing.
                if (totalAmount >= certifiedAmount) {
                    try {
                        // With no varieties the selected position is -1, so get throws and the
                        // catch below reports failure before any task starts.
                        final Variety myvar = allvarieties.get(varietyBox.getSelectedItemPosition());

                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... voids) {
                                // Loads the existing productions so the new entry is added to them
                                // and the complete list is handed to productionsSaving.
                                ArrayList<Production> fetchProds = Production.allProductionsFetching(AddingProductionPage.this);

                                Production newProd = new Production();
                                newProd.setOpId(Globals.opId);
                                newProd.setDeclarationPeriod(declarationPeriod);
                                newProd.setVarietyId(myvar.getVarietyId());
                                newProd.setProductionOrigine(origine);
                                newProd.setTotalAmount(totalAmount);
                                newProd.setCertifiedAmount(certifiedAmount);
                                newProd.setProductionDate(productionDate);
                                newProd.setVarietyName(myvar.getSpeculationName() + "|" + myvar.getVarietyName());

                                fetchProds.add(newProd);
                                // The boolean from productionsSaving decides the string that
                                // onPostExecute checks.
                                if (Production.productionsSaving(fetchProds,AddingProductionPage.this)) {
                                    finalResult = "success";
                                } else {
                                    finalResult = "failure";
                                }

                                return finalResult;
                            }

                            @Override
                            protected void onPreExecute() {
                                // Runs on the UI thread before doInBackground, so the dialog is
                                // showing while the list is loaded and saved.
                                mydialog = new ProgressDialog(AddingProductionPage.this);
                                mydialog.setTitle("Ajout");
                                mydialog.setMessage("Ajout de la production en cours...");
                                mydialog.setIcon(R.drawable.logo);
                                mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mydialog.setIndeterminate(true);
                                mydialog.show();
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (mydialog != null) {
                                    mydialog.dismiss();
                                }
                                // Any result other than "success" leaves the form open so the user
                                // can retry.
                                if (result.contentEquals("success")) {
                                    Toast.makeText(AddingProductionPage.this, "Production ajoutée avec succès", Toast.LENGTH_LONG).show();
                                    // Closes this screen only after a confirmed save.
                                    finish();
                                } else {
                                    Toast.makeText(AddingProductionPage.this, "La production n'a pas pu être ajoutée", Toast.LENGTH_LONG).show();
                                }
                            }
                        }.execute();

                    } catch (Exception e) {
                        // Only covers exceptions raised before execute returns, such as an empty
                        // variety list; errors inside doInBackground happen on another thread and
                        // are not caught here.
                        Toast.makeText(AddingProductionPage.this, "La production n'a pas pu être ajoutée", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(AddingProductionPage.this, "Veuillez vous assurer que la production totale est supérieur à la quantité certifiée.", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Binds every form view by its pap_ id; onCreate calls it right after setContentView, since
     * the views exist only once the layout is set.
     */
    private void initialisation() {
        varietyBox = findViewById(R.id.pap_varietyBox);
        productionOrigineBox = findViewById(R.id.pap_productionOrigineBox);
        totalAmountBox = findViewById(R.id.pap_totalAmountBox);
        certifiedAmountBox = findViewById(R.id.pap_certifiedAmountBox);
        productionDateBox = findViewById(R.id.pap_productionDateBox);
        addingButton = findViewById(R.id.pap_addingButton);
    }
}
