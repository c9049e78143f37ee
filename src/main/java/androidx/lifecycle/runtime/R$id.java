package androidx.lifecycle.runtime;

/**
 * Resource id constant from the Android build; keep in step with resources.
 */
public final class R$id {
   public static final int view_tree_lifecycle_owner = 2131363256;
}
