/*
 * Walks a fixed list of registered consent types with one cursor. Each agree, disagree or later
 * call first reports the type under the cursor to the consent listener, then moves on, replacing
 * the text or, past the end, asking the close listener to close. The view calls all three
 * listeners without checking them, so the owner must set them before the view is attached or a
 * button is pressed.
 */
package com.airpush.gdpr.android;

import android.app.Activity;
import android.widget.TextView;

import com.ap.gdpr.internal.IRegisteredConsentType;

import java.util.List;

/**
 * View of {@link ConsentBox}: shows the text of one consent type at a time. Each answer is passed
 * to the {@link OnConsentListener} and the next type is shown; after the last one the window is
 * closed.
 */
public final class AgreementView extends TextView {

    private final List<IRegisteredConsentType> consentTypes;
    /**
     * Index of the type on screen; after the last answer it equals consentTypes.size().
     */
    private int current = 0;
    private OnConsentListener onConsentListener;
    private OnNativeButtonVisibilityChangeListener onNativeButtonVisibilityChangeListener;
    private OnCloseWindowListener onCloseWindowListener;

    /**
     * The list must hold at least one type, because the first text is read here. With two types,
     * the cursor starts at 0 and shows the first text.
     */
    public AgreementView(Activity activity, List<IRegisteredConsentType> consentTypes) {
        super(activity);
        this.consentTypes = consentTypes;
        setText(consentTypes.get(current).getConsentType().getConsentText());
    }

    public void setOnConsentListener(OnConsentListener listener) {
        onConsentListener = listener;
    }

    public void setOnNativeButtonVisibilityChangeListener(OnNativeButtonVisibilityChangeListener listener) {
        onNativeButtonVisibilityChangeListener = listener;
    }

    public void setOnCloseWindowListener(OnCloseWindowListener listener) {
        onCloseWindowListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted, so it runs after the dialog's OnShowListener has hidden the buttons.
        post(new Runnable() {
            @Override
            public void run() {
                onNativeButtonVisibilityChangeListener.onChangeAgreeButtonVisibility(true);
                onNativeButtonVisibilityChangeListener.onChangeDisagreeButtonVisibility(true);
                onNativeButtonVisibilityChangeListener.onChangeLaterButtonVisibility(true);
            }
        });
    }

    /**
     * The listener is told before showNext advances, so it receives the type whose text was on
     * screen; disagree and later follow the same order.
     */
    public void agree() {
        onConsentListener.onAgree(consentTypes.get(current));
        showNext();
    }

    public void disagree() {
        onConsentListener.onDisagree(consentTypes.get(current));
        showNext();
    }

    public void later() {
        onConsentListener.onLater(consentTypes.get(current));
        showNext();
    }

    /**
     * Example with two types: the first answer makes current 1 and shows the second text. The
     * second answer makes current 2, which equals size, so the window is closed and the text is
     * left as it was.
     */
    private void showNext() {
        current++;
        if (current < consentTypes.size())
            setText(consentTypes.get(current).getConsentType().getConsentText());
        else
            onCloseWindowListener.onClose();
    }

    public interface OnConsentListener {
        void onAgree(IRegisteredConsentType consentType);

        void onDisagree(IRegisteredConsentType consentType);

        void onLater(IRegisteredConsentType consentType);
    }

    public interface OnNativeButtonVisibilityChangeListener {
        void onChangeAgreeButtonVisibility(boolean isVisible);

        void onChangeDisagreeButtonVisibility(boolean isVisible);

        void onChangeLaterButtonVisibility(boolean isVisible);

        void onChangeTitle(String title);
    }

    public interface OnCloseWindowListener {
        void onClose();
    }
}
