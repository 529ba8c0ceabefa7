/*
 * Stacks a red "Remove" strip under a foreground view and lets the user drag the foreground left
 * to reveal it. onInterceptTouchEvent classifies each gesture as vertical, swipe or undecided.
 * Once a gesture is a swipe, onTouchEvent moves the foreground. On release the foreground snaps
 * back, and remove runs if the drag passed the threshold. The per-gesture flags startX, startY,
 * dragging, vertical and cancelled are shared by both touch methods and reset(), and are cleared
 * on every ACTION_DOWN. The allowed supplier is consulted on each move, and a false result aborts
 * a swipe already in progress.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Row that removes its item when swiped far enough to the left. */
final class SwipeToRemoveRow extends FrameLayout {
    private final View foreground;
    private final TextView indicator;
    private final BooleanSupplier allowed;
    private final Runnable remove;
    /**
     * Touch slop in pixels: the minimum travel before a gesture is classified as vertical or as a
     * swipe.
     */
    private final int slop;
    private float startX;
    private float startY;
    private boolean dragging;
    private boolean vertical;
    private boolean cancelled;

    SwipeToRemoveRow(Context context, View foreground, BooleanSupplier allowed, Runnable remove) {
        super(context);
        this.foreground = foreground;
        this.allowed = allowed;
        this.remove = remove;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        indicator = new TextView(context);
        indicator.setVisibility(INVISIBLE);
        indicator.setText("Remove");
        indicator.setTextColor(0xFFFFFFFF);
        indicator.setTextSize(14);
        indicator.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        indicator.setPadding(0, 0, dp(16), 0);
        indicator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        GradientDrawable round = new GradientDrawable();
        round.setColor(0xFFB91C1C);
        round.setCornerRadius(dp(4));
        indicator.setBackground(round);
        addView(indicator, new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(foreground, new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A new touch cancels any running snap-back and puts the foreground at rest, so the
        // offsets are measured from zero.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            foreground.animate().cancel();
            foreground.setTranslationX(0);
            startX = event.getX();
            startY = event.getY();
            dragging = vertical = cancelled = false;
        } else if (event.getPointerCount() > 1) {
            cancelled = true;
            reset();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && !vertical && !cancelled && allowed.getAsBoolean()) {
            float dx = event.getX() - startX;
            float dy = event.getY() - startY;
            // Vertical wins once vertical travel exceeds slop and is at least the horizontal
            // travel, and it blocks swiping for the rest of the gesture. A swipe needs leftward
            // travel beyond slop that is more than 1.5 times the vertical travel. With slop 24: dx
            // -30 and dy 15 starts a swipe because 30 > 22.5, while dx -30 and dy 25 stays
            // undecided.
            if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
                vertical = true;
            } else if (dx < -slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                dragging = true;
                indicator.setVisibility(VISIBLE);
                // Stops ancestors such as a scrolling list from taking the gesture while the row
                // is being dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN keeps later events flowing here when no child consumed the touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
        // Events that reach here directly skip interception, so the same classification is re-run
        // on moves.
        if (!dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            onInterceptTouchEvent(event);
        }
        if (!dragging) return super.onTouchEvent(event);
        if (event.getPointerCount() > 1 || !allowed.getAsBoolean()) {
            cancelled = true;
            reset();
            return true;
        }
        // Rightward movement is clamped to zero, and the translation is clamped to no further than
        // the row's full width.
        float dx = Math.min(0, event.getX() - startX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                foreground.setTranslationX(Math.max(-getWidth(), dx));
                return true;
            case MotionEvent.ACTION_UP:
                // The threshold is 30% of the width, bounded to 72–160dp. At density 3 and 1080px
                // wide it is 324px; at 600px wide, 30% is 180px but the 216px minimum applies.
                boolean committed = !cancelled
                    && dx <= -Math.max(dp(72), Math.min(dp(160), getWidth() * 0.3f));
                reset();
                // reset() runs before the callback, so the row is already snapping back and parent
                // interception is restored when removal happens.
                if (committed) remove.run();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelled = true;
                reset();
                return true;
            default:
                return true;
        }
    }

    /**
     * Ends the drag, hides the strip, animates the foreground back over 120ms and lets ancestors
     * intercept again.
     */
    private void reset() {
        dragging = false;
        indicator.setVisibility(INVISIBLE);
        foreground.animate().translationX(0).setDuration(120).start();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }
}
