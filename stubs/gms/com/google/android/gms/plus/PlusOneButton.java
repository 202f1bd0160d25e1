// Stand-in for Google Play services (not served from Maven Central): the Google+ "+1" button,
// a plain button that stays disabled while its client is not connected, as on a device without
// Play services.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {
    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setEnabled(false);
    }

    public void initialize(PlusClient plusClient, String url, int activityRequestCode) {
        // The url and request code are ignored, unlike Play services' button.
        setEnabled(plusClient.isConnected());
    }
}
