/*
 * Lets the user pick one of the ImageViews in a given layout, either by tapping it or by stepping
 * through the images with the right stick, and stores the chosen view's id as the result. The
 * click wiring and the highlighting both walk the layoutControls tree depth first, so an index
 * counts ImageViews in the same order in both. A tap closes the dialog 200 ms later. Stick steps
 * only move the green highlight and set result.
 */
package com.cyvefen.Dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvefen.aTelloPilot.R;
import com.cyvefen.utils.AppLogger;

public class ImageSelectDialog extends BaseDialog {
    /**
     * Layout resource passed to setContentView in populate. It must contain layoutControls.
     */
    private int layoutId;
    /**
     * Number of ImageViews found by attachClickListeners. The stick wrap-around divides by it.
     */
    private int imageCount = 0;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the view last highlighted by the stick is turned gray, because a tap does not
            // store the tapped view in selectedView.
            if (selectedView != null) {
                selectedView.setBackgroundResource(R.drawable.fn_blank_gray_64);
            }

            ImageView imageView = (ImageView) view;
            imageView.setBackgroundResource(R.drawable.fn_blank_green_64);
            AppLogger.logDebug("%x %s", imageView.getId(), (String) imageView.getTag());
            // The result is the tapped view's resource id, not its position.
            result = imageView.getId();
            // 200ms 후에 Dialog 를 사라지게 만든다.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageSelectDialog.this.dismiss();
                }
            }, 200);
        }
    };

    private int selectedIndex = 0;
    private int imageCounter = 0;
    private ImageView selectedView = null;
    /**
     * Allows one stick step per push. It is cleared after a move and set again once rx returns
     * inside -0.1..0.1.
     */
    private boolean stickReady = true;

    public ImageSelectDialog(Context context, int imageWidgetLayoutId) {
        super(context, R.style.NoTitledDialog);
        layoutId = imageWidgetLayoutId;

    }

    /**
     * Nested ViewGroups are searched recursively. Views that are neither an ImageView nor a
     * ViewGroup are ignored.
     */
    private void attachClickListeners(View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setOnClickListener(clickListener);
            imageCount ++;
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i ++) {
                attachClickListeners(vg.getChildAt(i));
            }
        }
    }

    /**
     * initialCall resets the running counter, so only the top-level call passes true. Recursive
     * calls pass false to keep counting.
     */
    private void highlightIndex(View parent, int index, boolean initialCall) {
        if (initialCall) {
            imageCounter = 0;
        }

        if (parent instanceof ImageView) {
            ImageView view = (ImageView) parent;
            int resId;

            // Index 2 selects the third ImageView met in depth-first order, and every other
            // ImageView is painted gray.
            if (imageCounter == index) {
                selectedView = view;
                result = selectedView.getId();
                resId = R.drawable.fn_blank_green_64;
            } else {
                resId = R.drawable.fn_blank_gray_64;
            }

            view.setBackgroundResource(resId);
            imageCounter ++;
        } else if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;

            for (int i = 0; i < vg.getChildCount(); i++) {
                highlightIndex(vg.getChildAt(i), index, false);
            }
        }
    }

    @Override
    public void populate(boolean focused) {
        setContentView(layoutId);
        if (focused) {
            // Highlighting before the listeners are attached works, because highlightIndex counts
            // views itself and does not use imageCount.
            highlightIndex(findViewById(R.id.layoutControls), selectedIndex, true);
        }
        attachClickListeners(findViewById(R.id.layoutControls));
    }

    @Override
    public boolean onStickInput(float lx, float ly, float rx, float ry, int buttonState) {
        int newIndex = selectedIndex;

        if (stickReady && rx > 0.9f) {
            newIndex ++;
            // Wraps to the start: with 4 images, index 3 moves to 4 % 4 = 0. At least one
            // ImageView must exist, or the modulo throws ArithmeticException.
            newIndex %= imageCount;
            stickReady = false;
        } else if (stickReady && rx < -0.9f) {
            newIndex --;
            newIndex %= imageCount;
            // Java's % keeps the sign, so -1 % 4 is -1, which is replaced by the last index, 3.
            if (newIndex < 0) {
                newIndex = imageCount - 1;
            }
            stickReady = false;
        } else if (-0.1f < rx && rx < 0.1f) {
            stickReady = true;
        }

        AppLogger.logDebug("%d/%d", newIndex, imageCount);
        // The layout is repainted only when the index changes, so a held or centred stick does no
        // work.
        if (newIndex != selectedIndex) {
            highlightIndex(findViewById(R.id.layoutControls), newIndex, true);
            selectedIndex = newIndex;
        }

        return true;
    }

    @Override
    public void fitWindowWidth(boolean focused) {
        super.fitWindowWidth(focused);
    }

    @Override
    public void show() {
        showFullscreen(false);
    }
}
