/*
 * Shows the locally stored sales in a list and lets the user refresh, inspect, delete and upload
 * them. Each data action runs in an AsyncTask. The fetch or save happens in doInBackground.
 * onPostExecute then replaces allsels and the adapter, switches between the list and the
 * empty-state text and upload button, or shows a message. The tasks share two fields: finalResult
 * carries "success" or "failure" from the background thread to the UI thread, and mydialog holds
 * the progress dialog that each task's onPostExecute dismisses. listSellings is the common reload
 * path, run on view creation, on every resume and after a successful delete or upload.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SellingFragment extends Fragment {

    /**
     * Visible only while the list has entries; each load hides it together with the list when no
     * sale is stored.
     */
    Button uploadingSellingButton = null;
    SwipeRefreshLayout sellingListRefresher = null;
    ListView sellingList = null;
    TextView sellingAvailabilityText = null;
    Button addingSellingButton = null;
    /**
     * Last progress dialog opened by the refresh or upload task; it is not cleared after
     * dismissal, so later tasks dismiss the same object again.
     */
    ProgressDialog mydialog = null;
    /**
     * Set by whichever background task runs and returned as that task's result; one field serves
     * all four kinds of task.
     */
    String finalResult = "";

    /**
     * Backing list for the rows: the item click indexes into it by position and deletion copies
     * it. Null until the first load finishes.
     */
    ArrayList<Selling> allsels = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.selling_fragment_layout, null, false);

        // All five views are looked up before listSellings and the listeners below, whose
        // callbacks use them.
        uploadingSellingButton = rootView.findViewById(R.id.uploadingSellingButton);
        sellingListRefresher = rootView.findViewById(R.id.sellingListRefresher);
        sellingList = rootView.findViewById(R.id.sellingList);
        sellingAvailabilityText = rootView.findViewById(R.id.sellingAvailabilityText);
        addingSellingButton = rootView.findViewById(R.id.addingSellingButton);

        // Starts the first load; onResume calls listSellings as well.
        listSellings();

        // Opens the entry form; when the user comes back, onResume reloads the list so a new sale
        // appears.
        addingSellingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddingSellingPage.class);

                startActivity(intent);
            }
        });

        // Pull-to-refresh repeats the listSellings work, adding a progress dialog and stopping the
        // refresh spinner when done.
        sellingListRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncTask<Void, Void, String>() {
                    ArrayList<Selling> fetched = null;

                    @Override
                    protected String doInBackground(Void... voids) {
                        // Reset before fetching. If the fetch throws, allsels becomes this empty
                        // list, not the earlier contents.
                        fetched = new ArrayList<Selling>();
                        try {
                            fetched = Selling.allSellingsFetching(getActivity());
                            finalResult = "success";
                        } catch (Exception e) {
                            e.printStackTrace();
                            finalResult = "failure";
                        }

                        return finalResult;
                    }

                    @Override
                    protected void onPreExecute() {
                        // onPreExecute runs on the UI thread before doInBackground, so the dialog
                        // is up for the whole fetch; it is kept in mydialog so onPostExecute can
                        // dismiss it.
                        mydialog = new ProgressDialog(getActivity());

                        mydialog.setTitle("Chargement");
                        mydialog.setMessage(getResources().getString(R.string.sf_sellingListingText));
                        mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mydialog.setIndeterminate(false);
                        mydialog.show();
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        if (mydialog != null) {
                            mydialog.dismiss();
                        }
                        allsels = fetched;

                        // SwipeRefreshLayout keeps spinning until told otherwise, so this must run
                        // on every outcome.
                        sellingListRefresher.setRefreshing(false);

                        if (s.contentEquals("success")) {
                            // With zero entries the swipe area itself is hidden, so another pull
                            // is impossible until the next resume or reload shows it again.
                            if (allsels.size() == 0) {
                                sellingListRefresher.setVisibility(View.GONE);
                                sellingList.setVisibility(View.GONE);

                                sellingAvailabilityText.setVisibility(View.VISIBLE);
                                uploadingSellingButton.setVisibility(View.GONE);
                            } else {
                                sellingAvailabilityText.setVisibility(View.GONE);

                                sellingListRefresher.setVisibility(View.VISIBLE);
                                sellingList.setVisibility(View.VISIBLE);
                                uploadingSellingButton.setVisibility(View.VISIBLE);

                                // A new adapter is built on each load instead of updating the old
                                // one, so the rows follow the list just assigned to allsels.
                                SellingListAdapter sla = new SellingListAdapter(allsels, getActivity());
                                sellingList.setAdapter(sla);
                            }
                        } else {
                            // After a thrown fetch, fetched is still the empty list, so this path
                            // reaches the empty-state branch; no adapter is set on failure.
                            if (allsels.size() == 0) {
                                sellingListRefresher.setVisibility(View.GONE);
                                sellingList.setVisibility(View.GONE);

                                sellingAvailabilityText.setVisibility(View.VISIBLE);
                                uploadingSellingButton.setVisibility(View.GONE);
                            } else {
                                // On this path only visibility changes; the list keeps whatever
                                // adapter it had before.
                                sellingListRefresher.setVisibility(View.VISIBLE);
                                sellingList.setVisibility(View.VISIBLE);
                                sellingAvailabilityText.setVisibility(View.GONE);

                                uploadingSellingButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }.execute();

            }
        });

        // Shows every field of the tapped sale in a read-only dialog, using position i directly as
        // an index into allsels.
        sellingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Selling selectedSell = allsels.get(i);

                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                String confirmationMessage = "";

                // Built as HTML so Html.fromHtml below renders the labels in bold and the <br/>
                // tags as line breaks; quantities and prices pass through String.valueOf and then
                // Globals.frenchFormatConverter.
                confirmationMessage = "Informations sur la vente <br/><br/>";
                confirmationMessage += "<b>Variété : </b> " + selectedSell.getVarietyName() + "<br/>";
                confirmationMessage += "<b>Quantité vendue Localement (Kg) : </b> " + Globals.frenchFormatConverter(String.valueOf(selectedSell.getAmountSoldLocal())) + "<br/>";
                confirmationMessage += "<b>Prix unitaire local (FCFA) : </b> " + Globals.frenchFormatConverter(String.valueOf(selectedSell.getUnitPriceLocal())) + "<br/>";
                confirmationMessage += "<b>Quantité vendue nationalement (Kg) : </b> " + Globals.frenchFormatConverter(String.valueOf(selectedSell.getAmountSoldNational())) + "<br/>";
                confirmationMessage += "<b>Prix unitaire national (FCFA) : </b> " + Globals.frenchFormatConverter(String.valueOf(selectedSell.getUnitPriceNational())) + "<br/>";
                confirmationMessage += "<b>Quantité vendue internationalement (Kg) : </b> " + Globals.frenchFormatConverter(String.valueOf(selectedSell.getAmountSoldInternational())) + "<br/>";
                confirmationMessage += "<b>Prix unitaire international (FCFA) : </b> " + Globals.frenchFormatConverter(String.valueOf(selectedSell.getUnitPriceInternational())) + "<br/>";
                confirmationMessage += "<b>Nom du client : </b> " + selectedSell.getCustomerName() + "<br/>";
                confirmationMessage += "<b>Profession du client : </b> " + selectedSell.getCustomerJob() + "<br/>";
                confirmationMessage += "<b>Localité du client : </b> " + selectedSell.getCustomerLocation() + "<br/>";
                confirmationMessage += "<b>Type de client : </b> " + selectedSell.getCustomerType() + "<br/>";
                confirmationMessage += "<b>Contact du client : </b> " + selectedSell.getCustomerContact() + "<br/>";
                confirmationMessage += "<b>Structure client : </b> " + selectedSell.getCustomerBusiness() + "<br/>";
                confirmationMessage += "<b>Date de vente : </b> " + selectedSell.getSellingDate() + "<br/>";

                ab.setIcon(R.drawable.logo);
                ab.setTitle("Confirmation");
                ab.setMessage(Html.fromHtml(confirmationMessage));
                // The empty listener only lets the button close the dialog.
                ab.setNeutralButton(getResources().getString(R.string.yesText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                ab.create().show();
            }
        });

        // A long press asks for confirmation, then removes the sale at that position in a
        // background task.
        sellingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

                ab.setIcon(R.drawable.logo);
                ab.setTitle("Suppression");
                ab.setMessage(getResources().getString(R.string.sf_sellingDeletingConfirmationText));
                ab.setPositiveButton(getResources().getString(R.string.yesText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new AsyncTask<Void, Void, String>() {

                            @Override
                            protected String doInBackground(Void... params) {

                                try{
                                    // Deleting means rewriting the list without the entry with
                                    // sellingsSaving. allsels, which the rows show, is left as it
                                    // is until the reload. An out-of-range index throws here and
                                    // ends as "failure".
                                    ArrayList<Selling> kept = new ArrayList<Selling>(allsels);
                                    kept.remove(position);
                                    // Success depends on the boolean sellingsSaving returns; a
                                    // false return and a thrown exception both end as "failure".
                                    boolean isDone = Selling.sellingsSaving(kept, getActivity());

                                    if(isDone){
                                        finalResult = "success";
                                    }else{
                                        finalResult = "failure";
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                    finalResult = "failure";
                                }

                                return finalResult;
                            }

                            @Override
                            protected void onPreExecute() {

                            }

                            @Override
                            protected void onPostExecute(String finalResult) {
                                // Deletion opens no progress dialog of its own, so this closes
                                // whichever dialog mydialog last held, if any.
                                if (mydialog != null) {
                                    mydialog.dismiss();
                                }
                                // Stops if the fragment has left its activity while the task ran,
                                // since the toast and reload below need getActivity.
                                if (!isAdded()) {
                                    return;
                                }

                                if (finalResult.contentEquals("success")) {
                                    Toast toast = Toast.makeText(getActivity(), "La vente a été supprimée avec succès", Toast.LENGTH_LONG);
                                    toast.show();

                                    // Only this reload removes the deleted row from the screen.
                                    listSellings();
                                } else {
                                    Toast toast = Toast.makeText(getActivity(), "La vente n'a pas pu être supprimer", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }.execute();
                    }
                });
                ab.setNegativeButton(getResources().getString(R.string.noText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                ab.create().show();

                // Returning true consumes the long press, so the ordinary item click does not also
                // open the details dialog.
                return true;
            }
        });

        uploadingSellingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... voids) {
                        // Any non-zero return from uploadSellings counts as success and zero as
                        // failure.
                        if (Selling.uploadSellings(getActivity()) != 0) {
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
                        mydialog.setMessage(getResources().getString(R.string.sf_sellingUploadingText));
                        mydialog.setIndeterminate(true);
                        mydialog.setIcon(R.drawable.logo);
                        mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mydialog.show();
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        if (mydialog != null) {
                            mydialog.dismiss();
                        }
                        // Same guard against a detached fragment as in the delete task.
                        if (!isAdded()) {
                            return;
                        }

                        if (s.contentEquals("success")) {
                            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.sf_sellingUploadingSuccessText), Toast.LENGTH_LONG);
                            toast.show();

                            //listing sellings after uploading
                            listSellings();
                        } else {
                            // Failure gets a dialog the user must close, where success only shows
                            // a toast.
                            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

                            ab.setTitle("Confirmation");
                            ab.setMessage(getResources().getString(R.string.sf_sellingUploadingFailedText));
                            ab.setIcon(R.drawable.logo);
                            ab.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });

                            ab.create().show();
                        }
                    }
                }.execute();
            }
        });

        return rootView;
    }

    /**
     * Reloads allsels from Selling.allSellingsFetching and switches between the list and the
     * empty-state views. It does the same work as pull-to-refresh, but it opens no dialog and does
     * not touch the refresh spinner.
     */
    public void listSellings() {
        new AsyncTask<Void, Void, String>() {
            // Handed to allsels on the UI thread, so that the rows and allsels change together.
            ArrayList<Selling> fetched = null;

            @Override
            protected String doInBackground(Void... voids) {
                // Starts as an empty list so that a thrown fetch leaves allsels empty rather than
                // null.
                fetched = new ArrayList<Selling>();
                try {
                    fetched = Selling.allSellingsFetching(getActivity());
                    finalResult = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                    finalResult = "failure";
                }

                return finalResult;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String s) {
                // Dismisses the last progress dialog, if one was ever created.
                if (mydialog != null) {
                    mydialog.dismiss();
                }
                allsels = fetched;

                if (s.contentEquals("success")) {
                    if (allsels.size() == 0) {
                        sellingListRefresher.setVisibility(View.GONE);
                        sellingList.setVisibility(View.GONE);

                        sellingAvailabilityText.setVisibility(View.VISIBLE);
                        uploadingSellingButton.setVisibility(View.GONE);
                    } else {
                        sellingAvailabilityText.setVisibility(View.GONE);

                        sellingListRefresher.setVisibility(View.VISIBLE);
                        sellingList.setVisibility(View.VISIBLE);
                        uploadingSellingButton.setVisibility(View.VISIBLE);

                        SellingListAdapter sla = new SellingListAdapter(allsels, getActivity());
                        sellingList.setAdapter(sla);
                    }
                } else {
                    // As in the refresh task, a thrown fetch leaves allsels empty, so failure here
                    // usually shows the empty-state text.
                    if (allsels.size() == 0) {
                        sellingListRefresher.setVisibility(View.GONE);
                        sellingList.setVisibility(View.GONE);

                        sellingAvailabilityText.setVisibility(View.VISIBLE);
                        uploadingSellingButton.setVisibility(View.GONE);
                    } else {
                        sellingListRefresher.setVisibility(View.VISIBLE);
                        sellingList.setVisibility(View.VISIBLE);
                        sellingAvailabilityText.setVisibility(View.GONE);

                        uploadingSellingButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute();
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

        // Runs every time the screen comes back, for example after AddingSellingPage closes; on
        // first display this follows the load already started in onCreateView.
        listSellings();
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
