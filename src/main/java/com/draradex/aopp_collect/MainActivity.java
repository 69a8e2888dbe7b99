/*
 * Signs an operator in, first automatically from a record saved in private storage and then on
 * demand from the code and password fields, and opens ContentActivity when a login is accepted.
 * Both paths run an AsyncTask that POSTs form-encoded credentials to userLoginScript.php under
 * Globals.HOSTURL, with a spinner dialog shown from onPreExecute until onPostExecute. An accepted
 * result is a '#'-separated record: field 0 goes to Globals.opId and field 2 to Globals.opName.
 * The whole string is then written back to the same file, so the next launch can log in again or
 * reuse it offline. The two tasks share finalResult and logingDialog.
 */
package com.draradex.aopp_collect;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    EditText codeBox = null ;
    EditText passBox = null ;
    Button loginButton = null ;

    String code = "" ;
    String password = "" ;

    /**
     * Result slot written by whichever login task's doInBackground is running. Both tasks set it
     * on every path before returning it, so a value left by one task never leaks into the other's
     * result.
     */
    String finalResult = "" ;

    /**
     * Holds only the most recently created dialog. A second task started while the first dialog is
     * showing replaces this reference.
     */
    ProgressDialog logingDialog = null ;

    /**
     * Name of the private file holding the last accepted login record. It is read at startup and
     * overwritten after every accepted login.
     */
    private String loginFileName = "loginFile_aoppCollect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binds the views before the click listener is attached at the end of onCreate, since that
        // listener uses loginButton and the two text boxes.
        initialisation();

        // Automatic login runs once per onCreate, before the user acts, using the record saved by
        // an earlier accepted login.
        new AsyncTask<Void,Void,String>(){
            @Override
            protected String doInBackground(Void... args) {
                try (FileInputStream filIn = openFileInput(loginFileName)) {
                    BufferedReader inputRead = new BufferedReader(new InputStreamReader(filIn));

                    StringBuilder s= new StringBuilder();
                    String readString;
                    // Lines are joined without separators, and reading stops at the first empty
                    // line. The record is written without newlines, so it is normally a single
                    // line.
                    while((readString = inputRead.readLine()) != null && readString.length() != 0) {
                        s.append(readString);
                    }
                    String loadedData= s.toString();

                    // A missing file throws into the outer catch. An empty file, or one without
                    // '#', cannot be a saved record. Both cases give "failure", which
                    // onPostExecute rejects.
                    if((loadedData.contentEquals(""))==true || loadedData.contains("#")==false)
                        finalResult = "failure" ;
                    else{
                        // send login request with the saved credentials :
                        String[] recoveredData = loadedData.split("#");

                        // Fields 1 and 3 of the saved record are sent as u_code and u_password. A
                        // record with fewer than four fields throws inside the inner try, which
                        // ends as "failure" and so falls back to the saved record below.
                        String insertUrl = Globals.HOSTURL+"userLoginScript.php";
                        try {
                            // 1 -  url settings
                            URL url = new URL(insertUrl);

                            // 2 - Http connection settings
                            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                            httpCon.setDoOutput(true);
                            httpCon.setRequestMethod("POST");
                            httpCon.setRequestProperty("Accept-Charset", "UTF-8");

                            // 3 - add data to send
                            Map<String,String> data = new HashMap<>();
                            data.put("identification","LOGIN_IDENTIFICATION_KEY");
                            data.put("u_code",recoveredData[1]);
                            data.put("u_password",recoveredData[3]);

                            StringBuilder sbParams = new StringBuilder();
                            // HashMap order decides the parameter order, which form decoding
                            // ignores. Each value is URL-encoded with the platform default
                            // charset, and the body keeps a trailing '&'.
                            for (String key : data.keySet()) {
                                sbParams.append(key + "=").append(URLEncoder.encode(data.get(key))).append("&");
                            }
                            String params = sbParams.toString();

                            // 4 - start connection
                            httpCon.connect();

                            // 5 - convert data to byts and send to connection
                            DataOutputStream os = new DataOutputStream(httpCon.getOutputStream());
                            // URL-encoding leaves only ASCII characters, so writeBytes, which
                            // keeps the low byte of each char, sends them unchanged.
                            os.writeBytes(params);
                            os.flush();
                            os.close();

                            // getResponseCode blocks until the server answers. The later call in
                            // the if reuses the cached status.
                            Log.d("Response", ": " + httpCon.getResponseCode() + " " + httpCon.getResponseMessage());

                            // 6 - analyse response code
                            if(httpCon.getResponseCode()==HttpURLConnection.HTTP_OK)
                            {
                                // Execution est fini.
                                // Recuperation de la reponse
                                BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), Globals.CHARSET));
                                StringBuilder sb = new StringBuilder();
                                String line;

                                // The response body is read the same way as the file: lines are
                                // joined without newlines, up to the first blank line.
                                while((line = br.readLine()) != null && line.length() != 0) {
                                    sb.append(line);
                                }

                                finalResult = sb.toString();

                                // fermeture de buffer de reponse
                                br.close();
                            }
                            else {
                                // A distinct marker for this case. A non-200 answer does not
                                // trigger the offline fallback below, and onPostExecute rejects
                                // it.
                                finalResult = "failure2";
                            }
                            httpCon.disconnect();
                        }catch(Exception e){
                            e.printStackTrace();
                            finalResult = "failure" ;
                        }

                        // offline: fall back to the saved login data
                        if(finalResult.contentEquals("failure")){
                            // Only exceptions, such as no network, end up as "failure" here. The
                            // saved record is then accepted as if the server had returned it, so
                            // the app can start without a connection.
                            finalResult = loadedData;
                        }

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    finalResult = "failure" ;
                }
                return finalResult;
            }

            @Override
            protected void onPreExecute() {
                logingDialog = new ProgressDialog(MainActivity.this);
                logingDialog.setTitle("Connexion");
                logingDialog.setMessage("Connexion en cours...");
                logingDialog.setIndeterminate(true);
                logingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                logingDialog.setIcon(R.drawable.logo);
                logingDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                if(logingDialog!=null){
                    logingDialog.dismiss();
                }
                // Anything except the three markers counts as a login record. It must split into
                // at least three '#'-fields, or data[2] throws.
                if((result.contentEquals("failure")==false) && (result.contentEquals("")==false) && result.contentEquals("failure2")==false ){

                    // load data
                    String[] data = result.split("#");
                    Globals.opId = data[0];
                    Globals.opName = data[2];

                    // save login data :
                    try (FileOutputStream fileOut = openFileOutput(loginFileName, MODE_PRIVATE)) {
                        // Overwrites the file with the accepted record, whether it came from the
                        // server or from the fallback. getBytes uses the platform default charset,
                        // which is also what the InputStreamReader at startup uses.
                        fileOut.write(result.getBytes());
                    }catch (IOException e){e.printStackTrace();}

                    Intent contentIntent = new Intent(MainActivity.this, ContentActivity.class);
                    startActivity(contentIntent);
                    // Finishing removes the login screen from the back stack, so Back from
                    // ContentActivity does not return here.
                    MainActivity.this.finish();

                }
                else{
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.ma_autoLoadingErrorText), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

        // Manual login: each click starts a new task with the current contents of the two fields.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View mainView) {
                // These are read on the UI thread at click time, so the background task works on a
                // fixed snapshot of the input.
                String code = codeBox.getText().toString();
                String password = passBox.getText().toString();

                // Fetch data if online:
                AsyncTask<Void,Void,String> loadingData= new AsyncTask<Void,Void,String>(){
                    @Override
                    protected String doInBackground(Void... args) {

                        // load data from online  ------------------------------------------------------
                        String insertUrl = Globals.HOSTURL+"userLoginScript.php";
                        try {
                            // 1 -  url settings
                            URL url = new URL(insertUrl);

                            // 2 - Http connection settings
                            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                            httpCon.setDoOutput(true);
                            httpCon.setRequestMethod("POST");
                            httpCon.setRequestProperty("Accept-Charset", "UTF-8");

                            // 3 - add data to send
                            Map<String,String> data = new HashMap<>();
                            data.put("identification","LOGIN_IDENTIFICATION_KEY");
                            data.put("u_code",code);
                            data.put("u_password",password);

                            StringBuilder sbParams = new StringBuilder();
                            for (String key : data.keySet()) {
                                sbParams.append(key + "=").append(URLEncoder.encode(data.get(key))).append("&");
                            }
                            String params = sbParams.toString();

                            // 4 - start connection
                            httpCon.connect();

                            // 5 - convert data to byts and send it
                            DataOutputStream os = new DataOutputStream(httpCon.getOutputStream());
                            os.writeBytes(params);
                            os.flush();
                            os.close();

                            Log.d("Response", ": " + httpCon.getResponseCode() + " " + httpCon.getResponseMessage());

                            // 6 - analysing response
                            if(httpCon.getResponseCode()==HttpURLConnection.HTTP_OK)
                            {
                                // Execution est fini.
                                // Recuperation de la reponse
                                BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), Globals.CHARSET));
                                StringBuilder sb = new StringBuilder();
                                String line;

                                while((line = br.readLine()) != null && line.length() != 0) {
                                    sb.append(line);
                                }

                                finalResult = sb.toString();

                                // fermeture de buffer de reponse
                                br.close();
                            }
                            else {
                                // Unlike the automatic task, a non-200 answer here is plain
                                // "failure", and there is no fallback to the saved record.
                                finalResult = "failure";
                            }
                            httpCon.disconnect();
                        }catch(Exception e){
                            e.printStackTrace();
                            finalResult = "failure" ;
                        }
                        // end load data  ------------------------------------------------------

                        return finalResult;
                    }

                    @Override
                    protected void onPreExecute() {
                        logingDialog = new ProgressDialog(MainActivity.this);
                        logingDialog.setTitle("Connexion");
                        logingDialog.setMessage("Connexion en cours...");
                        logingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        logingDialog.setIndeterminate(false);
                        logingDialog.setIcon(R.drawable.logo);
                        logingDialog.show();

                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if(logingDialog!=null){
                            logingDialog.dismiss();
                        }
                        // Any non-empty answer other than "failure" is accepted. It needs at least
                        // three '#'-fields, the same as in the automatic path.
                        if((result.contentEquals("failure")==false) && (result.contentEquals("")==false)){

                            // load data
                            String[] data = result.split("#");
                            Globals.opId = data[0];
                            Globals.opName = data[2];

                            // save login data :
                            try (FileOutputStream fileOut = openFileOutput(loginFileName, MODE_PRIVATE)) {
                                fileOut.write(result.getBytes());
                            }catch (IOException e){e.printStackTrace();}

                            Intent contentIntent = new Intent(MainActivity.this, ContentActivity.class);
                            startActivity(contentIntent);
                            MainActivity.this.finish();

                        }
                        else{
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.ma_autoLoadingErrorText), Toast.LENGTH_LONG).show();
                        }
                    }
                };
                // execute runs AsyncTasks one after another on the default serial executor, so
                // this task waits if the automatic login is still running.
                loadingData.execute();

            }
        });
    }

    /**
     * Binds the three views from activity_main. Called once from onCreate, before any of them is
     * used.
     */
    private void initialisation(){
        codeBox = findViewById(R.id.codeBox);
        passBox = findViewById(R.id.passBox);
        loginButton = findViewById(R.id.loginButon);

    }
}
