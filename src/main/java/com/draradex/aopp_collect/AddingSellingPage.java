/*
 * Lets the user record one sale for the current declaration period. onCreate fills the variety
 * spinner from the stored varieties, computes the period from the current year and wires the add
 * button. On click, the handler parses six numeric boxes (amounts sold and unit prices for local,
 * national and international markets), copies six customer text boxes and the sale date into
 * fields. It then starts an AsyncTask that loads the stored sales, appends a Selling built from
 * those fields and passes the whole list to sellingsSaving. Unlike production entry, no check
 * between amounts is made, and a successful save closes the activity.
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

public class AddingSellingPage extends AppCompatActivity {
    Spinner varietyBox = null;
    /**
     * The six numeric inputs come first, then the six free-text customer inputs; all are bound in
     * initialisation.
     */
    EditText localSoldBox = null, nationalSoldBox = null, internationalSoldBox = null, localUnitPriceBox = null, nationalUnitPriceBox = null,
            internationalUnitPriceBox = null, customerNameBox = null, customerJobBox = null, customerLocationBox = null, customerTypeBox = null,
            customerContactBox = null, customerBusinessBox = null;
    DatePicker sellingDateBox = null;
    Button addingButton = null;

    /**
     * Set by the background task to "success" or "failure" and returned to onPostExecute.
     */
    String finalResult = "";

    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog mydialog = null;
    /**
     * Kept in the same order as allVarietiesStrings, so the spinner position indexes this list
     * directly.
     */
    ArrayList<Variety> allvarieties = null;
    ArrayList<String> allVarietiesStrings = null;

    /**
     * Parsed from the numeric boxes on each click; any box that fails to parse leaves its value at
     * 0.
     */
    double localSold = 0d, nationalSold = 0d, internationalSold = 0d, localUnitPrice = 0d, nationalUnitPrice = 0d, internationalUnitPrice = 0d;
    /**
     * Copied as typed, so an empty box is saved as an empty string.
     */
    String customerName = "", customerJob = "", customerLocation = "", customerType = "", customerContact = "", customerBusiness = "", sellingDate = "";
    /**
     * Only a default; onCreate replaces it with the previous and current year.
     */
    String sellingPeriod = "2018/2019";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adding_selling_page);

        // Must run first so the spinner and button fields are not null when used below.
        initialisation();

        // Loaded on the UI thread before the adapter is built, so the spinner shows every variety
        // returned here.
        allvarieties = Variety.myVarietiesFetching(AddingSellingPage.this);
        allVarietiesStrings = new ArrayList<>();
        for (Variety variety : allvarieties) {
            // Label is speculation name, a pipe, then variety name; the same label is saved on the
            // sale.
            allVarietiesStrings.add(variety.getSpeculationName() + "|" + variety.getVarietyName());
        }
        ArrayAdapter<String> var_adapt = new ArrayAdapter<String>(AddingSellingPage.this, android.R.layout.simple_spinner_item, allVarietiesStrings);
        varietyBox.setAdapter(var_adapt);

        //Determine declaration period
        Calendar myCalendar = Calendar.getInstance();
        // For a current year of 2019 this yields "2018/2019".
        sellingPeriod = (myCalendar.get(Calendar.YEAR) - 1) + "/" + myCalendar.get(Calendar.YEAR);

        addingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // NumberDecimalFormatter turns a comma into a dot, so "7,25" parses as 7.25;
                    // blank or non-numeric text throws and the value becomes 0.
                    localSold = Double.parseDouble(Globals.NumberDecimalFormatter(localSoldBox.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    localSold = 0d;
                }
                try {
                    nationalSold = Double.parseDouble(Globals.NumberDecimalFormatter(nationalSoldBox.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    nationalSold = 0d;
                }
                try {
                    internationalSold = Double.parseDouble(Globals.NumberDecimalFormatter(internationalSoldBox.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    internationalSold = 0d;
                }
                try {
                    localUnitPrice = Double.parseDouble(Globals.NumberDecimalFormatter(localUnitPriceBox.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    localUnitPrice = 0d;
                }
                try {
                    nationalUnitPrice = Double.parseDouble(Globals.NumberDecimalFormatter(nationalUnitPriceBox.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    nationalUnitPrice = 0d;
                }
                try {
                    internationalUnitPrice = Double.parseDouble(Globals.NumberDecimalFormatter(internationalUnitPriceBox.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    internationalUnitPrice = 0d;
                }
                // Text fields are not validated, so a sale can be saved with any of them empty.
                customerName = customerNameBox.getText().toString();
                customerJob = customerJobBox.getText().toString();
                customerLocation = customerLocationBox.getText().toString();
                customerType = customerTypeBox.getText().toString();
                customerContact = customerContactBox.getText().toString();
                customerBusiness = customerBusinessBox.getText().toString();

                // DatePicker months are zero-based, hence the +1; parts are not zero-padded, so 5
                // March 2019 gives "2019/3/5".
                sellingDate = sellingDateBox.getYear() + "/" + (sellingDateBox.getMonth() + 1) + "/" + sellingDateBox.getDayOfMonth();

                try {
                    // If the variety list is empty, the position is -1 and get throws. The catch
                    // below then reports failure, and no task starts.
                    final Variety myvar = allvarieties.get(varietyBox.getSelectedItemPosition());
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            // Loads the existing sales so the new one is added to them and the
                            // complete list is handed to sellingsSaving.
                            ArrayList<Selling> fetchSells = Selling.allSellingsFetching(AddingSellingPage.this);

                            Selling newSell = new Selling();
                            // Every sale is tagged with the operator id held in Globals.
                            newSell.setOpId(Globals.opId);
                            // Uses the period computed in onCreate, not the sale date, so a sale
                            // dated in an earlier year still gets the current period.
                            newSell.setDeclarationPeriod(sellingPeriod);
                            newSell.setVarietyId(myvar.getVarietyId());
                            newSell.setAmountSoldLocal(localSold);
                            newSell.setAmountSoldNational(nationalSold);
                            newSell.setAmountSoldInternational(internationalSold);
                            newSell.setUnitPriceLocal(localUnitPrice);
                            newSell.setUnitPriceNational(nationalUnitPrice);
                            newSell.setUnitPriceInternational(internationalUnitPrice);
                            newSell.setCustomerName(customerName);
                            newSell.setCustomerJob(customerJob);
                            newSell.setCustomerLocation(customerLocation);
                            newSell.setCustomerType(customerType);
                            newSell.setCustomerContact(customerContact);
                            newSell.setCustomerBusiness(customerBusiness);
                            newSell.setSellingDate(sellingDate);
                            // Same label format as the spinner entry, built from the Variety
                            // captured before the task started.
                            newSell.setVarietyName(myvar.getSpeculationName() + "|" + myvar.getVarietyName());
                            fetchSells.add(newSell);
                            // The boolean from sellingsSaving decides the string that
                            // onPostExecute checks.
                            if (Selling.sellingsSaving(fetchSells, AddingSellingPage.this)) {
                                finalResult = "success";
                            } else {
                                finalResult = "failure";
                            }

                            return finalResult;
                        }

                        @Override
                        protected void onPreExecute() {
                            // Runs on the UI thread before doInBackground, so the dialog is
                            // showing during the load and save.
                            mydialog = new ProgressDialog(AddingSellingPage.this);
                            mydialog.setTitle("Ajout");
                            mydialog.setMessage("Ajout de la vente en cours...");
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
                            // Any result other than "success" leaves the form filled so the user
                            // can retry.
                            if (result.contentEquals("success")) {
                                Toast.makeText(AddingSellingPage.this, "Vente ajoutée avec succès", Toast.LENGTH_LONG).show();
                                // Closes this screen only after a confirmed save.
                                finish();
                            } else {
                                Toast.makeText(AddingSellingPage.this, "La vente n'a pas pu être ajoutée", Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                } catch (Exception e) {
                    // Only covers exceptions raised before execute returns; failures inside
                    // doInBackground run on another thread and are not caught here.
                    e.printStackTrace();
                    Toast.makeText(AddingSellingPage.this, "La vente n'a pas pu être ajoutée", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Binds every view by its sap_ id; must follow setContentView, since the views exist only once
     * the layout is set.
     */
    private void initialisation() {
        varietyBox = findViewById(R.id.sap_varietyBox);
        localSoldBox = findViewById(R.id.sap_localSoldBox);
        nationalSoldBox = findViewById(R.id.sap_nationalSoldBox);
        internationalSoldBox = findViewById(R.id.sap_internationalSoldBox);
        localUnitPriceBox = findViewById(R.id.sap_localUnitPriceBox);
        nationalUnitPriceBox = findViewById(R.id.sap_nationalUnitPriceBox);
        internationalUnitPriceBox = findViewById(R.id.sap_internationalUnitPriceBox);
        customerNameBox = findViewById(R.id.sap_customerNameBox);
        customerJobBox = findViewById(R.id.sap_customerJobBox);
        customerLocationBox = findViewById(R.id.sap_customerLocationBox);
        customerTypeBox = findViewById(R.id.sap_customerTypeBox);
        customerContactBox = findViewById(R.id.sap_customerContactBox);
        customerBusinessBox = findViewById(R.id.sap_customerBusinessBox);
        sellingDateBox = findViewById(R.id.sap_sellingDateBox);
        addingButton = findViewById(R.id.sap_addingButton);
    }
}
