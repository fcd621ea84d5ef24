package com.airpush.gdpr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.airpush.gdpr.AirpushGdpr;
import com.ap.gdpr.internal.IRegisteredConsentType;

import java.util.List;

/**
 * Consent box is an universal way to ask user to use his personal information and track his activity.
 * <p>
 * This class can be used as is. A default listener is implemented which stores each user action via {@link AirpushGdpr#setUserConsent(IRegisteredConsentType, long, boolean)}.
 * @see #setOnConsentListener(AgreementView.OnConsentListener)
 * @see AgreementView.OnConsentListener
 * <p>
 * Example:
 * <pre>
 *     ConsentBox consentBox = new ConsentBox(this);
 *     consentBox.show();
 * </pre>
 */
public final class ConsentBox {

    /**
     * Default object of {@link com.airpush.gdpr.android.AgreementView.OnConsentListener} which works with AirpushGdpr class
     */
    public static final AgreementView.OnConsentListener DEFAULT_CONSENT_LISTENER = new DefaultConsentListener();
    /**
     * Static, so it is shared by all instances for the life of the process.
     */
    private static boolean retryHit;
    private AlertDialog dialog;
    private Activity activity;
    private List<IRegisteredConsentType> listOfConsentsForShowing;
    private String agreeButtonText = "Agree",
            disagreeButtonText = "Disagree",
            laterButtonText = "Later";
    private boolean enableLaterButton = false;
    private AgreementView.OnNativeButtonVisibilityChangeListener buttonsAndTitleListener = new ButtonsAndTitleListener();
    private DialogInterface.OnShowListener dialogInitializer = new DialogInitializer();
    private AgreementView.OnCloseWindowListener dialogCloser = new DialogCloser();
    private DialogInterface.OnShowListener onShowListener = null;
    private DialogInterface.OnDismissListener onDismissListener = null;
    private AgreementView.OnConsentListener onConsentListener = DEFAULT_CONSENT_LISTENER;
    private AgreementView agreementView;

    /**
     * Object of this box could be instantiated by providing an {@link Activity}
     *
     * @param activity activity the dialog is shown in
     */
    public ConsentBox(Activity activity) {
        this.activity = activity;
        // The list is read once here; only the delayed retry in show() reads it again.
        this.listOfConsentsForShowing = AirpushGdpr.getListOfConsentsForShowing();
    }

    /**
     * Change text on Agree button. This allows to change the language
     * <p>
     * Default value is "Agree"
     *
     * @param text Text can't be null or throws {@link IllegalArgumentException}
     */
    public void setAgreeButtonText(String text) {
        if (text == null)
            throw new IllegalArgumentException("Text shouldn't be as null");
        agreeButtonText = text;
    }

    /**
     * Change text on Disagree button. This allows to change the language
     * <p>
     * Default value is "Disagree"
     *
     * @param text Text can't be null or throws {@link IllegalArgumentException}
     */
    public void setDisagreeButtonText(String text) {
        if (text == null)
            throw new IllegalArgumentException("Text shouldn't be as null");
        disagreeButtonText = text;
    }

    /**
     * Enables or disables "Later" button. That button makes sense for showing an window. User hasn't made decision.
     * But ask once more form later.
     * <p>
     * By default this button if is hidden.
     *
     * @param isEnabled true to enable button or false to disable
     */
    public void setEnableLaterButton(boolean isEnabled) {
        enableLaterButton = isEnabled;
    }

    /**
     * Change text on Later button. This allows to change the language
     * <p>
     * Default value is "Later"
     *
     * @param text Text can't be null or throws {@link IllegalArgumentException}
     */
    public void setLaterButtonText(String text) {
        if (text == null)
            throw new IllegalArgumentException("Text shouldn't be as null");
        laterButtonText = text;
    }

    /**
     * Default listener of window.
     * By default, it stores the user's decision with help of {@link com.airpush.gdpr.AirpushGdpr#setUserConsent(IRegisteredConsentType, long, boolean)}.
     * <p>
     * Better don't rely on default behaviour and implement own.
     *
     * @param listener listener of the user's decisions
     */
    public void setOnConsentListener(AgreementView.OnConsentListener listener) {
        onConsentListener = listener;
    }

    /**
     * Add onDismissListener once window is closed or destroyed
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    /**
     * Add onShowListener which is raised once the window is visible
     */
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        onShowListener = listener;
    }

    /**
     * Shows dialog. If there are no consents for showing yet, a single retry is made after five seconds.
     * <p>
     * {@link ConsentBox}
     */
    public void show() {
        // Once created, dialog is never cleared, so each instance shows at most one dialog, even
        // after it has been dismissed.
        if (dialog != null)
            return;
        if (listOfConsentsForShowing.size() == 0) {
            // retryHit is static, so only the first empty call in the whole process schedules a
            // retry; any later empty call, on any instance, just returns. If the list is still
            // empty after the five-second retry, show() ends here with no further retry.
            if (!retryHit) {
                retryHit = true;
                // The retry is posted to the main looper because show() builds and shows a dialog.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listOfConsentsForShowing = AirpushGdpr.getListOfConsentsForShowing();
                        show();
                    }
                }, 5000);
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        agreementView = new AgreementView(activity, listOfConsentsForShowing);
        agreementView.setOnConsentListener(onConsentListener);
        // The null button listeners are replaced in DialogInitializer. Button texts are read here,
        // so setter calls after show() have no effect.
        builder.setView(agreementView)
                .setPositiveButton(agreeButtonText, null)
                .setNegativeButton(disagreeButtonText, null)
                .setNeutralButton(laterButtonText, null);
        dialog = builder.create();

        // These listeners call dialog.getButton, so they depend on dialog being assigned above.
        agreementView.setOnNativeButtonVisibilityChangeListener(buttonsAndTitleListener);
        agreementView.setOnCloseWindowListener(dialogCloser);
        dialog.setOnShowListener(dialogInitializer);
        // May be null when no listener was set.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    /**
     * Default listener which saves data via {@link com.airpush.gdpr.AirpushGdpr#setUserConsent(IRegisteredConsentType, long, boolean)}
     */
    private static final class DefaultConsentListener implements AgreementView.OnConsentListener {
        @Override
        public void onAgree(IRegisteredConsentType consentType) {
            AirpushGdpr.setUserConsent(consentType, System.currentTimeMillis(), true);
        }

        @Override
        public void onDisagree(IRegisteredConsentType consentType) {
            AirpushGdpr.setUserConsent(consentType, System.currentTimeMillis(), false);
        }

        /**
         * Stores nothing, so the consent stays undecided.
         */
        @Override
        public void onLater(IRegisteredConsentType consentType) {

        }
    }

    private final class DialogCloser implements AgreementView.OnCloseWindowListener {
        @Override
        public void onClose() {
            dialog.dismiss();
        }
    }

    private final class ButtonsAndTitleListener implements AgreementView.OnNativeButtonVisibilityChangeListener {

        /**
         * Hides the button bar only when all three buttons are gone, and shows it again otherwise.
         */
        private void hidePanelIfAllButtonsGone() {
            Button buttonAgree = dialog.getButton(DialogInterface.BUTTON_POSITIVE),
                    buttonDisagree = dialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                    buttonLater = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            boolean isAgreeGone = buttonAgree.getVisibility() == View.GONE;
            boolean isDisagreeGone = buttonDisagree.getVisibility() == View.GONE;
            boolean isLaterGone = buttonLater.getVisibility() == View.GONE;
            if (isAgreeGone && isDisagreeGone && isLaterGone)
                setVisibilityIfItIsPanel((View) buttonAgree.getParent(), View.GONE);
            else
                setVisibilityIfItIsPanel((View) buttonAgree.getParent(), View.VISIBLE);
        }

        /**
         * Climbs while the parent holds only this one child, then sets visibility on the topmost
         * such view, so a wrapper that holds nothing but the bar is hidden with it. It stops
         * without change at a view that has no parent.
         */
        private void setVisibilityIfItIsPanel(View view, int visibility) {
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup == null)
                return;
            if (viewGroup.getChildCount() == 1)
                setVisibilityIfItIsPanel(viewGroup, visibility);
            else
                view.setVisibility(visibility);
        }

        @Override
        public void onChangeAgreeButtonVisibility(boolean isVisible) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(isVisible ? View.VISIBLE : View.GONE);
            hidePanelIfAllButtonsGone();
        }

        @Override
        public void onChangeDisagreeButtonVisibility(boolean isVisible) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(isVisible ? View.VISIBLE : View.GONE);
            hidePanelIfAllButtonsGone();
        }

        @Override
        public void onChangeLaterButtonVisibility(boolean isVisible) {
            // The Later button stays hidden unless it was enabled, whatever AgreementView
            // requests.
            if (enableLaterButton)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(isVisible ? View.VISIBLE : View.GONE);
            hidePanelIfAllButtonsGone();
        }

        @Override
        public void onChangeTitle(String title) {
        }
    }

    private final class DialogInitializer implements DialogInterface.OnShowListener {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Dialog buttons exist only after the dialog is shown, so they are set up here and not
            // in show().
            Button buttonAgree = dialog.getButton(DialogInterface.BUTTON_POSITIVE),
                    buttonDisagree = dialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                    buttonLater = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            // All three buttons start hidden; AgreementView reveals them through
            // ButtonsAndTitleListener.
            buttonAgree.setVisibility(View.GONE);
            buttonDisagree.setVisibility(View.GONE);
            buttonLater.setVisibility(View.GONE);
            // Replacing AlertDialog's own click handling keeps the dialog open after a press; it
            // closes only when AgreementView calls DialogCloser.
            buttonAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    agreementView.agree();
                }
            });
            buttonDisagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    agreementView.disagree();
                }
            });
            buttonLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    agreementView.later();
                }
            });
            // The caller's listener runs after the buttons are hidden and wired.
            if (onShowListener != null)
                onShowListener.onShow(dialogInterface);
        }
    }
}
