/*
 * Drives ConsentBox through the public facade under Robolectric. Each test registers a two-type
 * agreement, shows the box and presses dialog buttons. It then checks the text on screen, button
 * visibility, what the SDK was told, what the preferences hold and what the registry still lists.
 */
package com.airpush.gdpr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.airpush.gdpr.AirpushGdpr;
import com.ap.gdpr.internal.IRegisteredConsentType;
import com.ap.gdpr.internal.TestAgreement;
import com.ap.gdpr.internal.TestPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentBoxTest {
    private Activity activity;
    private TestAgreement agreement;

    @Before
    public void setUp() throws Exception {
        // Serving nothing makes every country fetch fail at once instead of waiting.
        TestPage.serve(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh registry per test, so registrations from an earlier test never carry over.
        AirpushGdpr.init(activity);
        agreement = new TestAgreement("sdk", "a", "b");
    }

    /**
     * Idling the main looper runs work posted while showing, such as AgreementView's button
     * update, before the dialog is fetched.
     */
    private AlertDialog show(ConsentBox box) {
        box.show();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog) {
        return ((AgreementView) shadowOf(dialog).getView()).getText().toString();
    }

    /**
     * Idles after each click so the next text or the closing has taken effect before the test
     * asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boxAsksEachTypeStoresAnswersAndCloses() {
        AirpushGdpr.registerSdkAgreement(agreement);
        ConsentBox box = new ConsentBox(activity);
        final List<String> events = new ArrayList<>();
        // Listeners set by the caller must still fire alongside the box's own handling; the events
        // list checks both and their order.
        box.setOnShowListener(dialog -> events.add("shown"));
        box.setOnDismissListener(dialog -> events.add("dismissed"));
        AlertDialog dialog = show(box);

        assertEquals("text of a", text(dialog));
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Agreeing to a keeps the dialog open and moves it on to b.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals("text of b", text(dialog));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        assertEquals("[shown, dismissed]", events.toString());
        // The default listener told the SDK both answers and stored them under keys that join the
        // SDK identifier and the type id with a dash.
        assertEquals("[a=true, b=false]", agreement.told.toString());
        SharedPreferences stored = activity.getSharedPreferences("gdpr_cache", Activity.MODE_PRIVATE);
        assertEquals(1, stored.getInt("sdk-a", 0));
        assertEquals(2, stored.getInt("sdk-b", 0));
        // Answered types leave the list, so nothing remains to ask.
        assertTrue(AirpushGdpr.getListOfConsentsForShowing().isEmpty());
    }

    @Test
    public void laterIsHiddenUnlessEnabledAndStoresNothing() {
        AirpushGdpr.registerSdkAgreement(agreement);
        AlertDialog dialog = show(new ConsentBox(activity));
        // By default the neutral, later, button is GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        // A second box over the same registry; getLatestDialog returns this newer dialog.
        ConsentBox box = new ConsentBox(activity);
        box.setEnableLaterButton(true);
        box.setLaterButtonText("Ask me later");
        dialog = show(box);
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals("Ask me later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Later moves on to b but stores nothing and tells the SDK nothing, so both types are
        // still listed.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("text of b", text(dialog));
        assertTrue(agreement.told.isEmpty());
        assertEquals(2, AirpushGdpr.getListOfConsentsForShowing().size());
    }

    @Test
    public void customConsentListenerReplacesDefault() {
        AirpushGdpr.registerSdkAgreement(agreement);
        ConsentBox box = new ConsentBox(activity);
        final List<String> answers = new ArrayList<>();
        // Setting a listener replaces the default one that stores answers and tells the SDK; the
        // box still advances on each press.
        box.setOnConsentListener(new AgreementView.OnConsentListener() {
            @Override
            public void onAgree(IRegisteredConsentType consentType) {
                answers.add("agree " + consentType.getConsentType().getConsentTypeId());
            }

            @Override
            public void onDisagree(IRegisteredConsentType consentType) {
                answers.add("disagree " + consentType.getConsentType().getConsentTypeId());
            }

            @Override
            public void onLater(IRegisteredConsentType consentType) {
            }
        });
        AlertDialog dialog = show(box);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        assertEquals("[agree a, disagree b]", answers.toString());
        assertTrue(agreement.told.isEmpty());
        // Nothing was stored, so both types are still listed.
        assertEquals(2, AirpushGdpr.getListOfConsentsForShowing().size());
    }

    @Test
    public void emptyBoxRetriesOnceAfterFiveSeconds() {
        // The only test that shows an empty box: the retry is allowed once per process.
        ConsentBox box = new ConsentBox(activity);
        // Both shows find nothing registered. Only the first one schedules a retry, and the
        // agreement is registered before the retry fires.
        box.show();
        new ConsentBox(activity).show();
        AirpushGdpr.registerSdkAgreement(agreement);
        // Just short of five seconds, nothing has been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertNull(ShadowDialog.getLatestDialog());

        // At five seconds the retry finds type a and shows it; getShownDialogs confirms the second
        // show added no dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("text of a", text(dialog));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void nullButtonTextIsRefused() {
        ConsentBox box = new ConsentBox(activity);
        try {
            // Each setter refuses null with IllegalArgumentException during the call, before
            // anything is shown.
            box.setAgreeButtonText(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            box.setDisagreeButtonText(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            box.setLaterButtonText(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
