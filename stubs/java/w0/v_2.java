/* Stand-in for the timeout of the Play Billing Library's querySkuDetailsAsync (R8 name w0.v_2). */
package w0;

public final class v_2 implements Runnable {
    private final e listener;

    public v_2(e listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onSkuDetailsResponse(k_2.k, null);
    }
}
