/* Stand-in for the timeout of the Play Billing Library's consumeAsync (R8 name w0.u). */
package w0;

public final class u implements Runnable {
    private final d_2 params;
    private final h_2 listener;

    public u(d_2 params, h_2 listener) {
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(k_2.k, params.a);
    }
}
