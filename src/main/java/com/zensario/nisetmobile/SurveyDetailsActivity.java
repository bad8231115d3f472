/*
 * Builds a scrollable detail screen in code for one survey ID, using the JSON array text and the
 * ID passed in the intent. onCreate scans every object of every inner array, and for each object
 * whose iv_id matches it adds a body via createBody. The first match also gets a header from
 * initHeader with the lab and person name. createBody adds a title row through createSurveyHeader
 * and, when there is a result, rows for the result, its unit and its reference range. All rows go
 * into one vertical linearLayout, which is wrapped in a ScrollView only after parsing ends.
 */
package com.zensario.nisetmobile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyDetailsActivity extends AppCompatActivity {

    private JSONArray jsonArray = null;
    /**
     * Vertical root that every header, title row and body is appended to, in the order of the
     * matches.
     */
    LinearLayout linearLayout = null;
    /**
     * Stays null until the first match, which is how onCreate builds the header only once.
     */
    LinearLayout headerLayout = null;
    ScrollView scrollView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String id = intent.getStringExtra("id");

        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setBackgroundColor(Color.WHITE);

        try {
            // Expects an array of arrays of objects. An element that is not an array, or an object
            // lacking iv_id, throws and ends the scan.
            jsonArray = convertStringToJson(intent.getStringExtra("json"));
            for(int i = 0; i< jsonArray.length(); i++) {
                JSONArray jsonArray2 = jsonArray.getJSONArray(i);
                for (int j = 0; j < jsonArray2.length(); j++) {
                    // iv_id is compared as text, so it matches the extra whether the reply sends
                    // it as a JSON string or a number. The header comes from the first matching
                    // object.
                    if(jsonArray2.getJSONObject(j).getString("iv_id").equals(id)) {
                        if (headerLayout == null) {
                            initHeader(jsonArray2.getJSONObject(j));
                        }
                        createBody(jsonArray2.getJSONObject(j));
                    }
                }
            }
        } catch (JSONException ex) {
            // Rows added before the exception stay on screen, since the scroll view is built after
            // the catch.
            ex.printStackTrace();
        }

        scrollView = new ScrollView(this);
        scrollView.addView(linearLayout);
        setContentView(scrollView);

    }

    private void initHeader(JSONObject survey) throws JSONException {

        headerLayout = new LinearLayout(this);
        // The header holds a vertical column with the lab name, the person name and a white
        // separator.
        headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorUsernameHeader));

        LinearLayout subHeaderLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subHeaderLayout.setLayoutParams(layoutParams);
        subHeaderLayout.setOrientation(LinearLayout.VERTICAL);

        TextView labName = new TextView(this);
        labName.setText(survey.getString("labName"));
        labName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        labName.setTextColor(ContextCompat.getColor(this, R.color.colorText));

        TextView userName = new TextView(this);
        userName.setText(survey.getString("fname")+" "+survey.getString("mname")+" "+survey.getString("lname"));
        userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        userName.setTextColor(ContextCompat.getColor(this, R.color.colorText));

        LinearLayout separatorLayout = new LinearLayout(this);
        // Height 4 is in pixels, not dp, so the separator looks thinner on denser screens.
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);
        separatorLayout.setLayoutParams(separatorParams);
        separatorLayout.setBackgroundColor(Color.WHITE);

        subHeaderLayout.addView(labName);
        subHeaderLayout.addView(userName);
        subHeaderLayout.addView(separatorLayout);
        headerLayout.addView(subHeaderLayout);
        linearLayout.addView(headerLayout);
    }

    /**
     * Adds one title row for the survey name. color only acts as a switch: nonzero gives a tinted
     * row that also gets an antibiogram button when there is an ID, and zero gives the name alone.
     */
    private void createSurveyHeader(JSONObject survey, int color) throws JSONException {
        LinearLayout subheaderLayout = new LinearLayout(this);
        if (color!=0) {
            subheaderLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorUsernameHeader) );
            TextView surveyTextView = new TextView(this);
            surveyTextView.setText(survey.getString("surveyName"));
            surveyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            surveyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorText));
            subheaderLayout.addView(surveyTextView);
            // A JSON null antib_id reads as the text null and hides the button. If the key is
            // absent, getString below throws and onCreate's catch ends the scan.
            if(!survey.optString("antib_id").equals("null")) {
                // A button opens the survey's antibiogram.
                final String antibiogramID = survey.getString("antib_id");
                Button antibiogramButton = new Button(this);
                antibiogramButton.setText(getString(R.string.antibiogram));
                // The ID is captured when the row is built, so each button opens the antibiogram
                // of its own row.
                antibiogramButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SurveyDetailsActivity.this, AntibiogramActivity.class);
                        // This key must match the extra that AntibiogramActivity reads.
                        intent.putExtra("antibiogramID", antibiogramID);
                        startActivity(intent);
                    }
                });
                subheaderLayout.addView(antibiogramButton);
            }
        } else {
            TextView surveyTextView = new TextView(this);
            surveyTextView.setText(survey.getString("surveyName"));
            surveyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            surveyTextView.setTextColor(ContextCompat.getColor(this, R.color.colorText));
            subheaderLayout.addView(surveyTextView);
        }
        linearLayout.addView(subheaderLayout);
    }

    /**
     * Rows whose tv_tv_id is JSON null get the tinted title with an optional antibiogram button.
     * Rows that have one get a plain title.
     */
    public void createBody(JSONObject jsonObject) throws JSONException {

        if (jsonObject.optString("tv_tv_id").equals("null")) {
            createSurveyHeader(jsonObject, ContextCompat.getColor(this, R.color.colorSurveyHeader));
        } else {
            createSurveyHeader(jsonObject, 0);
        }

        // Short-circuit: surveyResult is read only when tv_tv_id is null. Rows with a tv_tv_id
        // always reach the body, and rows without one reach it only for a nonempty result.
        if (!jsonObject.optString("tv_tv_id").equals("null") || jsonObject.getString("surveyResult").length() > 0) {

            LinearLayout surveyLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParamsSurveyLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            surveyLayout.setLayoutParams(layoutParamsSurveyLayout);
            LinearLayout subLayout = new LinearLayout(this);
            subLayout.setOrientation(LinearLayout.VERTICAL);
            //survey names
            LinearLayout nameSubLayout = new LinearLayout(this);
            nameSubLayout.setOrientation(LinearLayout.HORIZONTAL);

            nameSubLayout.setBackgroundColor(Color.WHITE);

            subLayout.addView(nameSubLayout);

            //survey results
            LinearLayout resultSubLayout = new LinearLayout(this);
            resultSubLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView result = new TextView(this);
            // The result label and the value share one TextView, separated by a space.
            result.setText(getString(R.string.result) + " " + jsonObject.getString("surveyResult"));
            result.setTextColor(Color.BLACK);
            resultSubLayout.addView(result);


            // The unit is added only when tv_dim is not JSON null, set off from the result by five
            // spaces.
            if (!jsonObject.optString("tv_dim").equals("null")) {
                TextView units = new TextView(this);
                units.setText("     " + jsonObject.getString("tv_dim"));
                units.setTextColor(Color.BLACK);
                resultSubLayout.addView(units);
            }

            subLayout.addView(resultSubLayout);

            // The range row appears only when surveyMin is a nonempty string, and surveyMax must
            // then exist or getString throws. For surveyMin 3.5 and surveyMax 7 it reads 3.5 - 7
            // after the label.
            if (!jsonObject.getString("surveyMin").equals("")) {
                LinearLayout survMinMaxSubLayout = new LinearLayout(this);
                survMinMaxSubLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView survMinMaxLabel = new TextView(this);
                survMinMaxLabel.setText(getText(R.string.ref_granici));
                survMinMaxLabel.setTextColor(Color.BLACK);
                TextView survMinMax = new TextView(this);
                survMinMax.setText(jsonObject.getString("surveyMin") + " - " + jsonObject.getString("surveyMax"));
                survMinMax.setTextColor(Color.BLACK);
                survMinMaxSubLayout.addView(survMinMaxLabel);
                survMinMaxSubLayout.addView(survMinMax);
                subLayout.addView(survMinMaxSubLayout);
            }

            // Each body ends with a 2-pixel white divider line.
            subLayout.addView(createLine());


            surveyLayout.addView(subLayout);
            linearLayout.addView(surveyLayout);

        }
    }

    private JSONArray convertStringToJson(String data) throws JSONException {
        return new JSONArray(data);
    }

    /**
     * Returns a new view on each call, since a view can have only one parent.
     */
    private View createLine() {
        View line = new View(this);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        line.setLayoutParams(lineParams);
        line.setBackgroundColor(Color.WHITE);
        return line;
    }
}
