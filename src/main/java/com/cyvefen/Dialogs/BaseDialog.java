/*
 * Provides a full-screen dialog that is driven by touch or by stick values plus a button bit
 * field, with subclasses supplying the content and the stick behaviour. The owner feeds each input
 * sample to handleInput, which passes it to the subclass's onStickInput. When a close is flagged,
 * handleInput arms it and closes the dialog only after every button is released. Showing always
 * goes through showFullscreen, which calls populate before the window appears and sizes the window
 * afterwards. Subclasses store their outcome in result and cancelled, which callers read back once
 * the dialog has closed.
 */
package com.cyvefen.Dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.BitUtils;

public abstract class BaseDialog extends AppCompatDialog {
    /**
     * Read through getResult. It is -1 until a subclass stores a value, and it is set back to -1
     * whenever the dialog is cancelled.
     */
    protected int result;
    /**
     * Drives handleInput. It stays INIT while input is forwarded, then moves to one of the two
     * DISMISS states and remains there.
     */
    private DialogState state;

    /**
     * Set by the cancel listener or directly by subclasses, and read by callers through
     * isCancelled.
     */
    protected boolean cancelled;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        result = -1;
        state = DialogState.INIT;
        cancelled = false;
    }

    public abstract void populate(boolean focused);
    public abstract boolean onStickInput(float lx, float ly, float rx, float ry, int buttonState);

    public enum DialogState {
        INIT,
        WORKING,
        DISMISS_OK,
        DISMISS_CANCEL
    }

    /**
     * Returns true in every state.
     */
    public boolean handleInput(float lx, float ly, float rx, float ry, int buttonState, int emergency) {
        switch (state) {
            // close only once all buttons are released
            case DISMISS_OK:
                if (buttonState == 0) {
                    dismiss();
                }
                break;
            case DISMISS_CANCEL:
                if (buttonState == 0) {
                    cancel();
                }
                break;
            case INIT:
            default:
                onStickInput(lx, ly, rx, ry, buttonState);

                // A nonzero emergency value is needed before any button can arm a close. With
                // zero, the input only reaches the subclass.
                if (emergency == 0) {
                    break;
                }
                // The mask of positions 0 and 2 is tested first, so if both groups are pressed
                // together the dialog closes as OK rather than as cancelled.
                if (BitUtils.bitAnd(buttonState, BitUtils.bitMask(0) | BitUtils.bitMask(2)) != 0) {
                    state = DialogState.DISMISS_OK;
                } else if (BitUtils.bitAnd(buttonState, BitUtils.bitMask(1) | BitUtils.bitMask(3)) != 0) {
                    state = DialogState.DISMISS_CANCEL;
                }
                break;
        }
        return true;
    }

    public void fitWindowWidth(boolean focused) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        // -1 is MATCH_PARENT, so the window first spans the full width and layoutDialog can lay
        // itself out at that width.
        params.width = -1;
        getWindow().setAttributes(params);

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutDialog);
        // Without a layoutDialog view, the window keeps the full width.
        if (layout == null) {
            return;
        }

        ViewTreeObserver vto = layout.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the width is taken only from the
                        // first completed layout pass.
                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(getWindow().getAttributes());
                        // The window shrinks to the measured width of layoutDialog. For example,
                        // content laid out to 600 px in a 1920 px window ends in a 600 px window.
                        params.width = layout.getWidth();
                        getWindow().setAttributes(params);
                    }
                });
    }

    public void showFullscreen(boolean focused) {
        final View decorView = getWindow().getDecorView();
        // The flags are re-applied on every visibility change, so the system bars are hidden again
        // whenever they reappear.
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });
        // Color 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A cancel by touching outside or by the back key sets cancelled and resets result
                // before the onCancelled hook runs.
                cancelled = true;
                result = -1;
                onCancelled();
            }
        });
        // populate must set the content view before show. fitWindowWidth runs after it because it
        // looks up layoutDialog inside that content.
        populate(focused);
        super.show();
        fitWindowWidth(focused);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getResult() {
        return result;
    }

    /**
     * Hook for subclasses, called after cancelled and result are updated. It does nothing here.
     */
    public void onCancelled() {}

    @Override
    public void show() {
        // Every plain show takes the full-screen path with focused false, so no control is
        // highlighted at first.
        showFullscreen(false);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Hands motion events to the owner activity, so the activity keeps receiving them while
        // the dialog is on top. An owner activity must be set.
        return getOwnerActivity().onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keeps the dialog's own handling, which cancels it because it is cancelable. Every
        // other key goes to the owner activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            return getOwnerActivity().onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        } else {
            return getOwnerActivity().onKeyUp(keyCode, event);
        }
    }
}
