/* Stand-in for the holder of the Play Billing Library's empty read-only list (R8 name y1.b_2). */
package y1;

import java.util.Collections;

public final class b_2 {
    public static final r_2 h = new r_2<>(Collections.emptyList());
}
