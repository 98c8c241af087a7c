/*
 * Non-instantiable holder of a dp-to-pixel conversion.
 */
package im.crisp.client.internal.util;

import android.content.Context;

import androidx.annotation.NonNull;

public final class DensityUtil {

    private DensityUtil() {
    }

    /** Density-independent pixels to pixels, by the context's display density. */
    public static int dpToPx(@NonNull Context context, int dp) {
        // Math.round rounds half up: 3 dp at density 1.5 gives 4.5, so 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
