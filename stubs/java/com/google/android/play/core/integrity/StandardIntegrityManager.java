// Stand-in for Google Play's Integrity API (see IntegrityManagerFactory): prepares a provider and
// gives a token "standin-integrity." + sha256_hex("play-integrity-standin:" + requestHash).
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class StandardIntegrityManager {
    StandardIntegrityManager() {
    }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        // Completes at once and ignores the request in this stub, unlike Play's manager, which
        // prepares a provider through the Play Store.
        return Tasks.forResult(new StandardIntegrityTokenProvider());
    }

    public static final class PrepareIntegrityTokenRequest {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setCloudProjectNumber(long number) {
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest();
            }
        }
    }

    public static final class StandardIntegrityTokenRequest {
        final String requestHash;

        StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String requestHash = "";

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest(requestHash);
            }
        }
    }

    public static final class StandardIntegrityTokenProvider {
        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            try {
                // The token is a local hash of the request hash in this stub, unlike Play's, which
                // is an encrypted verdict from Google's servers.
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(("play-integrity-standin:" + request.requestHash).getBytes(StandardCharsets.UTF_8));
                return Tasks.forResult(new StandardIntegrityToken(
                        "standin-integrity." + String.format("%064x", new BigInteger(1, digest))));
            } catch (Exception exception) {
                return Tasks.forException(exception);
            }
        }
    }

    public static final class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
