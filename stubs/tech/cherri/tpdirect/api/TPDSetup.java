// Stand-in for TapPay's TPDSetup: keeps the app id, key and server; TapPay's payment service is not reachable, so payments fail.
package tech.cherri.tpdirect.api;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Set-up of the TapPay SDK. TapPay is a payment service on a host this app cannot reach, so card
 * tokens and Google Pay primes fail unless a test sets {@link #paid}.
 */
public final class TPDSetup {

    /** Set by tests to let TapPay pay; nothing in the app sets it, so payments stay unpaid. */
    public static boolean paid;

    /** Status code of a request TapPay did not pay. */
    static final int STATUS_UNPAID = -1;

    static final String MESSAGE_UNPAID = "TapPay is not reachable, the payment was not made";

    private static TPDSetup instance;

    /** Primes handed out and not yet used; TapPay takes each prime once. */
    private static final Set<String> primes = new HashSet<>();

    private final int appId;
    private final String appKey;
    private final TPDServerType serverType;

    private TPDSetup(int appId, String appKey, TPDServerType serverType) {
        this.appId = appId;
        this.appKey = appKey;
        this.serverType = serverType;
    }

    public static TPDSetup initInstance(Context context, int appId, String appKey, TPDServerType serverType) {
        instance = new TPDSetup(appId, appKey, serverType);
        return instance;
    }

    /**
     * TapPay's side of a charge or binding made with a prime: true once for each prime this SDK
     * handed out (only when paid), false for any other text or a prime already used.
     */
    public static boolean usePrime(String prime) {
        synchronized (primes) {
            return primes.remove(prime);
        }
    }

    /** A prime (one-time token) for the given payment input: SHA-256 of the set-up and the input, in hex. */
    static String prime(String input) {
        String setup = instance == null ? "" : instance.appId + ":" + instance.appKey + ":" + instance.serverType;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((setup + "|" + input).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            synchronized (primes) {
                primes.add(hex.toString());
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
