/*
 * Click handler that closes the donation overlay through DonationDialog.dismiss.
 */
package com.tordetix.app;

import android.view.View;

class DismissDonationClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        DonationDialog.dismiss();
    }
}
