/*
 * Exposes one permission name as a compile-time string constant.
 */
package vivian.com.levi24htintuc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nus.tintuc24h.permission.C2D_MESSAGE";
    }
}
