/* Stand-in for the User Messaging Platform, which no registry here serves: consent is not required and ads may be requested. */
package com.google.android.ump;

/**
 * Lacks show, unlike the real ConsentForm.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
