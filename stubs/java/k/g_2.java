/* Stand-in for the Play Billing Library's AccountIdentifiers (R8 name k.g_2). */
package k;

public final class g_2 {
    public final String a;
    public final String b;

    public g_2(String obfuscatedAccountId, String obfuscatedProfileId) {
        a = obfuscatedAccountId;
        b = obfuscatedProfileId;
    }
}
