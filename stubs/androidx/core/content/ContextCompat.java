/*
 * Stand-in for androidx.core's ContextCompat, which the package registries reached here do not
 * serve. Only the member that the project calls, on the platform's Context.getColor.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
