/*
 * Holds one stock offer found by a search: a name, a location, a variety, an available amount and
 * a contact. The static search method POSTs a variety id and a needed amount to the server script
 * and reads the reply as a JSON object. It turns each element of the reply's OpList array into an
 * instance through the JSONObject constructor. The other constructors build an instance with
 * defaults or from a '#'-separated string.
 */
package com.draradex.aopp_collect;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockSearchResult {
	private String opName = "", location = "", varietyName = "";
	private double availableAmount = 0;
	private String contact = "";

	public StockSearchResult() {
		super();
	}

	/**
	 * Expects at least five '#'-separated parts in the order name, location, variety, amount,
	 * contact; "A#B#C#12.5#D" sets availableAmount to 12.5. Fewer parts throw
	 * ArrayIndexOutOfBoundsException and a non-numeric fourth part throws NumberFormatException.
	 * split drops trailing empty parts, so "A#B#C#12.5#" yields only four.
	 */
	public StockSearchResult(String basicInfo) {
		String infoParts[] = basicInfo.split("#");

		this.opName = infoParts[0];
		this.location = infoParts[1];
		this.varietyName = infoParts[2];
		this.availableAmount = Double.parseDouble(infoParts[3]);
		this.contact = infoParts[4];
	}

	/**
	 * Reads the fields in order and stops at the first missing key or unparsable amount; the
	 * exception is printed and swallowed, so the fields after that point keep their defaults of ""
	 * or 0.
	 */
	public StockSearchResult(JSONObject jo) {
		try {
			this.opName = jo.getString("opName");
			this.location = jo.getString("location");
			this.varietyName = jo.getString("varietyName");
			this.availableAmount = Double.parseDouble(jo.getString("availableAmount"));
			this.contact = jo.getString("contact");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the offers found, or an empty list on a connection error, a status other than 200 or
	 * an unreadable reply, but never null. Entries parsed before a JSON error stay in the list.
	 */
	public static ArrayList<StockSearchResult> search(Context currentContext, int varietyId, double neededAmount) {
		ArrayList<StockSearchResult> sf = new ArrayList<StockSearchResult>();
		StringBuilder response = new StringBuilder();

		String url = Globals.HOSTURL + "stockFindingScript.php";
		HttpURLConnection urlConnection;
		URL serverUrl;
		DataOutputStream output;
		Map<String, String> param;

		try {
			serverUrl = new URL(url);
			urlConnection = (HttpURLConnection) serverUrl.openConnection();

			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

			param = new HashMap<String, String>();

			param.put("identification", "YOUR_IDENTIFICATION");
			param.put("varietyBox", String.valueOf(varietyId));
			param.put("neededAmountBox", Globals.NumberDecimalFormatter(String.valueOf(neededAmount)));

			// creating the parameter part
			StringBuilder postData = new StringBuilder();
			// Joins each pair as key=value& with a URL-encoded value, leaving a trailing '&';
			// HashMap iteration decides the order of the pairs.
			for (String key : param.keySet()) {
				postData.append(key + "=" + URLEncoder.encode(param.get(key)) + "&");
			}
			String urlParameter = postData.toString();

			urlConnection.connect();

			output = new DataOutputStream(urlConnection.getOutputStream());
			output.writeBytes(urlParameter);
			output.flush();
			output.close();

			Log.d("Response", ": " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),
						Globals.CHARSET));
				String line = "";

				// Reads until the end of the stream or the first empty line, so anything after a
				// blank line in the reply is ignored; the lines are joined with no separator.
				do {
					line = reader.readLine();

					if (line == null || line.length() == 0)
						break;
					response.append(line);
				} while (true);

				String finalResult = response.toString();

				// An empty body leaves the result list empty without any parse attempt.
				if (!finalResult.contentEquals("")) {
					Log.d("Response SSS : ", finalResult);
					try {
						JSONObject fresult = new JSONObject(finalResult);
						// The reply must be an object holding an OpList array; any other shape
						// throws and is caught below with nothing added.
						JSONArray ja = fresult.getJSONArray("OpList");

						for (int i = 0; i < ja.length(); i++) {
							sf.add(new StockSearchResult(ja.getJSONObject(i)));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				reader.close();
			}
			urlConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sf;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getVarietyName() {
		return varietyName;
	}

	public void setVarietyName(String varietyName) {
		this.varietyName = varietyName;
	}

	public double getAvailableAmount() {
		return availableAmount;
	}

	public void setAvailableAmount(double availableAmount) {
		this.availableAmount = availableAmount;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

}
