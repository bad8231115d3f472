/*
 * Sends one POST request off the UI thread and routes on the reply. The JSON body holds the user
 * code, plus a date range when both dates were given, and goes to the URL passed to execute.
 * onPreExecute shows a progress dialog that onPostExecute dismisses. Then "[]" gives a no-surveys
 * toast, a JSON array opens ResultsActivity with the raw text, and a JSON object is read for
 * errorCode and handled by showErrorMessage. An IOException or JSONException in the background
 * leaves the result null, which shows the server-error toast.
 */
package com.zensario.nisetmobile.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zensario.nisetmobile.DatePickerActivity;
import com.zensario.nisetmobile.R;
import com.zensario.nisetmobile.ResultsActivity;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetUserInfoTask extends AsyncTask<String, Void, String> {

    private Calendar dateFrom = null, dateTo = null;
    /**
     * Shared extra key: it carries the reply text to ResultsActivity but the user code to
     * DatePickerActivity.
     */
    public static final String INTENT_DATA = "user_data";
    private Context context = null;
    private ProgressDialog progressDialog = null;
    /**
     * In milliseconds, and applied to connecting only.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Starting size in chars for readStream, which doubles its buffer whenever it fills.
     */
    private static final int STREAM_BUFFER_LENGTH = 20480;
    /**
     * Sent as "code" in every request body and forwarded to DatePickerActivity when errorCode is
     * 0.
     */
    private String userCode = "";

    public GetUserInfoTask(Context context, String code) {
        this.context = context;
        this.userCode = code;
    }

    /**
     * The range is sent only when both dates are non-null; with either one null the body holds
     * only the code.
     */
    public GetUserInfoTask(Context context, String code, Calendar dateFrom, Calendar dateTo) {
        this.context = context;
        this.userCode = code;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    @Override
    protected String doInBackground(String... params) {

        String data = null;
        // execute must be given at least one string, the target URL.
        String urlLink = params[0];
        URL url;
        try {
            url = new URL(urlLink);
            data = downloadData(url);
        } catch(IOException | JSONException e) {
            // The exception is only printed; data stays null, and onPostExecute reports that as a
            // server error.
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; onPostExecute reads this field to dismiss
        // the dialog.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.progress_bar_title),
                context.getString(R.string.progres_bar_text));
    }

    @Override
    protected void onPostExecute(String data) {
        Log.e("data", "data: " + data);
        progressDialog.dismiss();
        if (data != null) {
            // Only this exact text counts as empty; "[ ]" would parse as an empty JSONArray and
            // open ResultsActivity.
            if (data.equals("[]")) {
                Toast.makeText(context, context.getString(R.string.no_surveys_found),
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    // The first token decides the branch; a reply that is neither object nor
                    // array, such as a bare string, matches no branch and shows nothing after the
                    // dialog closes.
                    Object json = new JSONTokener(data).nextValue();

                    if (json instanceof JSONObject) {
                        // getString also returns numbers as text, so both {"errorCode": 2} and
                        // {"errorCode": "2"} yield 2.
                        JSONObject jsonObject = new JSONObject(data);
                        // An object without errorCode throws JSONException, which shows a server error.
                        int errorCode = Integer.parseInt(jsonObject.getString("errorCode"));
                        showErrorMessage(errorCode, data);
                    } else if (json instanceof JSONArray) {
                        Intent i = new Intent(context, ResultsActivity.class);
                        i.putExtra(INTENT_DATA, data);
                        context.startActivity(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.server_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void showErrorMessage(int errorCode, String data) {
        // Codes outside 0 to 3 match no case and show no message.
        switch (errorCode) {
            case 0: {
                // Server asks for a date range
                Intent i = new Intent(context, DatePickerActivity.class);
                // The user code, not the reply, travels under INTENT_DATA here.
                i.putExtra(INTENT_DATA, userCode);
                context.startActivity(i);
                break;
            }
            case 1: {
                Toast.makeText(context, context.getString(R.string.incorrect_login_data),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 2: {
                Toast.makeText(context, context.getString(R.string.result_not_found_for_date),
                        Toast.LENGTH_LONG).show();
                break;
            }
            // Shows the same message as code 1.
            case 3: {
                Toast.makeText(context, context.getString(R.string.incorrect_login_data),
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    private String downloadData(URL url) throws IOException, JSONException {
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection connection = null;
        String result = null;
        int responseCode;

        try {
            JSONObject jsonObject = new JSONObject();
            // The code always goes into the body.
            jsonObject.put("code", userCode);

            if (dateFrom != null && dateTo != null) {
                jsonObject.put("yearFrom", dateFrom.get(Calendar.YEAR));
                // Calendar.MONTH counts from 0, so 1 is added and March is sent as "03"; month and
                // day go as zero-padded text while years stay numbers.
                jsonObject.put("monthFrom", String.format("%02d", dateFrom.get(Calendar.MONTH) + 1));
                jsonObject.put("dayFrom", String.format("%02d", dateFrom.get(Calendar.DAY_OF_MONTH)));
                jsonObject.put("yearTo", dateTo.get(Calendar.YEAR));
                jsonObject.put("monthTo", String.format("%02d", dateTo.get(Calendar.MONTH) + 1));
                jsonObject.put("dayTo", String.format("%02d", dateTo.get(Calendar.DAY_OF_MONTH)));
            }

            String message = jsonObject.toString();
            connection = (HttpURLConnection) url.openConnection();
            // Connection timeout of 5000ms.
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            // For this use case, set HTTP method to POST.
            connection.setRequestMethod("POST");
            // Already true by default but setting just in case; needs to be true since this request
            // is carrying an input (response) body.
            connection.setDoInput(true);
            // Needed so the request body can be written through getOutputStream.
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept","application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            // Open communications link (network traffic occurs here).
            connection.setFixedLengthStreamingMode(message.getBytes().length);
            connection.connect();

            os = new BufferedOutputStream(connection.getOutputStream());
            os.write(message.getBytes());
            // Flushing pushes the buffered body to the connection before the reply is read.
            os.flush();

            is = connection.getInputStream();

            // Any code other than 200, even another 2xx, becomes an IOException that
            // doInBackground turns into a null result.
            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The server error message is shown in onPostExecute on the UI thread.
                throw new IOException("Http error code: " + responseCode);
            }
            // Retrieve the response body as an InputStream.
            is = connection.getInputStream();
            // Convert the InputStream into a string
            if (is != null) {
                // The buffer grows as needed, so a reply longer than the starting size is still
                // read whole.
                result = readStream(is, STREAM_BUFFER_LENGTH);
            }
        } finally {
            // Close Stream and disconnect HTTP connection.
            if (is != null) {
                is.close();
            }
            // Runs after the input stream is closed and before the output stream is closed.
            if (connection != null) {
                connection.disconnect();
            }
            if (os != null) {
                os.close();
            }
        }
        return result;
    }

    // Converts the contents of an InputStream to a String.
    private String readStream(InputStream stream, int bufferSize) throws IOException {
        // The reply is decoded as UTF-8, whatever charset the server declares.
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[bufferSize];
        int readSize = 0;
        int numChars = 0;

        // Fills the buffer from offset numChars until the reader hits end of stream; a full buffer
        // doubles, so a reply longer than bufferSize chars is kept whole.
        while (readSize != -1) {
            numChars += readSize;
            // Growing before the read keeps the requested length above zero; a zero-length read
            // returns 0, and the loop would never reach -1. Traced with size 4: four chars fill
            // the buffer, numChars becomes 4, and the buffer grows to 8 before the next read.
            if (numChars == rawBuffer.length) {
                rawBuffer = Arrays.copyOf(rawBuffer, numChars * 2);
            }
            readSize = reader.read(rawBuffer, numChars, rawBuffer.length - numChars);
        }

        if (numChars != -1) {
            // Only the first numChars chars are filled; the rest of the grown buffer is left out.
            return new String(rawBuffer, 0, numChars);
        } else {
            return null;
        }
    }

}
