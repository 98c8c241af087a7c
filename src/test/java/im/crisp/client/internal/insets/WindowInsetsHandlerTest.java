/*
 * Starts the real chat activity under Robolectric and drives its sheet with built window insets
 * and insets-animation events. Each test checks the sheet's margins and translation and the inner
 * bottom sheet's bottom padding. Fixed pixel sizes let every expected value be written as a sum of
 * the constants. animateKeyboard sends events in the order prepare, insets, start, then progress,
 * and tests send the end event themselves.
 */
package im.crisp.client.internal.insets;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;

import im.crisp.client.ChatActivity;
import im.crisp.client.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The handler's jobs, through the chat screen that registers it; 10 dp is 10 px here. */
@RunWith(RobolectricTestRunner.class)
public class WindowInsetsHandlerTest {

    /**
     * Sizes used by insets(): status bar on top, SIDE on each side, NAVIGATION at the bottom, and
     * KEYBOARD at the bottom when shown.
     */
    private static final int STATUS = 24, NAVIGATION = 48, SIDE = 8, KEYBOARD = 300;
    /**
     * These two are never fed in; they appear only in expected values, so they must match the
     * figures the handler derives.
     */
    private static final int HEADER = 56, OFFSET = 10;

    private View sheet;
    private View bottomSheet;

    @Before
    public void startChatScreen() {
        final ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        bottomSheet = activity.findViewById(R.id.crisp_sdk_bottomsheet);
        // The checked margins and translation belong to the bottom sheet's parent.
        sheet = (View) bottomSheet.getParent();
    }

    @Test
    public void keyboardHiddenLaysSheetOutAroundBars() {
        sheet.dispatchApplyWindowInsets(insets(0));

        // No keyboard: top margin 24 + 10 = 34, bottom margin 0, and the navigation bar's 48
        // becomes the bottom sheet's padding.
        assertLayout(STATUS + OFFSET, 0, NAVIGATION);
        assertEquals(SIDE, sheet.getPaddingLeft());
        assertEquals(SIDE, sheet.getPaddingRight());
    }

    @Test
    public void keyboardShownLiftsHeaderAboveTop() {
        sheet.dispatchApplyWindowInsets(insets(KEYBOARD));

        // Keyboard open: top margin 24 - 56 = -32, bottom margin 300, and the bottom padding drops
        // to 0.
        assertLayout(STATUS - HEADER, KEYBOARD, 0);
    }

    @Test
    public void keyboardAnimatingInMovesSheetUp() {
        final WindowInsetsAnimation keyboard = animation(WindowInsets.Type.ime());
        final float halfway = animateKeyboard(keyboard, 0, KEYBOARD);

        // Mid-animation the margins keep the closed layout (34 and 0), while the padding is 300 -
        // 66 = 234 and the translation is -66 * 0.5 = -33.
        assertLayout(STATUS + OFFSET, 0, KEYBOARD - (OFFSET + HEADER));
        assertEquals(-(OFFSET + HEADER) * 0.5f, halfway, 0f);

        sheet.dispatchWindowInsetsAnimationEnd(keyboard);
        // Only at the end does the open layout apply, with the translation back at 0.
        assertLayout(STATUS - HEADER, KEYBOARD, 0);
        assertEquals(0f, sheet.getTranslationY(), 0f);
    }

    @Test
    public void keyboardAnimatingOutMovesSheetDown() {
        final WindowInsetsAnimation opening = animation(WindowInsets.Type.ime());
        animateKeyboard(opening, 0, KEYBOARD);
        sheet.dispatchWindowInsetsAnimationEnd(opening);

        final WindowInsetsAnimation closing = animation(WindowInsets.Type.ime());
        final float halfway = animateKeyboard(closing, KEYBOARD, 0);

        // Closing keeps the bottom margin of 300, with top margin 34 - 300 = -266 and padding back
        // at 48; the halfway translation is 300 - 150 = 150.
        assertLayout(STATUS + OFFSET - KEYBOARD, KEYBOARD, NAVIGATION);
        assertEquals(KEYBOARD - KEYBOARD / 2f, halfway, 0f);

        sheet.dispatchWindowInsetsAnimationEnd(closing);
        assertLayout(STATUS + OFFSET, 0, NAVIGATION);
        assertEquals(0f, sheet.getTranslationY(), 0f);
    }

    @Test
    public void statusBarAnimationIsNotTakenForKeyboard() {
        final WindowInsetsAnimation keyboard = animation(WindowInsets.Type.ime());
        final float halfway = animateKeyboard(keyboard, 0, KEYBOARD);
        final WindowInsetsAnimation bars = animation(WindowInsets.Type.statusBars());
        // A status-bar animation that starts and ends inside the keyboard animation must leave the
        // keyboard's translation untouched.
        sheet.dispatchWindowInsetsAnimationPrepare(bars);
        sheet.dispatchWindowInsetsAnimationEnd(bars);
        // The keyboard's animation goes on.
        assertEquals(halfway, sheet.getTranslationY(), 0f);
        sheet.dispatchWindowInsetsAnimationEnd(keyboard);

        sheet.dispatchWindowInsetsAnimationPrepare(bars);
        // With the keyboard closed, these insets give the closed layout of 34, 0 and 48.
        sheet.dispatchApplyWindowInsets(insets(0));
        assertLayout(STATUS + OFFSET, 0, NAVIGATION);

        // With the keyboard closed, the bars' own animation leaves the sheet where it is.
        bars.setFraction(0.5f);
        sheet.dispatchWindowInsetsAnimationProgress(insets(0), List.of(bars));
        // Two frames are sent because a first frame alone never moves the sheet; the second would
        // move it if this animation were tracked.
        sheet.dispatchWindowInsetsAnimationProgress(insets(0), List.of(bars));
        sheet.dispatchWindowInsetsAnimationEnd(bars);
        assertEquals(0f, sheet.getTranslationY(), 0f);
    }

    /** Runs a keyboard animation in the platform's order up to halfway; returns the translation. */
    private float animateKeyboard(WindowInsetsAnimation animation, int fromKeyboard, int toKeyboard) {
        sheet.dispatchWindowInsetsAnimationPrepare(animation);
        // The end-state insets go between prepare and start; the bounds give the keyboard's full
        // height as the upper bound.
        sheet.dispatchApplyWindowInsets(insets(toKeyboard));
        sheet.dispatchWindowInsetsAnimationStart(animation, new WindowInsetsAnimation.Bounds(
                Insets.NONE, Insets.of(0, 0, 0, KEYBOARD)));
        animation.setFraction(0.1f);
        // The first frame carries the starting keyboard height at fraction 0.1.
        sheet.dispatchWindowInsetsAnimationProgress(insets(fromKeyboard), List.of(animation));
        assertEquals("the first frame only picks the direction", 0f, sheet.getTranslationY(), 0f);
        animation.setFraction(0.5f);
        // The halfway frame carries the midpoint height, for example (0 + 300) / 2 = 150 when
        // opening.
        sheet.dispatchWindowInsetsAnimationProgress(
                insets((fromKeyboard + toKeyboard) / 2), List.of(animation));
        return sheet.getTranslationY();
    }

    private void assertLayout(int topMargin, int bottomMargin, int bottomSheetPadding) {
        // The cast throws ClassCastException if the sheet's params are not FrameLayout's.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sheet.getLayoutParams();
        assertEquals(topMargin, lp.topMargin);
        assertEquals(bottomMargin, lp.bottomMargin);
        assertEquals(bottomSheetPadding, bottomSheet.getPaddingBottom());
    }

    private static WindowInsetsAnimation animation(int type) {
        // With no interpolator, the interpolated fraction equals the fraction each test sets by
        // hand.
        return new WindowInsetsAnimation(type, null, 200);
    }

    private static WindowInsets insets(int keyboard) {
        // Keyboard visibility follows its height, so insets(0) means hidden.
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, STATUS, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(SIDE, 0, SIDE, NAVIGATION))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .setVisible(WindowInsets.Type.ime(), keyboard > 0)
                .build();
    }
}
