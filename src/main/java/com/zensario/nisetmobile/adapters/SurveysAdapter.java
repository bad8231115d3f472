/*
 * Supplies the rows of a list view built from a list of Survey objects. Each row shows a survey's
 * date and lab name on alternating background colors. Tapping a row opens SurveyDetailsActivity
 * with that survey's id and the whole JSON array as text. The adapter keeps the list, the array
 * and the context from its constructor. getCount sets how many rows are built, and getView binds
 * each position and attaches a new click listener holding that row's survey.
 */
package com.zensario.nisetmobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensario.nisetmobile.R;
import com.zensario.nisetmobile.SurveyDetailsActivity;
import com.zensario.nisetmobile.model.Survey;

import java.util.List;

import org.json.JSONArray;

public class SurveysAdapter extends BaseAdapter {

    private List<Survey> data = null;
    private JSONArray jsonArray = null;
    private LayoutInflater inflater = null;
    private Context context = null;
    /**
     * Overwritten on every getView call; each listener keeps its own reference, so binding later
     * rows never changes what an earlier row opens.
     */
    private Survey tempValues = null;

    public SurveysAdapter(Context context, List<Survey> dataModel, JSONArray array) {
        this.context = context;
        this.data = dataModel;
        this.jsonArray = array;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if(convertView == null){
            vi = inflater.inflate(R.layout.list_row, null);
        }
        // A holder is built and stored with setTag on every call, recycled view or not, so the two
        // lookups by id run on each bind.
        ViewHolder holder = new ViewHolder();
        holder.dateTextView = vi.findViewById(R.id.date_textView);
        holder.labNameTextView = vi.findViewById(R.id.labName_textView);
        // Set on every bind because a recycled view still carries the color of its last position;
        // positions 0 and 2 get colorBackground, 1 and 3 colorSurveyHeader.
        if (position % 2 == 0) {
            vi.setBackgroundColor(ContextCompat.getColor(context,R.color.colorBackground));
        }
        else {
            vi.setBackgroundColor(ContextCompat.getColor(context,R.color.colorSurveyHeader));
        }
        vi.setTag(holder);
        // Guards data.get, which needs position below data.size(); with an empty list getCount is
        // 0 and no row is asked for.
        if (data.size() > 0) { //check data size before populating in the List view
            tempValues = data.get(position);
            holder.dateTextView.setText(tempValues.getDate());
            holder.labNameTextView.setText(tempValues.getLabName());
            // Replacing the listener on each bind makes a reused view open its new survey rather
            // than the one it showed before.
            vi.setOnClickListener(new SurveyOnClickListener(tempValues, jsonArray));
        }
        return vi;
    }

    @Override
    public long getItemId(int position) {
        // Both the id and the item are the position itself, not the Survey at that position.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    private static class ViewHolder {
        public TextView dateTextView;
        public TextView labNameTextView;
    }

    private class SurveyOnClickListener implements View.OnClickListener {

        private Survey survey = null;
        private JSONArray jsonArray;

        public SurveyOnClickListener(Survey survey, JSONArray jsonArray) {
            this.survey = survey;
            this.jsonArray = jsonArray;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(context, SurveyDetailsActivity.class);
            i.putExtra("id", survey.getId());
            // The full array is turned into text on each click and sent beside the id.
            i.putExtra("json", jsonArray.toString());
            context.startActivity(i);
        }
    }
}
