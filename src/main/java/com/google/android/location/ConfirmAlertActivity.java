/*
 * Shows a location warning dialog with agree and disagree buttons and hands the user's answer to
 * NetworkLocationProvider. A button click only records whether the positive button was pressed and
 * finishes the activity. The answer is passed on later, in onPause, so it is sent whichever way
 * the activity leaves the screen.
 */
package com.google.android.location;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;

public class ConfirmAlertActivity extends AlertActivity 
implements DialogInterface.OnClickListener {

    private SharedPreferences mPrefs;
    /**
     * Starts false, so leaving by back or by any path other than the agree button reports
     * disagreement.
     */
    private boolean mAgreed = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        AlertController.AlertParams p = mAlertParams;
        p.mIconId = android.R.drawable.ic_dialog_info;
        p.mTitle = getString(R.string.location_warning_title);
        p.mMessage = getString(R.string.location_warning_message);
        p.mPositiveButtonText = getString(R.string.agree);
        p.mPositiveButtonListener = this;
        p.mNegativeButtonText = getString(R.string.disagree);
        p.mNegativeButtonListener = this;
        setupAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetworkLocationProvider.getInstance().userConfirmedEnable(mAgreed);
    }

    public void onClick(DialogInterface dialog, int which) {
        mAgreed = (which == DialogInterface.BUTTON_POSITIVE);
        finish();
    }
}
