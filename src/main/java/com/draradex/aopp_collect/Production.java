/*
 * Holds one production declaration and keeps a list of them in the private file named by
 * Globals.prodFile. stringify flattens a record into eight '#'-separated fields, the string
 * constructor parses them back, and records in the file are joined by '§'. allProductionsFetching
 * and uploadProductions read the file the same way, and productionsSaving overwrites it.
 * uploadProductions POSTs each record to addProductionScript.php, then saves back only the records
 * the server did not accept, so records stay queued locally until they are taken.
 */
package com.draradex.aopp_collect;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Production {

    private String opId = "";
    private String declarationPeriod = "";
    private String varietyId = "";
    private String productionOrigine = "";
    private double totalAmount = 0D;
    private double certifiedAmount = 0D;
    private String productionDate = "";
    private String varietyName = "";

    // constructor(s),
    public Production() {
        this.opId = "";
        this.declarationPeriod = "";
        this.varietyId = "";
        this.productionOrigine = "";
        this.totalAmount =0D;
        this.certifiedAmount =0D ;
        this.productionDate="";
        this.varietyName="";
    }

    /**
     * Inverse of stringify: it needs at least eight '#'-fields in that order, or indexing throws,
     * and non-numeric amounts throw NumberFormatException. The limit -1 keeps trailing empty
     * fields, so "a#b#c#d#1.0#2.0#e#" still yields data[7] as "".
     */
    public Production(String productionStringRepresentation){
        String[] data = productionStringRepresentation.split("#", -1);
        this.opId = data[0];
        this.declarationPeriod = data[1];
        this.varietyId = data[2];
        this.productionOrigine = data[3];
        this.totalAmount = Double.parseDouble(data[4]);
        this.certifiedAmount = Double.parseDouble(data[5]);
        this.productionDate = data[6];
        this.varietyName = data[7];
    }

    /**
     * getString also accepts numeric JSON values and returns their text, which parseDouble then
     * reads. A missing key or a bad number is rethrown as IllegalArgumentException.
     */
    public Production(JSONObject productionJSONRepresentation){
        try{
            this.opId = productionJSONRepresentation.getString("opId");
            this.declarationPeriod = productionJSONRepresentation.getString("declarationPeriod");
            this.varietyId = productionJSONRepresentation.getString("varietyId");
            this.productionOrigine = productionJSONRepresentation.getString("productionOrigine");
            this.totalAmount = Double.parseDouble(productionJSONRepresentation.getString("totalAmount"));
            this.certifiedAmount = Double.parseDouble(productionJSONRepresentation.getString("certifiedAmount"));
            this.productionDate = productionJSONRepresentation.getString("productionDate");
            this.varietyName = productionJSONRepresentation.getString("varietyName");
        }
        catch (Exception e){
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Fields are joined in constructor order. Amounts print in Double's string form, so 12 becomes
     * "12.0", which parseDouble reads back. A field holding '#' or '§' would shift the fields or
     * split the record when it is read back.
     */
    public String stringify(){
        return (this.opId+"#"+this.declarationPeriod+"#"+this.varietyId+"#"+this.productionOrigine+"#"+this.totalAmount+"#"+this.certifiedAmount+"#"+this.productionDate+"#"+this.varietyName);
    }

    /**
     * Returns an empty list when the file is missing, empty or unreadable. A malformed record is
     * not caught here, so its exception reaches the caller.
     */
    public static ArrayList<Production> allProductionsFetching(Context currentActivity){
        ArrayList<Production> productions = new ArrayList<>();
        try (FileInputStream filIn = currentActivity.openFileInput(Globals.prodFile)) {
            BufferedReader inputRead = new BufferedReader(new InputStreamReader(filIn));

            StringBuilder s= new StringBuilder();
            String readString;
            // Stops at the first empty line. Records are written without newlines, so the file is
            // normally one line.
            while((readString = inputRead.readLine()) != null && readString.length() != 0) {
                s.append(readString);
            }
            String loadedData= s.toString();


            Log.d("Response T : ", loadedData );
            if(loadedData.isEmpty()==false){
                // The trailing '§' written by productionsSaving yields no empty element, because
                // split drops trailing empty strings: "A§B§" gives two records.
                String[] recoveredData = loadedData.split("§");
                for(String se : recoveredData){
                    Log.d("Response T2 : ", se );
                    productions.add(new Production(se));
                }
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return productions;
    }

    /**
     * Replaces the whole file with the given list, writing each record followed by '§'. An empty
     * list leaves an empty file, which reads back as no productions. Returns false if opening or
     * writing fails.
     */
    public static boolean productionsSaving(ArrayList<Production> productions,Context currentActivity){
        boolean response = false ;
        try (FileOutputStream fileOut = currentActivity.openFileOutput(Globals.prodFile, Context.MODE_PRIVATE)) {
            String data = "";
            for(Production pr : productions){
                data += pr.stringify()+"§";
            }
            fileOut.write(data.getBytes());
            response = true ;
        }
        catch (Exception e){
            e.printStackTrace();
            response = false;
        }
        return response ;
    }

    /**
     * Does blocking network I/O, so it must run off the main thread. Returns how many records got
     * HTTP 200. A record that failed or threw stays in the file for a later call. If the file
     * cannot be opened, nothing is sent and 0 is returned.
     */
    public static int uploadProductions(Context currentActivity){
        int uploadSuccessCounter= 0;
        ArrayList<Production> prods = new ArrayList<>();
        ArrayList<Integer> successfullyIndexes = new ArrayList<>();

        try (FileInputStream filIn = currentActivity.openFileInput(Globals.prodFile)) {
            BufferedReader inputRead = new BufferedReader(new InputStreamReader(filIn));

            StringBuilder s= new StringBuilder();
            String readString;
            while((readString = inputRead.readLine()) != null && readString.length() != 0) {
                s.append(readString);
            }
            String loadedData= s.toString();

            // fetching saved data
            if(loadedData.isEmpty()==false){
                String[] recoveredData = loadedData.split("§");
                for(String se : recoveredData){
                    prods.add(new Production(se));
                }
            }

            // upload data :
            for(Production pro : prods){
                // upload task
                String insertUrl = Globals.HOSTURL+"addProductionScript.php";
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
                        data.put("identification","PRODUCTION_IDENTIFICATION_KEY");
                        // Sends the logged-in Globals.opId, not the record's own opId. varietyName
                        // is not sent.
                        data.put("p_op",Globals.opId);
                        data.put("p_period", pro.getDeclarationPeriod());
                        data.put("p_variety", pro.getVarietyId());
                        data.put("p_origine", pro.getProductionOrigine());
                        data.put("p_totalAmount", String.valueOf(pro.getTotalAmount()));
                        data.put("p_certifiedAmount", String.valueOf(pro.getCertifiedAmount()));
                        data.put("p_date", pro.getProductionDate());

                        StringBuilder sbParams = new StringBuilder();
                        for (String key : data.keySet()) {
                            sbParams.append(key + "=").append(URLEncoder.encode(data.get(key))).append("&");
                        }
                        String params = sbParams.toString();

                        // 4 - start connection
                        httpCon.connect();

                        // 5 - convert data to byts and send to connection
                        DataOutputStream os = new DataOutputStream(httpCon.getOutputStream());
                        os.writeBytes(params);
                        os.flush();
                        os.close();

                        Log.d("Response", ": " + httpCon.getResponseCode() + " " + httpCon.getResponseMessage());

                        // 6 - analyse response code
                        if(httpCon.getResponseCode()==HttpURLConnection.HTTP_OK)
                        {
                            // Only HTTP 200 counts as accepted; any other status leaves the record
                            // queued.
                            uploadSuccessCounter++;
                            // indexOf compares with Object equality, which this class does not
                            // override, so it finds this exact object's position even when two
                            // records hold the same values.
                            successfullyIndexes.add(prods.indexOf(pro));
                        }
                        httpCon.disconnect();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                // end task
            }

            // When every record succeeded, the file is cleared; otherwise the accepted records are
            // removed and the rest are rewritten. Example: with three records where indexes 0 and
            // 2 succeed, index 2 is removed and then 0, leaving only the original index 1.
            // intValue selects remove by index rather than remove by object.
            if(successfullyIndexes.size() != prods.size()){
                // remove successfully uploaded productions, last index first so earlier indexes stay valid:
                for(int k = successfullyIndexes.size() - 1; k >= 0; k--)
                    prods.remove(successfullyIndexes.get(k).intValue());
                Production.productionsSaving(prods, currentActivity);
            }
            else{// no more uploads needed

                Production.productionsSaving(new ArrayList<Production>(), currentActivity);
            }



        }
        catch(IOException e){
            e.printStackTrace();
        }
        return uploadSuccessCounter ;
    }

    // --- setters - getters :
    public String getOpId() {
        return opId;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public String getDeclarationPeriod() {
        return declarationPeriod;
    }

    public void setDeclarationPeriod(String declarationPeriod) {
        this.declarationPeriod = declarationPeriod;
    }

    public String getVarietyId() {
        return varietyId;
    }

    public void setVarietyId(String varietyId) {
        this.varietyId = varietyId;
    }

    public String getProductionOrigine() {
        return productionOrigine;
    }

    public void setProductionOrigine(String productionOrigine) {
        this.productionOrigine = productionOrigine;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getCertifiedAmount() {
        return certifiedAmount;
    }

    public void setCertifiedAmount(double certifiedAmount) {
        this.certifiedAmount = certifiedAmount;
    }

    public String getProductionDate() {
        return productionDate;
    }

    public void setProductionDate(String productionDate) {
        this.productionDate = productionDate;
    }

    public String getVarietyName() {
        return varietyName;
    }

    public void setVarietyName(String varietyName) {
        this.varietyName = varietyName;
    }
}
