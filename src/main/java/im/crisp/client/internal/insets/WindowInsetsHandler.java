/*
 * Keeps a sheet view clear of the system bars and the soft keyboard, and moves it while the
 * keyboard animates. onApplyWindowInsets stores the view, its header placeholder and the latest
 * insets, then sets margins and padding by the current SheetState. onPrepare flags a keyboard
 * animation. onProgress turns a resting state into a moving one on its first frame and translates
 * the view on later frames. onEnd clears the flag, reapplies the stored insets and drops the
 * translation. onProgress uses views stored by onApplyWindowInsets, so that method must have run
 * first.
 */
package im.crisp.client.internal.insets;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import im.crisp.client.R;
import im.crisp.client.internal.util.DensityUtil;

import java.util.List;

/**
 * Lays out the chat sheet around the system bars and moves it along with the
 * soft keyboard while the keyboard animates in or out.
 */
public final class WindowInsetsHandler extends WindowInsetsAnimationCompat.Callback
        implements OnApplyWindowInsetsListener {

    /**
     * Status and caption bars, used in onProgress to split the bar part from the keyboard part of
     * the bottom inset.
     */
    private static final int barTypeMask =
            WindowInsetsCompat.Type.statusBars() + WindowInsetsCompat.Type.captionBar();

    /**
     * Shared by all instances and set by the first constructor: 10 dp in pixels, so 30 px at
     * density 3.
     */
    private static int dpOffset;

    /**
     * HIDDEN and EXPANDED are resting states chosen from keyboard visibility; EXPANDING and HIDING
     * are set on the first animation frame.
     */
    enum SheetState {
        HIDDEN,
        EXPANDING,
        EXPANDED,
        HIDING,
    }

    private SheetState state = SheetState.HIDDEN;

    private View sheetView;
    private View headerPlaceholder;

    private WindowInsetsCompat lastInsets;
    private boolean imeAnimating;
    private int lastTranslation;
    /**
     * Keyboard bottom inset captured in HIDDEN during an animation, then used by EXPANDED to
     * offset the margin and seed lastTranslation.
     */
    private int savedImeBottom;

    public WindowInsetsHandler(@NonNull Window window) {
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        // Lets the window draw behind the bars so the insets arrive here to be applied by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (dpOffset == 0) {
            dpOffset = DensityUtil.dpToPx(window.getContext(), 10);
        }
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        // Other inset animations leave the flag unset, so onProgress and onEnd ignore them.
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0)   {
            imeAnimating = true;
        }
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(
            @NonNull View v,
            @NonNull WindowInsetsCompat insets
    ) {
        sheetView = v;
        final View bottomSheet = v.findViewById(R.id.crisp_sdk_bottomsheet);
        headerPlaceholder = v.findViewById(R.id.crisp_sdk_fragment_header_placeholder);
        // Reads 0 if the header has not been measured yet.
        final int sheetHeaderHeight = headerPlaceholder.getMeasuredHeight();

        lastInsets = insets;

        final int barMask = WindowInsetsCompat.Type.systemBars();
        final int imeMask = WindowInsetsCompat.Type.ime();
        final Insets barInsets = insets.getInsets(barMask);
        final Insets imeInsets = insets.getInsets(imeMask);
        final boolean isImeVisible = insets.isVisible(imeMask);

        // While a keyboard animation runs, the state set by onProgress is kept.
        if (!imeAnimating) {
            state = isImeVisible ? SheetState.EXPANDED : SheetState.HIDDEN;
        }

        final FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) v.getLayoutParams();

        switch (state) {
            case HIDDEN:
                lp.topMargin = barInsets.top + dpOffset;
                lp.bottomMargin = 0;

                if (!imeAnimating) {
                    bottomSheet.setPadding(0, 0, 0, barInsets.bottom);
                } else {
                    // Example: keyboard 800, offset 30, header 150 gives padding 620.
                    savedImeBottom = imeInsets.bottom;
                    bottomSheet.setPadding(
                            0,
                            0,
                            0,
                            imeInsets.bottom - (dpOffset + sheetHeaderHeight)
                    );
                }
                break;
            case EXPANDED:
                if (!imeAnimating) {
                    // Pulls the header above the top: header 150 with bar top 80 gives margin -70.
                    lp.topMargin = -sheetHeaderHeight + barInsets.top;
                    lp.bottomMargin = imeInsets.bottom;
                    bottomSheet.setPadding(0, 0, 0, 0);
                } else {
                    // With bar top 80, offset 30 and saved 800 the margin is -690; a translation
                    // of 800 puts the top at 110, the same as HIDDEN.
                    lp.topMargin =
                            barInsets.top + dpOffset - savedImeBottom;
                    lastTranslation = savedImeBottom;
                    bottomSheet.setPadding(0, 0, 0, barInsets.bottom);
                }
            case EXPANDING:
            case HIDING:
        }

        v.setLayoutParams(lp);
        // Top and bottom are handled by margins and sheet padding.
        v.setPadding(barInsets.left, 0, barInsets.right, 0);

        // Returned unconsumed so child views still receive them.
        return insets;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(
            @NonNull WindowInsetsCompat insets,
            @NonNull List<WindowInsetsAnimationCompat> runningAnimations
    ) {
        // Only a keyboard animation moves the sheet, as only its onEnd clears the translation.
        if (!imeAnimating) {
            return insets;
        }
        final int imeMask = WindowInsetsCompat.Type.ime();
        final Insets barInsets = insets.getInsets(barTypeMask);
        // Removes the bar part and clamps negative sides to zero.
        final Insets imeInsets = Insets.max(
                Insets.subtract(insets.getInsets(barTypeMask + imeMask), barInsets), Insets.NONE
        );
        final boolean isImeVisible = insets.isVisible(imeMask);
        // Fraction from the first animation in the list.
        final float progress = runningAnimations.get(0).getInterpolatedFraction();

        // The first frame only switches state; later frames move the view.
        switch (state) {
            case HIDDEN:
            case EXPANDED:
                if (isImeVisible) {
                    state = SheetState.HIDING;
                } else {
                    state = SheetState.EXPANDING;
                }
                break;
            case EXPANDING:
                // At progress 1 the view moves up by offset plus header, 180 px for 30 and 150.
                sheetView.setTranslationY(
                        -(dpOffset + headerPlaceholder.getMeasuredHeight()) * progress);
                break;
            case HIDING:
                sheetView.setTranslationY(
                        lastTranslation - (imeInsets.bottom - imeInsets.top)
                );
                break;
        }

        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        // Ends of other animations, or ends with no keyboard animation flagged, change nothing.
        if (!imeAnimating
            || (animation.getTypeMask() & WindowInsetsCompat.Type.ime()) == 0)   {
            return;
        }

        // Cleared before the dispatch so onApplyWindowInsets picks the resting state from
        // visibility again.
        imeAnimating = false;

        if (sheetView != null && lastInsets != null)   {
            // Sets the final margins, then the translation is dropped so layout alone places the
            // view.
            ViewCompat.dispatchApplyWindowInsets(sheetView, lastInsets);
            sheetView.setTranslationY(0);
        }
    }
}
