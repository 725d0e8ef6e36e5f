/*
 * Holds a single integer resource identifier constant, dataBinding, for lookup.
 */
package androidx.databinding.d;

public final class a {

    public static final int dataBinding = 2131230776;
}
