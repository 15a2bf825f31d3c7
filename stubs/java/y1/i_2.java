/* Stand-in for the Play Billing Library's helper that reads a billing service answer (R8 name y1.i_2). */
package y1;

import android.os.Bundle;

public final class i_2 {
    /** The answer's RESPONSE_CODE: 6 (error) without an answer, 0 when the key is absent. */
    public static int a(Bundle answer) {
        return answer == null ? 6 : answer.getInt("RESPONSE_CODE", 0);
    }

    public static String d(Bundle answer) {
        String message = answer == null ? null : answer.getString("DEBUG_MESSAGE");
        return message == null ? "" : message;
    }
}
