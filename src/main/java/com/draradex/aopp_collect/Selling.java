/*
 * Keeps a queue of sales records in an app-private file and sends them to a server. Each Selling
 * is a flat record of seventeen fields that stringify joins with '#' and the String constructor
 * splits back in the same order, and the file holds these records one after another, each followed
 * by '§'. allSellingsFetching reads and parses the whole file, sellingsSaving overwrites it with a
 * given list, and uploadSellings reads the file, POSTs each record as a form and then rewrites the
 * file with only the records whose POST did not get HTTP 200. A further constructor builds a
 * record from a JSON object whose keys match the field names.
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

import org.json.JSONObject;

public class Selling {
    /**
     * The order of these fields is the on-disk order used by stringify and the String constructor;
     * adding or moving one means changing both together.
     */
    private String opId = "", declarationPeriod = "", varietyId = "", customerName = "", customerJob = "", customerLocation = "", customerType = "", customerContact = "", customerBusiness = "", sellingDate = "", varietyName = "";
    private double amountSoldLocal, amountSoldNational, amountSoldInternational, unitPriceLocal, unitPriceNational, unitPriceInternational;


    /**
     * Starts every text field at "" and every number at 0, so stringify on a fresh record never
     * writes "null".
     */
    public Selling(){

        this.opId = "";
        this.declarationPeriod = "";
        this.varietyId = "";
        this.amountSoldLocal = 0;
        this.amountSoldNational  = 0;
        this.amountSoldInternational  = 0;
        this.unitPriceLocal  = 0;
        this.unitPriceNational  = 0;
        this.unitPriceInternational  = 0;
        this.customerName  = "";
        this.customerJob  = "";
        this.customerLocation  = "";
        this.customerType  = "";
        this.customerContact = "";
        this.customerBusiness = "";
        this.sellingDate = "";
        this.varietyName = "";

    }

    /**
     * Parses one record produced by stringify, reading fields strictly by position: fewer than 17
     * pieces throws ArrayIndexOutOfBoundsException, a non-numeric amount or price throws
     * NumberFormatException, and pieces past the seventeenth are ignored.
     */
    public Selling(String stringifiedForm){

        // The -1 limit keeps trailing empty pieces, so a record ending in an empty varietyName
        // ("...#2024#") still yields 17 fields instead of 16.
        String[] fields = stringifiedForm.split("#", -1);
        int index = 0;
        this.opId = fields[index++];
        this.declarationPeriod = fields[index++];
        this.varietyId = fields[index++];
        // Amounts and prices come back through Double.parseDouble, which reads the Double.toString
        // form stringify wrote, e.g. "12.5" or "3.0".
        this.amountSoldLocal = Double.parseDouble(fields[index++]);
        this.amountSoldNational  = Double.parseDouble(fields[index++]);
        this.amountSoldInternational  = Double.parseDouble(fields[index++]);
        this.unitPriceLocal  = Double.parseDouble(fields[index++]);
        this.unitPriceNational  = Double.parseDouble(fields[index++]);
        this.unitPriceInternational  = Double.parseDouble(fields[index++]);
        this.customerName  = fields[index++];
        this.customerJob  = fields[index++];
        this.customerLocation  = fields[index++];
        this.customerType  = fields[index++];
        this.customerContact  = fields[index++];
        this.customerBusiness  = fields[index++];
        this.sellingDate  = fields[index++];
        this.varietyName = fields[index++];

    }

    /**
     * Every value is read as a string and the numeric ones are parsed, so a missing key or a
     * non-numeric amount surfaces as an IllegalArgumentException wrapping the JSONException or
     * NumberFormatException.
     */
    public Selling(JSONObject json){

        try {

            this.opId = json.getString("opId");
            this.declarationPeriod = json.getString("declarationPeriod");
            this.varietyId = json.getString("varietyId");

            this.amountSoldLocal = Double.parseDouble(json.getString("amountSoldLocal"));
            this.amountSoldNational = Double.parseDouble(json.getString("amountSoldNational"));
            this.amountSoldInternational = Double.parseDouble(json.getString("amountSoldInternational"));
            this.unitPriceLocal = Double.parseDouble(json.getString("unitPriceLocal"));
            this.unitPriceNational = Double.parseDouble(json.getString("unitPriceNational"));
            this.unitPriceInternational = Double.parseDouble(json.getString("unitPriceInternational"));

            this.customerName  = json.getString("customerName");
            this.customerJob  = json.getString("customerJob");
            this.customerLocation  = json.getString("customerLocation");
            this.customerType  = json.getString("customerType");
            this.customerContact = json.getString("customerContact");
            this.customerBusiness = json.getString("customerBusiness");
            this.sellingDate = json.getString("sellingDate");
            this.varietyName = json.getString("varietyName");

        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

    }

    /**
     * Writes the 17 fields in declaration order separated by '#', with no separator after the
     * last, e.g. an amount of 3 is written as "3.0". A '#' or '§' inside a text field is not
     * escaped, so it would change how the record splits on reading.
     */
    public String stringify(){
        String stringifiedForm = "";

        stringifiedForm += this.opId + "#";
        stringifiedForm += this.declarationPeriod + "#";
        stringifiedForm += this.varietyId + "#";

        stringifiedForm += this.amountSoldLocal + "#";
        stringifiedForm += this.amountSoldNational + "#";
        stringifiedForm += this.amountSoldInternational + "#";

        stringifiedForm += this.unitPriceLocal + "#";
        stringifiedForm += this.unitPriceNational + "#";
        stringifiedForm += this.unitPriceInternational + "#";

        stringifiedForm += this.customerName + "#";
        stringifiedForm += this.customerJob + "#";
        stringifiedForm += this.customerLocation + "#";
        stringifiedForm += this.customerType + "#";
        stringifiedForm += this.customerContact + "#";
        stringifiedForm += this.customerBusiness + "#";
        stringifiedForm += this.sellingDate + "#";
        stringifiedForm += this.varietyName;

        return stringifiedForm;
    }

/*=================================== methods for manipulating the file ====================================*/

    public static ArrayList<Selling> allSellingsFetching(Context context){

        // Stays empty when the file is missing or has no content, which is what the caller then
        // receives.
        ArrayList<Selling> sellings = new ArrayList<>();

        // A missing file raises FileNotFoundException, an IOException, so the catch below turns it
        // into an empty result.
        try (FileInputStream fis = context.openFileInput(Globals.sellingFile)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            StringBuilder buffer = new StringBuilder();

            String line = null;

            // Lines are joined with no separator and reading stops at the first empty line, so
            // line breaks are not kept and anything after a blank line is not read.
            while ((line = in.readLine()) != null && line.length() != 0) {
                buffer.append(line);
            }
            String contents = buffer.toString();

            if (!contents.isEmpty()) {

                // Without a limit, split drops the trailing empty piece left by the final '§', so
                // "r1§r2§" gives exactly two records.
                String[] fields = contents.split("§");

                for(String field : fields) {
                    // A malformed record throws an unchecked exception that the IOException catch
                    // does not handle, so it propagates to the caller.
                    sellings.add(new Selling(field));
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return sellings;
    }


    /**
     * Returns true only once the bytes have been written; any exception is printed and reported as
     * false.
     */
    public static boolean sellingsSaving(ArrayList<Selling> sellings, Context context){
        boolean success = false;
        //==== saving in file
        // MODE_PRIVATE truncates, so each call replaces the whole stored list rather than
        // appending.
        try (FileOutputStream fos = context.openFileOutput(Globals.sellingFile, Context.MODE_PRIVATE)) {
            // Each record is followed by '§', including the last, matching what the readers split
            // on.
            String stringFormat = "";

            for (Selling value: sellings) {

                stringFormat += value.stringify() + "§";
            }

            // getBytes uses the platform default charset, the same one the InputStreamReader in
            // the readers decodes with.
            fos.write(stringFormat.getBytes());
            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }


        return success;
    }


    /**
     * Returns how many records the server accepted with HTTP 200; those are dropped from the file
     * and the rest stay queued for a later call.
     */
    public static int uploadSellings(Context context){


        ArrayList<Selling> sellings = new ArrayList<>();
        ArrayList<Integer> sellingsToRemove = new ArrayList<>();

        int successfulCount = 0;


        // Reads and parses the file the same way as allSellingsFetching; the later rewrite of the
        // file is built only from the list read here.
        try (FileInputStream fis = context.openFileInput(Globals.sellingFile)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            StringBuilder buffer = new StringBuilder();

            String line = null;

            while ((line = in.readLine()) != null && line.length() != 0) {
                buffer.append(line);
            }
            String contents = buffer.toString();

            if (!contents.isEmpty()) {

                String[] fields = contents.split("§");

                for(String field : fields) {
                    sellings.add(new Selling(field));
                }
            }

            // Every record goes to the same endpoint, one POST per record.
            final String createSellingUrl = Globals.HOSTURL + "addSellingScript.php";

            int index = 0;

            for (Selling selling: sellings) {

                int responseCode = 0;

                // Exceptions are caught per record, so a network failure on one record leaves it
                // queued and the loop moves on to the next.
                try {
                    URL serverUrl = new URL(createSellingUrl);

                    HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();

                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

                    HashMap<String, String> postData = new HashMap<>();

                    postData.put("identification", "YOUR_IDENTIFICATION_TOKEN");

                    // The operator sent is Globals.opId, not the opId stored in the record.
                    postData.put("s_op", Globals.opId);
                    postData.put("s_period", selling.getDeclarationPeriod());
                    postData.put("s_variety", selling.getVarietyId());

                    // String.valueOf on a double gives its Double.toString form, e.g. 250.0 is
                    // sent as "250.0".
                    postData.put("s_localAmount", String.valueOf(selling.getAmountSoldLocal()));
                    postData.put("s_nationalAmount", String.valueOf(selling.getAmountSoldNational()));
                    postData.put("s_internationalAmount", String.valueOf(selling.getAmountSoldInternational()));

                    postData.put("s_unitPriceLocal", String.valueOf(selling.getUnitPriceLocal()));
                    postData.put("s_unitPriceNational", String.valueOf(selling.getUnitPriceNational()));
                    postData.put("s_unitPriceInternational", String.valueOf(selling.getUnitPriceInternational()));

                    postData.put("s_clientName", selling.getCustomerName());
                    postData.put("s_clientJob", selling.getCustomerJob());
                    postData.put("s_clientLocation", selling.getCustomerLocation());
                    postData.put("s_clientType", selling.getCustomerType());
                    postData.put("s_clientContact", selling.getCustomerContact());
                    postData.put("s_clientOrganisation", selling.getCustomerBusiness());

                    postData.put("s_date", selling.getSellingDate());

                    //url-ify the data for the POST
                    StringBuilder sbPost = new StringBuilder();
                    for (String key : postData.keySet()) {
                        // Builds an application/x-www-form-urlencoded body, e.g. a name "Jean
                        // Paul" becomes "s_clientName=Jean+Paul&"; the key order follows HashMap
                        // iteration and the body ends with a trailing '&'.
                        sbPost.append(key+"="+ URLEncoder.encode(postData.get(key))+"&");
                    }

                    String url_data=sbPost.toString();

                    urlConnection.connect();

                    DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                    printout.writeBytes(url_data);
                    printout.flush ();
                    printout.close ();

                    // getResponseCode waits for the server's reply, so each upload finishes before
                    // the next record starts.
                    responseCode = urlConnection.getResponseCode();

                    Log.d("Response", ": " + responseCode + " " + urlConnection.getResponseMessage());

                    //OK Response code 200
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        successfulCount++;
                        // The loop position is recorded rather than the object so the record can
                        // be removed by index after the loop.
                        sellingsToRemove.add(index);

                    }

                    urlConnection.disconnect();


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Incremented whether or not the upload succeeded, keeping index aligned with the
                // record's position in sellings.
                index++;
            }

            //====removing successful ones =========
            if(sellingsToRemove.size() != sellings.size()){
                // highest index first so earlier removals don't shift the later ones
                for (int i = sellingsToRemove.size() - 1; i >= 0; i--) {
                    // The cast selects remove(int) by position; passing the Integer would call
                    // remove(Object), look for an equal element and remove nothing.
                    sellings.remove((int) sellingsToRemove.get(i));
                }
                sellingsSaving(sellings , context);
            }else{
                // Reached when every record was accepted, or when there were none, and leaves the
                // file empty.
                sellingsSaving( new ArrayList<>(), context);
            }


        } catch (IOException e) {
            // If the file cannot be opened nothing is sent, the file is left as it was and 0 is
            // returned.
            e.printStackTrace();
        }

        return successfulCount;
    }

    /*================================== getters and setters =====================================*/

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

    public double getAmountSoldLocal() {
        return amountSoldLocal;
    }

    public void setAmountSoldLocal(double amountSoldLocal) {
        this.amountSoldLocal = amountSoldLocal;
    }

    public double getAmountSoldNational() {
        return amountSoldNational;
    }

    public void setAmountSoldNational(double amountSoldNational) {
        this.amountSoldNational = amountSoldNational;
    }

    public double getAmountSoldInternational() {
        return amountSoldInternational;
    }

    public void setAmountSoldInternational(double amountSoldInternational) {
        this.amountSoldInternational = amountSoldInternational;
    }

    public double getUnitPriceLocal() {
        return unitPriceLocal;
    }

    public void setUnitPriceLocal(double unitPriceLocal) {
        this.unitPriceLocal = unitPriceLocal;
    }

    public double getUnitPriceNational() {
        return unitPriceNational;
    }

    public void setUnitPriceNational(double unitPriceNational) {
        this.unitPriceNational = unitPriceNational;
    }

    public double getUnitPriceInternational() {
        return unitPriceInternational;
    }

    public void setUnitPriceInternational(double unitPriceInternational) {
        this.unitPriceInternational = unitPriceInternational;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerJob() {
        return customerJob;
    }

    public void setCustomerJob(String customerJob) {
        this.customerJob = customerJob;
    }

    public String getCustomerLocation() {
        return customerLocation;
    }

    public void setCustomerLocation(String customerLocation) {
        this.customerLocation = customerLocation;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getCustomerContact() {
        return customerContact;
    }

    public void setCustomerContact(String customerContact) {
        this.customerContact = customerContact;
    }

    public String getCustomerBusiness() {
        return customerBusiness;
    }

    public void setCustomerBusiness(String customerBusiness) {
        this.customerBusiness = customerBusiness;
    }

    public String getSellingDate() {
        return sellingDate;
    }

    public void setSellingDate(String sellingDate) {
        this.sellingDate = sellingDate;
    }

    public String getVarietyName() {
        // varietyName is kept in the file and in stringify, but uploadSellings does not include it
        // in the POST.
        return varietyName;
    }

    public void setVarietyName(String varietyName) {
        this.varietyName = varietyName;
    }
}
