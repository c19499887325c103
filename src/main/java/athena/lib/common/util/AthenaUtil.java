/*
 * Holds small stateless helpers: a logger that prints only in debug mode, a connectivity check,
 * session id creation and SHA-256 hex hashing. The uploader uses the logger and the network check.
 */
package athena.lib.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.transsion.core.CoreUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AthenaUtil {
    /**
     * One logger shared by the library; messages are printed under its tag only when debug or
     * forced logging is on.
     */
    public static final Logger LOG = new Logger("Athena");

    public static class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        /**
         * The flags are read on every call, so turning logging on or off works at once without
         * creating a new Logger.
         */
        private boolean isOpen() {
            return CoreUtil.isDebug() || CoreUtil.isLogForceOpen();
        }

        public void i(String msg) {
            if (isOpen()) {
                Log.i(tag, msg);
            }
        }

        public void json(String json) {
            if (isOpen()) {
                Log.i(tag, "json: " + json);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network are both treated as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String newSessionId() {
        // A random UUID in its 36-character form with hyphens, so two sessions practically never
        // share an id.
        return UUID.randomUUID().toString();
    }

    public static String hash(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lower-case hex digits, so the result is always 64
                // characters; a byte of -1 prints as ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this is not expected to happen;
            // it is rethrown unchecked so that callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
