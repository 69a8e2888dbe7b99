/*
 * Lets the user pick a variety and an amount, then lists the stock search results for that pair.
 * When the view is created, a background task loads every variety through
 * Variety.allVarietiesFetching and fills the spinner. The search button starts a second background
 * task that calls StockSearchResult.search with the selected variety's id and the parsed amount.
 * Both tasks share finalResult and mydialog, showing a spinner dialog before the work and
 * dismissing it afterwards. Spinner positions index allvarieties and list positions index
 * allstocks, so each list must keep the same order as its adapter.
 */
package com.draradex.aopp_collect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class StockSearchingFragment extends Fragment {

    /**
     * View references, looked up once in onCreateView and used by the click listeners and task
     * callbacks.
     */
    Spinner varietyBox=null;
    EditText neededAmountBox=null;
    Button searchingButton=null;
    ListView stockList=null;
    TextView availabilityText=null;

    /**
     * allvarieties is kept in spinner order, because a spinner position is used directly as an
     * index into it; allstocks is the list currently shown in stockList.
     */
    ArrayList<Variety> allvarieties=null;
    ArrayList<String> allVarietiesStrings=null;
    ArrayList<StockSearchResult> allstocks=null;

    /**
     * Written in doInBackground by both tasks and returned as their result.
     */
    String finalResult="";

    /**
     * Holds the dialog of whichever task started last; each onPreExecute replaces the reference,
     * and onPostExecute and onDestroy dismiss the one it currently holds.
     */
    ProgressDialog mydialog=null;

    /**
     * Set on every search click and read both by the search task and by the "no OP" message; it is
     * 0 when the amount box can't be parsed.
     */
    double neededAmount=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent and not attached; the fragment manager attaches the returned
        // view.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.stocksearching_fragment_layout, null
                            ,false
                         );

        this.varietyBox=rootView.findViewById(R.id.neededVarietyBox);
        this.neededAmountBox=rootView.findViewById(R.id.neededAmountBox);
        this.searchingButton=rootView.findViewById(R.id.stockSearchingButton);
        this.stockList=rootView.findViewById(R.id.stockOpList);
        this.availabilityText=rootView.findViewById(R.id.availabilityText);

        // Runs every time the view is created, so the variety list is fetched again after each
        // view recreation.
        new AsyncTask<Void,Void,String>(){

            @Override
            protected String doInBackground(Void... params) {
                try{

                    // allVarietiesFetching catches its own errors and returns a list that is never
                    // null, so a network problem normally ends in "success" with an empty spinner.
                    allvarieties=Variety.allVarietiesFetching();
                    Log.d("Response SS2 : ",""+allvarieties.size());

                    finalResult="success";
                }catch(Exception e){
                    e.printStackTrace();
                    finalResult="failure";
                }
                return finalResult;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, so the dialog is visible during the
                // fetch.
                mydialog=new ProgressDialog(StockSearchingFragment.this.getActivity());
                mydialog.setTitle("Chargement");
                mydialog.setMessage("Chargement de la liste en cours...");
                mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mydialog.setIndeterminate(true);
                mydialog.setIcon(R.drawable.logo);

                mydialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                if(mydialog!=null){
                    mydialog.dismiss();
                }
                // The fragment may have been detached while the task ran; getActivity() would then
                // be null and the views would no longer be shown.
                if(!isAdded()){
                    return;
                }
                if(result.contentEquals("success")){
                    allVarietiesStrings=new ArrayList<>();
                    for(Variety var:allvarieties){
                        // Each label is the speculation and variety names joined by '|', so a
                        // variety "B" of speculation "A" shows as "A|B".
                        allVarietiesStrings.add(var.getSpeculationName()+"|"+var.getVarietyName());
                    }

                    ArrayAdapter adapter=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,allVarietiesStrings);

                    StockSearchingFragment.this.varietyBox.setAdapter(adapter);
                }
            }
        }.execute();

        searchingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Globals.NumberDecimalFormatter runs before parsing; any failure, such as an
                    // empty box, falls back to 0.
                    neededAmount=Double.parseDouble(Globals.NumberDecimalFormatter(neededAmountBox.getText().toString()));
                }catch(Exception e){
                    e.printStackTrace();
                    neededAmount=0;
                }

                try{
                    // If the varieties are not loaded yet, allvarieties is null; if the spinner is
                    // empty, the position is -1. Either way this throws, the catch below takes it,
                    // and no search starts.
                    final Variety myvar=allvarieties.get(varietyBox.getSelectedItemPosition());

                    new AsyncTask<Void,Void,String>(){
                        // Handed to allstocks with the new adapter, on the UI thread.
                        ArrayList<StockSearchResult> found=null;

                        @Override
                        protected String doInBackground(Void... params) {
                            try{
                                // The variety id is stored as a String; a non-numeric id throws
                                // here and the task reports "failure".
                                found=StockSearchResult.search(getContext(),Integer.parseInt(myvar.getVarietyId()),neededAmount);
                                finalResult="success";
                            }catch(Exception e){
                                e.printStackTrace();
                                finalResult="failure";
                            }
                            return finalResult;
                        }

                        @Override
                        protected void onPreExecute() {
                            mydialog=new ProgressDialog(StockSearchingFragment.this.getActivity());
                            mydialog.setTitle("Chargement");
                            mydialog.setMessage("Chargement de la liste en cours...");
                            mydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mydialog.setIndeterminate(true);
                            mydialog.setIcon(R.drawable.logo);

                            mydialog.show();
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            if(mydialog!=null){
                                mydialog.dismiss();
                            }
                            if(!isAdded()){
                                return;
                            }
                            if(result.contentEquals("success")){
                                allstocks=found;
                                Toast.makeText(StockSearchingFragment.this.getActivity(),"Recherche terminée",Toast.LENGTH_LONG).show();

                                // Zero results hide the list and show a message; for an amount of
                                // 50 it reads "…disposant de 50.0Kg de …", since a double
                                // concatenates with its decimal part.
                                if(allstocks.size()==0){
                                    stockList.setVisibility(View.GONE);
                                    availabilityText.setVisibility(View.VISIBLE);
                                    availabilityText.setText("Pas d'OP disposant de "+neededAmount+"Kg de "+myvar.getVarietyName());
                                }else{
                                    stockList.setVisibility(View.VISIBLE);
                                    availabilityText.setVisibility(View.GONE);
                                    StockListAdapter adapter=new StockListAdapter(allstocks,StockSearchingFragment.this.getActivity());
                                    StockSearchingFragment.this.stockList.setAdapter(adapter);
                                }


                            }else{
                                // On failure the availability text is shown again with whatever
                                // text it last held.
                                stockList.setVisibility(View.GONE);
                                availabilityText.setVisibility(View.VISIBLE);
                                Toast.makeText(StockSearchingFragment.this.getActivity(),"Recherche terminée (Pas de resultats)",Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // pos indexes allstocks, the same list that was given to StockListAdapter.
                final StockSearchResult mystock=allstocks.get(pos);
                // Built as HTML so that Html.fromHtml renders the labels in bold and the <br/>
                // tags as line breaks.
                String resume="<b>Nom de l'OP :</b> "+mystock.getOpName()+"<br/>";
                resume+="<b>Localité : </b> "+mystock.getLocation()+"<br/>";
                resume+="<b>Variété : </b> "+mystock.getVarietyName()+"<br/>";
                resume+="<b>Quantité disponible (Kg) : </b> "+mystock.getAvailableAmount()+"<br/>";
                resume+="<b>Numéro de téléphone : </b> "+mystock.getContact();


                AlertDialog.Builder builder=new AlertDialog.Builder(StockSearchingFragment.this.getActivity());
                builder.setTitle("Informations du stock");
                builder.setMessage(Html.fromHtml(resume));
                builder.setIcon(R.drawable.logo);

                builder.setPositiveButton("Appeler l'OP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // has to place the call.
                        Intent caller=new Intent(Intent.ACTION_DIAL);
                        caller.setData(Uri.parse("tel:"+mystock.getContact()));
                        startActivity(caller);

                    }
                });

                // The listener is empty, so this button only closes the dialog.
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.create().show();
            }
        });

        return rootView;
    }

    /**
     * The lifecycle overrides from here to onStop only call super.
     */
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
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * onDestroy also dismisses any progress dialog still referenced, so it is not left open when
     * the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task still running closes its dialog too, but the screen's window is gone by then.
        if(mydialog!=null){
            mydialog.dismiss();
        }
    }
}
