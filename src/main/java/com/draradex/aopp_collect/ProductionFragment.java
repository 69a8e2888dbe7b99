/*
 * Shows the locally stored productions in a list and lets the user view one, add, delete or upload
 * them. Each load runs Production.allProductionsFetching on an AsyncTask background thread, then
 * on the UI thread stores the result in allprods and switches between the list and the
 * no-productions text. listProductions does this when the view is built, on each resume, and after
 * a successful delete or upload, while a swipe runs its own copy with a progress dialog. Click and
 * long-click handlers index allprods by row position, so allprods must stay the list the current
 * adapter was built from; the tasks also share finalResult and mydialog.
 */
package com.draradex.aopp_collect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ProductionFragment extends Fragment {
    Button uploadingProductionButton = null;
    SwipeRefreshLayout productionListRefresher = null;
    ListView productionList = null;
    TextView productionAvailabilityText = null;
    Button addingProductionButton = null;
    /**
     * Spinner dialog opened by the swipe refresh and the upload task; whichever of those finishes
     * closes it, and listProductions and onDestroy also dismiss it if one is still set.
     */
    ProgressDialog mydialog = null;
    ProgressDialog deleteDialog = null;
    /**
     * Written by each background task before returning it; every onPostExecute acts on its own
     * returned string, not on this field.
     */
    String finalResult = "";
    /**
     * Null until the first load reaches onPostExecute, then replaced as a whole by each load on
     * the UI thread and read by the click handlers and the delete task.
     */
    ArrayList<Production> allprods = null;

    //Default constructor
    public ProductionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and not attached; the fragment manager adds the returned root
        // to the container.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.production_fragment_layout, null, false);

        uploadingProductionButton = root.findViewById(R.id.uploadingProductionButton);
        productionListRefresher = root.findViewById(R.id.productionListRefresher);
        productionList = root.findViewById(R.id.productionList);
        productionAvailabilityText = root.findViewById(R.id.productionAvailabilityText);
        addingProductionButton = root.findViewById(R.id.addingProductionButton);

        // The fetch result arrives on the UI thread after onCreateView returns, and onResume calls
        // listProductions again, so the list loads twice when the fragment first appears.
        listProductions();

        //Production list refresher
        productionListRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same load as listProductions, but with a spinner dialog while it runs and the
                // swipe indicator stopped when it ends.
                new AsyncTask<Void, Void, String>() {
                    ArrayList<Production> fetched = null;

                    @Override
                    protected String doInBackground(Void... arg0) {
                        fetched = Production.allProductionsFetching(getActivity());

                        // Set whatever the fetch returned, so onPostExecute below takes the
                        // success branch.
                        finalResult = "success";
                        return finalResult;
                    }

                    @Override
                    protected void onPreExecute() {
                        mydialog = new ProgressDialog(getActivity());
                        mydialog.setTitle("Chargement");
                        mydialog.setMessage(getResources().getString(R.string.pf_productionListingText));
                        mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mydialog.setIndeterminate(false);
                        mydialog.show();
                    }

                    @Override
                    protected void onPostExecute(String longResult) {
                        if (mydialog != null) {
                            mydialog.dismiss();
                        }
                        // Assigned before the views change so that clicks on the new rows index
                        // the same list the new adapter holds.
                        allprods = fetched;

                        //Write to the front
                        productionListRefresher.setRefreshing(false);

                        if (longResult.contentEquals("success")) {
                            // An empty list hides the list, its refresher and the upload button
                            // and shows the no-productions text; e.g. 0 entries gives the text
                            // only, 3 entries give the list and the upload button. With the
                            // refresher gone the list cannot be pulled again until a later resume
                            // reloads it.
                            if (allprods.size() == 0) {
                                productionListRefresher.setVisibility(View.GONE);
                                productionList.setVisibility(View.GONE);
                                productionAvailabilityText.setVisibility(View.VISIBLE);
                                uploadingProductionButton.setVisibility(View.GONE);
                            } else {
                                productionAvailabilityText.setVisibility(View.GONE);
                                productionListRefresher.setVisibility(View.VISIBLE);
                                productionList.setVisibility(View.VISIBLE);
                                uploadingProductionButton.setVisibility(View.VISIBLE);

                                //Displays all the productions
                                ProductionListAdapter myAdapter = new ProductionListAdapter(allprods, getActivity());
                                // A new adapter is built on every successful load instead of
                                // updating the old one.
                                productionList.setAdapter(myAdapter);
                            }
                        } else {
                            // Failure only changes visibility and keeps whatever adapter the list
                            // already had.
                            if (allprods.size() == 0) {
                                productionListRefresher.setVisibility(View.GONE);
                                productionList.setVisibility(View.GONE);
                                productionAvailabilityText.setVisibility(View.VISIBLE);
                                uploadingProductionButton.setVisibility(View.GONE);
                            } else {
                                productionListRefresher.setVisibility(View.VISIBLE);
                                productionList.setVisibility(View.VISIBLE);
                                productionAvailabilityText.setVisibility(View.GONE);
                                uploadingProductionButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }.execute(null, null, null);
            }
        });

        //What happen when an element is clicked (a production for example)
        productionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The row position is used directly as an index into allprods.
                Production production = allprods.get(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                //Info of the production
                String currentProduction = "Informations sur la production <br/><br/>";
                currentProduction += "<b>Variété : </b> " + production.getVarietyName() + "<br/>";
                currentProduction += "<b>Origine des semences : </b> " + production.getProductionOrigine() + "<br/>";
                currentProduction += "<b>Quantité totale (Kg) : </b> " + Globals.frenchFormatConverter(String.valueOf(production.getTotalAmount())) + "<br/>";
                currentProduction += "<b>Quantité certifiée (Kg) : </b> " + Globals.frenchFormatConverter(String.valueOf(production.getCertifiedAmount())) + "<br/>";
                currentProduction += "<b>Date de la production : </b> " + production.getProductionDate() + "<br/>";

                // Html.fromHtml turns the b and br tags above into bold spans and line breaks for
                // the dialog message.
                Spanned commandInfo = Html.fromHtml(currentProduction);
                builder.setIcon(R.drawable.logo);
                builder.setTitle("Confirmation");
                builder.setMessage(commandInfo);
                // The handler is empty; pressing the button just closes the dialog, which
                // AlertDialog does on any button press.
                builder.setNeutralButton(getResources().getString(R.string.yesText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.create().show();
            }
        });

        addingProductionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The new production shows up when the user returns, because onResume reloads the
                // list.
                Intent goAddProd = new Intent(getActivity(), AddingProductionPage.class);
                startActivity(goAddProd);
            }
        });

        //Delete production
        productionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.drawable.logo);
                builder.setTitle("Suppression");
                builder.setMessage(getResources().getString(R.string.pf_productionDeletingConfirmationText));
                builder.setPositiveButton(getResources().getString(R.string.yesText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Runs the save off the UI thread and only reports the outcome with a
                        // toast; no progress dialog is opened for it.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... arg0) {
                                Log.d("Response A : ", "" + allprods.size());
                                // Writes the list without the entry back in one call. allprods,
                                // which the rows show, is left as it is until the reload.
                                ArrayList<Production> kept = new ArrayList<Production>(allprods);
                                // Removes by index; e.g. a long click on position 1 of [A, B, C]
                                // saves [A, C].
                                kept.remove(position);

                                if (Production.productionsSaving(kept, getActivity())) {
                                    finalResult = "success";
                                } else {
                                    finalResult = "failure";
                                }

                                return finalResult;
                            }

                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (deleteDialog != null) {
                                    deleteDialog.dismiss();
                                }
                                // Once the fragment is detached getActivity() returns null, so the
                                // toast and reload are skipped.
                                if (!isAdded()) {
                                    return;
                                }

                                if (result.contentEquals("success")) {
                                    Toast.makeText(getActivity(), "La production a été supprimée avec succès", Toast.LENGTH_LONG).show();
                                    // Reloading replaces allprods and the adapter with the saved
                                    // list, so row positions match the stored entries again.
                                    listProductions();
                                } else {
                                    Toast.makeText(getActivity(), "La production n'a pas pu être supprimer", Toast.LENGTH_LONG).show();
                                }
                            }
                        }.execute(null, null, null);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.noText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
                builder.create().show();

                // Returning true consumes the long click, so the short-click details dialog does
                // not also open.
                return true;
            }
        });

        //Upload the productions
        uploadingProductionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... arg0) {
                        // Any non-zero value from uploadProductions counts as success; only 0
                        // counts as failure.
                        int uploadResponse = Production.uploadProductions(getActivity());

                        if (uploadResponse != 0) {
                            finalResult = "success";
                        } else {
                            finalResult = "failure";
                        }

                        return finalResult;
                    }

                    @Override
                    protected void onPreExecute() {
                        mydialog = new ProgressDialog(getActivity());
                        mydialog.setTitle("Mise en ligne");
                        mydialog.setMessage(getResources().getString(R.string.pf_productionUploadingText));
                        mydialog.setIndeterminate(true);
                        mydialog.setIcon(R.drawable.logo);
                        mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mydialog.show();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (mydialog != null) {
                            mydialog.dismiss();
                        }
                        // Skips the toast and reload when the fragment is no longer attached,
                        // since getActivity() would be null.
                        if (!isAdded()) {
                            return;
                        }

                        if (result.contentEquals("success")) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.pf_productionUploadingSuccessText), Toast.LENGTH_LONG).show();
                            // Reloads so the screen shows whatever the stored list holds after the
                            // upload.
                            listProductions();
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.pf_productionUploadingFailedText), Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute(null, null, null);
            }
        });

        return root;
    }

    /**
     * Getting all the productions recorded and display them
     */
    public void listProductions() {
        new AsyncTask<Void, Void, String>() {
            // Handed to allprods on the UI thread, so that the rows and allprods change together.
            ArrayList<Production> fetched = null;

            @Override
            protected String doInBackground(Void... voids) {
                // Starts as an empty list so that, if the fetch throws, fetched.size() below and
                // allprods.size() in onPostExecute both see zero and the no-productions text is
                // shown.
                fetched = new ArrayList<Production>();

                try {
                    fetched = Production.allProductionsFetching(getActivity());
                    // Reached only when the fetch returned without throwing.
                    finalResult = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                    finalResult = "failure";
                }
                Log.d("Response PN : ", "" + fetched.size());

                return finalResult;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String result) {
                // Closes a dialog left open by a refresh or upload task; those tasks also close it
                // themselves.
                if (mydialog != null) {
                    mydialog.dismiss();
                }
                allprods = fetched;

                // Same layout choice as the swipe refresh: empty list shows the text, otherwise
                // the list, refresher and upload button with a new adapter.
                if (result.contentEquals("success")) {
                    if (allprods.size() == 0) {
                        productionListRefresher.setVisibility(View.GONE);
                        productionList.setVisibility(View.GONE);
                        productionAvailabilityText.setVisibility(View.VISIBLE);
                        uploadingProductionButton.setVisibility(View.GONE);
                    } else {
                        productionAvailabilityText.setVisibility(View.GONE);
                        productionListRefresher.setVisibility(View.VISIBLE);
                        productionList.setVisibility(View.VISIBLE);
                        uploadingProductionButton.setVisibility(View.VISIBLE);

                        //Displays all the productions
                        ProductionListAdapter myAdapter = new ProductionListAdapter(allprods, getActivity());
                        productionList.setAdapter(myAdapter);
                    }
                } else {
                    // After a thrown fetch, fetched is still the empty list made above, so this
                    // takes the empty layout and no adapter is built.
                    if (allprods.size() == 0) {
                        productionListRefresher.setVisibility(View.GONE);
                        productionList.setVisibility(View.GONE);
                        productionAvailabilityText.setVisibility(View.VISIBLE);
                        uploadingProductionButton.setVisibility(View.GONE);
                    } else {
                        productionListRefresher.setVisibility(View.VISIBLE);
                        productionList.setVisibility(View.VISIBLE);
                        productionAvailabilityText.setVisibility(View.GONE);
                        uploadingProductionButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the adding screen, so newly added
        // productions appear without a swipe.
        listProductions();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task still running closes its dialog too, but the screen's window is gone by then.
        if (mydialog != null) {
            mydialog.dismiss();
        }
    }
}
