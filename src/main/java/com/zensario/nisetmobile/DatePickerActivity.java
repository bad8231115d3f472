/*
 * Lets the user pick a start and end date in two dialogs, then runs GetUserInfoTask for that
 * range. onCreate reads the user code from the launching intent and connects both read-only fields
 * to their dialogs. Each dialog's listener stores a midnight Calendar in dateFrom or dateTo and
 * writes the formatted date into its field. search checks that both fields have text and that
 * InputValidator accepts the range, and only then starts the task against the loginpac URL with
 * the code and both Calendars.
 */
package com.zensario.nisetmobile;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.zensario.nisetmobile.utils.GetUserInfoTask;
import com.zensario.nisetmobile.utils.InputValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The base address comes from the labportal.url system property, read once when the class
     * loads, with a fixed fallback.
     */
    private static final String URL = System.getProperty("labportal.url", "https://labportal.example") + "/mobilepac/loginpac";
    private EditText fromDateEtxt = null;
    private EditText toDateEtxt = null;
    private DatePickerDialog fromDatePickerDialog = null;
    private DatePickerDialog toDatePickerDialog = null;
    private SimpleDateFormat dateFormatter = null;
    private Calendar dateFrom = null;
    private Calendar dateTo = null;
    private String userCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_picker_activity);


        // Null if the launching intent lacks the extra; search passes it on to GetUserInfoTask as
        // it is.
        userCode = getIntent().getStringExtra(GetUserInfoTask.INTENT_DATA);

        // Fields show day, month and four-digit year joined by dashes, with day and month padded
        // to two digits.
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

        fromDateEtxt = findViewById(R.id.dateFrom_editText);
        // TYPE_NULL keeps the soft keyboard closed, so the dialogs are the way to fill the field.
        fromDateEtxt.setInputType(InputType.TYPE_NULL);
        fromDateEtxt.requestFocus();
        toDateEtxt = findViewById(R.id.dateTo_editText);
        toDateEtxt.setInputType(InputType.TYPE_NULL);
        setDateTimeField();
    }

    private void setDateTimeField() {
        fromDateEtxt.setOnClickListener(this);
        toDateEtxt.setOnClickListener(this);

        // Both dialogs open on the date this method runs, captured once here.
        Calendar newCalendar = Calendar.getInstance();
        fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateFrom = Calendar.getInstance();
                // monthOfYear is zero-based, as Calendar expects. clear() sets the time of day to
                // midnight, so the same day picked for both ends passes.
                dateFrom.clear();
                dateFrom.set(year,monthOfYear,dayOfMonth);
                fromDateEtxt.setText(dateFormatter.format(dateFrom.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));


        toDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateTo = Calendar.getInstance();
                dateTo.clear();
                dateTo.set(year,monthOfYear,dayOfMonth);
                toDateEtxt.setText(dateFormatter.format(dateTo.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }


    @Override
    public void onClick(View view) {
        // Views are compared by identity, since both fields share this one listener.
        if(view == fromDateEtxt) {
            fromDatePickerDialog.show();
        } else if (view == toDateEtxt){
            toDatePickerDialog.show();
        }
    }

    public void search(View v) {
        // Emptiness is checked first. Here the fields get text only in onDateSet, so nonempty text
        // means the matching Calendar has been set.
        if (!validateDates()) {
            Toast.makeText(this,getString(R.string.empty_date), Toast.LENGTH_LONG).show();
        } else if(InputValidator.validateDate(dateFrom, dateTo)) {
            // The task receives the Calendars, not the displayed text.
            GetUserInfoTask getUserInformation = new GetUserInfoTask(this, userCode, dateFrom, dateTo);
            getUserInformation.execute(URL);
        } else {
            Toast.makeText(this, getString(R.string.date_error), Toast.LENGTH_LONG).show();
        }
    }

    private boolean validateDates() {
        return (!InputValidator.isEmpty(fromDateEtxt.getText().toString())) && (!InputValidator.isEmpty(toDateEtxt.getText().toString()));
    }


}
