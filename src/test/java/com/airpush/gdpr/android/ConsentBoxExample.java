/*
 * Shows the host app's side end to end. It sets up the registry, registers one SDK with two
 * consent types, and shows the box. It then agrees to the first type and disagrees with the
 * second, printing the box's text and buttons before each answer. At the end it prints whether the
 * dialog is still open and the values stored for both types. The SDK reports status 0 at once and
 * prints each answer it receives.
 */
package com.airpush.gdpr.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.airpush.gdpr.AirpushGdpr;
import com.ap.gdpr.internal.IAgreementConsentType;
import com.ap.gdpr.internal.IOnRemoteStatusListener;
import com.ap.gdpr.internal.ISdkAgreement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's example: the host app's part, under Robolectric. Run it with
 * {@code mvn -q test -Dtest=ConsentBoxExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentBoxExample {

    @Test
    public void askForConsent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init must come before registerSdkAgreement, which uses the instance that init builds.
        AirpushGdpr.init(activity);
        final IAgreementConsentType[] types = {
                consentType("ads", "May we show you ads based on your interests?"),
                consentType("analytics", "May we measure how you use the app?")};
        AirpushGdpr.registerSdkAgreement(new ISdkAgreement() {
            @Override
            public String getSdkIdentifier() {
                return "my-sdk";
            }

            @Override
            public IAgreementConsentType[] getConsentTypes() {
                return types;
            }

            @Override
            public void fetchRemoteStatus(IAgreementConsentType consentType, IOnRemoteStatusListener listener) {
                // Reports 0 at once; 0 is also what registration returns for a type never
                // answered, as GdprInternalTest shows.
                listener.onStatusUpdated(0);
            }

            @Override
            public void setUserConsent(IAgreementConsentType consentType, long consentDateTimeInMillis, boolean accepted) {
                System.out.println("my-sdk is told: " + consentType.getConsentTypeId() + " accepted=" + accepted);
            }
        });

        new ConsentBox(activity).show();
        // Runs the main looper's queued work, including the view's posted button update, before
        // the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        print(dialog);
        // Agreeing to the first type records it, tells the SDK and switches the box to the second
        // text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        print(dialog);
        // Disagreeing on the last type closes the box; the idle call lets queued work finish
        // before the state is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Dialog showing: " + dialog.isShowing());
        SharedPreferences stored = activity.getSharedPreferences("gdpr_cache", Activity.MODE_PRIVATE);
        for (IAgreementConsentType type : types) {
            // Keys are the SDK identifier and the type id joined by a dash, here my-sdk-ads and
            // my-sdk-analytics. A missing key reads as 0.
            String key = "my-sdk-" + type.getConsentTypeId();
            System.out.println("Stored " + key + " = " + stored.getInt(key, 0) + " (1 agreed, 2 disagreed)");
        }
    }

    private static void print(AlertDialog dialog) {
        // The dialog's content view is the AgreementView, so its text is the type currently asked
        // about.
        System.out.println("Box shows: " + ((AgreementView) shadowOf(dialog).getView()).getText());
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int button : buttons) {
            View view = dialog.getButton(button);
            // Only visible buttons are listed. The later button is hidden unless enabled, so this
            // prints just the agree and disagree buttons.
            if (view.getVisibility() == View.VISIBLE)
                System.out.println("  button: " + ((Button) view).getText());
        }
    }

    private static IAgreementConsentType consentType(final String id, final String text) {
        return new IAgreementConsentType() {
            @Override
            public String getConsentTypeId() {
                return id;
            }

            @Override
            public String getConsentText() {
                return text;
            }
        };
    }
}
