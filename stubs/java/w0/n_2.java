/* Stand-in for the timeout of the Play Billing Library's acknowledgePurchase (R8 name w0.n_2, kind 0). */
package w0;

public final class n_2 implements Runnable {
    private final g_2 listener;

    public n_2(int kind, g_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(k_2.k);
    }
}
