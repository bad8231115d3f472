/*
 * Parses the JSON text passed in the intent, shows the person's name, and lists one Survey per
 * inner array through SurveysAdapter, which also receives the whole parsed array.
 */
package com.zensario.nisetmobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.zensario.nisetmobile.adapters.SurveysAdapter;
import com.zensario.nisetmobile.model.Survey;
import com.zensario.nisetmobile.utils.GetUserInfoTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ResultsActivity extends AppCompatActivity {

    private TextView usernameTextView = null;
    private ListView listView = null;
    private List<Survey> surveys = new ArrayList<Survey>();
    private JSONArray userJSONArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        usernameTextView = findViewById(R.id.username_textView);
        listView = findViewById(R.id.list);


        String data = getIntent().getStringExtra(GetUserInfoTask.INTENT_DATA);
        // A null or empty extra skips parsing, leaving the adapter an empty list and a null array.
        if(data!= null && data.length()>0) {
            try {
                userJSONArray = convertStringToJson(data);
                // Joins fname, mname and lname of the first object in the first inner array with
                // single spaces.
                usernameTextView.setText(userJSONArray.getJSONArray(0).getJSONObject(0).get("fname").toString() + " " + userJSONArray.getJSONArray(0).getJSONObject(0).get("mname").toString() + " " + userJSONArray.getJSONArray(0).getJSONObject(0).get("lname").toString());

                // Only object 0 of each inner array is read, so an array like
                // [[{...},{...}],[{...}]] gives two surveys.
                for(int i = 0; i< userJSONArray.length(); i++) {
                    Survey survey = new Survey();
                    survey.setDate(userJSONArray.getJSONArray(i).getJSONObject(0).getString("date"));
                    survey.setLabName(userJSONArray.getJSONArray(i).getJSONObject(0).getString("labName"));
                    survey.setId(userJSONArray.getJSONArray(i).getJSONObject(0).getString("iv_id"));
                    surveys.add(survey);
                }
            } catch (JSONException ex) {
                // A parse failure stops the loop, but the list keeps the surveys added so far, and
                // the list view is still set up below.
                ex.printStackTrace();
            }
        }

        SurveysAdapter adapter = new SurveysAdapter(this, surveys, userJSONArray);

        listView.setAdapter(adapter);


    }

    private JSONArray convertStringToJson(String data) throws JSONException {
        return new JSONArray(data);
    }


}
