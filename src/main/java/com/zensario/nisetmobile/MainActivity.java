/*
 * Takes a code, either typed into a field or read by a barcode scan, and after checking it runs
 * GetUserInfoTask against the validatecode URL. Both inputs end in startResultActivity, which
 * validates the code and then checks for a network connection. When either check fails it shows a
 * toast instead of running the task. Scan results come back through onActivityResult.
 */
package com.zensario.nisetmobile;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zensario.nisetmobile.utils.GetUserInfoTask;
import com.zensario.nisetmobile.utils.InputValidator;

public class MainActivity extends AppCompatActivity {

    private static final String DATA_URL = System.getProperty("labportal.url", "https://labportal.example") + "/mobilepac/validatecode";

    private EditText numberEditText = null;
    private String userCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        numberEditText = findViewById(R.id.number_editText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This returns null when the result is not from the scanner, so other results go to the
        // superclass.
        IntentResult qrCodeResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (qrCodeResult != null) {
            // Null contents means the scan ended without a code, such as when the user cancels.
            if (qrCodeResult.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
                Toast.makeText(this, getString(R.string.scan_problem), Toast.LENGTH_LONG).show();
            } else {
                startResultActivity(qrCodeResult.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void sendData(View v) {
        startResultActivity(numberEditText.getText().toString());
    }

    public void scanBarcode(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection that is still being set up also counts as available.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    private boolean validateUserInput(String code) {
        boolean isValid =  false;
        // Only the first failing check shows a toast, so an empty code never reaches the format
        // check.
        if (InputValidator.isEmpty(code)) {
            Toast.makeText(this,getString(R.string.empty_edittext_error), Toast.LENGTH_LONG).show();
        } else if(!InputValidator.isValidCode(code)) {
            Toast.makeText(this, getString(R.string.invalid_code), Toast.LENGTH_LONG).show();
        } else {
            isValid = true;
        }
        return isValid;
    }

    private void startResultActivity(String code) {
        if(validateUserInput(code)) {
            GetUserInfoTask getUserInformation = new GetUserInfoTask(this,code);
            // Validation runs before the network check, so a bad code reports its own error even
            // when offline.
            if(isNetworkAvailable()) {
                getUserInformation.execute(DATA_URL);
            } else {
                Toast.makeText(this,getString(R.string.no_connection_error), Toast.LENGTH_LONG).show();
            }

        }
    }


}
