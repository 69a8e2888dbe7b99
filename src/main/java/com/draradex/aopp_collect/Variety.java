/*
 * Holds one variety record (id, opId, speculation name, variety name, declaration period) and
 * moves lists of them between a server, JSON, a '#'-joined text form and private app files.
 * allVarietiesFetching posts to a server script and reads the "allvarieties" array from a JSON
 * object. loadMyVarieties posts Globals.opId and a period, checks that every '§'-separated record
 * parses, then stores the raw response in cultureFileName. myVarietiesFetching reads that file
 * back and splits it the same way. stringify and the String constructor use the same field order,
 * so a change to either must be made to both.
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Variety {

    private String varietyId="";
    private String opId="";
    private String speculationName="";
    private String varietyName="";
    private String declarationPeriod="2018/2019";

    /**
     * Name of the private file that loadMyVarieties writes and myVarietiesFetching reads; because
     * it is public and settable, changing it moves both.
     */
    public static String cultureFileName="cultureFile_aoppCollect";

    public Variety(){

    }

    /**
     * Needs at least five '#' parts or attrs[4] throws. String.split drops trailing empty parts,
     * so "1#2#A#B#" yields four parts and throws; a '#' inside a field shifts every later field.
     */
    public Variety(String stringifiedVar){
        String[] attrs=stringifiedVar.split("#");
        this.varietyId=attrs[0];
        this.opId=attrs[1];
        this.speculationName=attrs[2];
        this.varietyName=attrs[3];
        this.declarationPeriod=attrs[4];
    }

    /**
     * The first missing key throws JSONException and is caught here. Fields read before it keep
     * their new values, the rest keep their defaults, and the caller never sees the error.
     */
    public Variety(JSONObject jobj){
        try{
            this.varietyId=jobj.getString("varietyId");
            this.opId=jobj.getString("opId");
            this.speculationName=jobj.getString("speculationName");
            this.varietyName=jobj.getString("varietyName");
            this.declarationPeriod=jobj.getString("declarationPeriod");

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * "1", "2", "A", "B", "P" become "1#2#A#B#P", which the String constructor splits back in the
     * same order.
     */
    public String stringify(){
        return this.varietyId+"#"+this.opId+"#"+this.speculationName+"#"+this.varietyName+"#"+this.declarationPeriod;
    }

    /**
     * Never throws and never returns null: a failure at any step gives the varieties parsed so
     * far, usually none.
     */
    public static ArrayList<Variety> allVarietiesFetching(){

        ArrayList<Variety> result=new ArrayList<>();

        String fullUrl=Globals.HOSTURL+"allVarietiesFetchingScript.php";

        try{
            URL urlAddress = new URL(fullUrl);
            HttpURLConnection con = (HttpURLConnection)urlAddress.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Charset", "UTF-8");

            HashMap<String,String> query=new HashMap<>();
            // Each map entry becomes "key=value&", leaving a trailing '&'; single-argument
            // URLEncoder.encode uses the platform default charset.
            query.put("identification","IDENTIFICATION_KEY_PLACEHOLDER");

            StringBuilder sbpa= new StringBuilder();
            for(String it:query.keySet()){
                sbpa.append(it+"="+ URLEncoder.encode(query.get(it))+"&");
            }
            String data=sbpa.toString();

            // The body is written after connect; getResponseCode then waits for the reply.
            con.connect();

            DataOutputStream dos=new DataOutputStream(con.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();

            Log.d("Response",": "+con.getResponseCode()+" "+con.getResponseMessage());

            // Any status other than 200 skips parsing and returns an empty list.
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), Globals.CHARSET));
                String line;
                StringBuilder sb = new StringBuilder();
                // Reading stops at end of stream or at the first empty line, and the lines are
                // joined without separators, so the JSON must arrive before any blank line.
                while ((line = reader.readLine()) != null && line.length() != 0) {
                    sb.append(line);
                }

                String response = sb.toString();
                Log.d("Response SS : ",response);

                // A bad element in the array throws inside the loop; the varieties already added
                // stay in the result.
                if(!response.contentEquals("")){
                    try{

                        JSONObject jobj=new JSONObject(response);
                        JSONArray jarray=jobj.getJSONArray("allvarieties");
                        for(int i=0;i<jarray.length();i++){
                            result.add(new Variety(jarray.getJSONObject(i)));
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }


                }

                reader.close();
            }

            con.disconnect();

        }catch(Exception ee){
            ee.printStackTrace();
        }

        Log.d("Resp Test : ",""+result.size());

        return result;
    }


    /**
     * A missing file throws FileNotFoundException, which is caught, so the result is an empty
     * list. A record with fewer than five '#' parts stops the loop, keeping the earlier records.
     */
    public static ArrayList<Variety> myVarietiesFetching(Context context){
        ArrayList<Variety> result=new ArrayList<>();

        try{
            FileInputStream fstream=context.openFileInput(cultureFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fstream));

            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null && line.length() != 0) {
                sb.append(line);
            }

            String response = sb.toString();

            if(!response.isEmpty()){
                // Records are separated by '§', the same mark that loadMyVarieties expects in the
                // server response it stores.
                String[] responseLines=response.split("§");
                for(String resp:responseLines){
                    result.add(new Variety(resp));
                }
            }


        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Writes the list to Globals.varietyFile, each variety's stringify() followed by '§'. Returns
     * false on an exception.
     */
    public static boolean varietiesSaving(ArrayList<Variety> allvarieties,Context context){
        // try-with-resources closes the stream on both success and failure; MODE_PRIVATE replaces
        // any previous content.
        try(FileOutputStream fstream=context.openFileOutput(Globals.varietyFile,Context.MODE_PRIVATE)){
            String data="";
            for(Variety var:allvarieties){
                data+=var.stringify()+"§";
            }
            // getBytes() uses the platform default charset, which determines how '§' is encoded.
            fstream.write(data.getBytes());
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns true only when the status is 200, every record parses and the file write succeeds;
     * every other path returns false.
     */
    public static boolean loadMyVarieties(Context context, String decPeriod){

        String fullUrl=Globals.HOSTURL+"culturesFetchingScript.php";

        try{
            URL urlAddress = new URL(fullUrl);
            HttpURLConnection con = (HttpURLConnection)urlAddress.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Charset", "UTF-8");

            HashMap<String,String> query=new HashMap<>();
            query.put("identification","IDENTIFICATION_KEY_PLACEHOLDER");
            query.put("opId",Globals.opId);
            query.put("decPeriod",decPeriod);

            StringBuilder sbpa= new StringBuilder();
            for(String it:query.keySet()){
                sbpa.append(it+"="+ URLEncoder.encode(query.get(it))+"&");
            }
            String data=sbpa.toString();

            con.connect();

            DataOutputStream dos=new DataOutputStream(con.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();

            Log.d("Response",": "+con.getResponseCode()+" "+con.getResponseMessage());

            if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), Globals.CHARSET));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null && line.length() != 0) {
                    sb.append(line);
                }

                String response = sb.toString();

                try{
                    // An empty response splits to one empty record; new Variety("") then throws on
                    // attrs[1], so the method returns false and writes nothing. Any single short
                    // record does the same.
                    String[] responseLines=response.split("§");
                    ArrayList<Variety> allVars=new ArrayList<>();
                    for(int i=0;i<responseLines.length;i++){
                        // allVars is built only to validate the records; the file gets the raw
                        // response, not these objects.
                        allVars.add(new Variety(responseLines[i]));
                    }

                    // Replaces the previous file only after every record has parsed.
                    try(FileOutputStream fstream=context.openFileOutput(cultureFileName,Context.MODE_PRIVATE)){
                        fstream.write(response.getBytes());

                    }catch(IOException io){
                        io.printStackTrace();
                        return false;
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    return false;
                }



                reader.close();

                con.disconnect();
                return true;
            }else{
                // A non-200 reply leaves any earlier cultureFileName content untouched.
                return false;
            }

        }catch(Exception ee){
            ee.printStackTrace();
            return false;
        }

    }

    public String getVarietyId() {
        return varietyId;
    }

    public void setVarietyId(String varietyId) {
        this.varietyId = varietyId;
    }

    public String getOpId() {
        return opId;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public String getSpeculationName() {
        return speculationName;
    }

    public void setSpeculationName(String speculationName) {
        this.speculationName = speculationName;
    }

    public String getVarietyName() {
        return varietyName;
    }

    public void setVarietyName(String varietyName) {
        this.varietyName = varietyName;
    }

    public String getDeclarationPeriod() {
        return declarationPeriod;
    }

    public void setDeclarationPeriod(String declarationPeriod) {
        this.declarationPeriod = declarationPeriod;
    }

    /**
     * Static accessors for cultureFileName; setting it affects every later read and write by this
     * class.
     */
    public static String getCultureFileName() {
        return cultureFileName;
    }

    public static void setCultureFileName(String cultureFileName) {
        Variety.cultureFileName = cultureFileName;
    }
}
