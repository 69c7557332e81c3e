/*
 * Builds an OAuth 1.0 Authorization header from stored credentials. toHeaders resolves each stored
 * field with resolve, using the request and the variable manager, and collects the non-empty
 * oauth_* parameters in insertion order. It joins the two encoded secrets into a signing key. For
 * HMAC methods it then signs a base string that baseString builds from the HTTP method, the URL
 * resolved by HttpRequestExecutor, the oauth parameters, the query pairs and the pairs from
 * bodyParameters. encode supplies the RFC 3986 percent-encoding used in the key, the base string
 * and the header. contentValues and clone cover the same nine stored fields.
 */
package io.toro.coder.httpclient.request.auth;

import io.toro.coder.httpclient.execution.HttpRequestExecutor;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.body.FormUrlEncodedBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import okhttp3.HttpUrl;

/**
 * OAuth 1.0 (RFC 5849): an {@code Authorization: OAuth …} header signed over the method, the URL,
 * its query and a form-urlencoded body. A timestamp of 0 or a blank nonce is left out here; the
 * executor fills both in when it sends the request.
 */
public class OAuth1 extends AbstractAuth {

    /**
     * Each constant pairs the name written into oauth_signature_method with a javax.crypto Mac
     * algorithm name. PLAINTEXT has a null algorithm, which toHeaders reads as the signal to skip
     * hashing and send the key itself.
     */
    public enum SignatureMethod {
        HMAC_SHA1("HMAC-SHA1", "HmacSHA1"), HMAC_SHA256("HMAC-SHA256", "HmacSHA256"), PLAINTEXT("PLAINTEXT", null);

        private final String wireName;
        private final String algorithm;

        SignatureMethod(String wireName, String algorithm) {
            this.wireName = wireName;
            this.algorithm = algorithm;
        }

        @Override
        public String toString() {
            // Gives the wire name, so toHeaders can put signatureMethod.toString() into the header
            // as it is, e.g. HMAC_SHA256 becomes "HMAC-SHA256".
            return wireName;
        }
    }

    @JsonProperty
    private String consumerKey = "";
    @JsonProperty
    private String consumerSecret = "";
    @JsonProperty
    private String accessToken = "";
    @JsonProperty
    private String tokenSecret = "";
    @JsonProperty
    private SignatureMethod signatureMethod = SignatureMethod.HMAC_SHA1;
    /**
     * Zero means unset: toHeaders turns it into an empty string, which is then dropped, so
     * oauth_timestamp is neither sent nor signed.
     */
    @JsonProperty
    private long timestamp;
    /**
     * An empty value after variable resolution leaves oauth_nonce out of both the header and the
     * signature.
     */
    @JsonProperty
    private String nonce = "";
    @JsonProperty
    private String version = "1.0";
    @JsonProperty
    private String realm = "";

    @Override
    public AuthType getType() {
        return AuthType.OAUTH1;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        String old = this.consumerKey;
        this.consumerKey = nonNull(consumerKey);
        firePropertyChange("consumerKey", old, this.consumerKey);
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        String old = this.consumerSecret;
        this.consumerSecret = nonNull(consumerSecret);
        firePropertyChange("consumerSecret", old, this.consumerSecret);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        String old = this.accessToken;
        this.accessToken = nonNull(accessToken);
        firePropertyChange("accessToken", old, this.accessToken);
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        String old = this.tokenSecret;
        this.tokenSecret = nonNull(tokenSecret);
        firePropertyChange("tokenSecret", old, this.tokenSecret);
    }

    public SignatureMethod getSignatureMethod() {
        return signatureMethod;
    }

    public void setSignatureMethod(SignatureMethod signatureMethod) {
        SignatureMethod old = this.signatureMethod;
        this.signatureMethod = signatureMethod == null ? SignatureMethod.HMAC_SHA1 : signatureMethod;
        firePropertyChange("signatureMethod", old, this.signatureMethod);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        long old = this.timestamp;
        this.timestamp = timestamp;
        firePropertyChange("timestamp", old, timestamp);
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        String old = this.nonce;
        this.nonce = nonNull(nonce);
        firePropertyChange("nonce", old, this.nonce);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        String old = this.version;
        this.version = nonNull(version);
        firePropertyChange("version", old, this.version);
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        String old = this.realm;
        this.realm = nonNull(realm);
        firePropertyChange("realm", old, this.realm);
    }

    @Override
    public List<NameValuePair> toHeaders(HttpRequest request, VariableManager vm) throws VariableNotFoundException {
        // A LinkedHashMap keeps insertion order, which sets the order of the parameters in the
        // header. The base string sorts its parameters separately, so this order does not change
        // the signature.
        Map<String, String> oauth = new LinkedHashMap<>();
        oauth.put("oauth_consumer_key", resolve(request, vm, "consumerKey", consumerKey));
        oauth.put("oauth_token", resolve(request, vm, "accessToken", accessToken));
        oauth.put("oauth_signature_method", signatureMethod.toString());
        // Zero becomes an empty string so that the removeIf below drops it, like any other empty
        // value.
        oauth.put("oauth_timestamp", timestamp == 0 ? "" : Long.toString(timestamp));
        oauth.put("oauth_nonce", resolve(request, vm, "nonce", nonce));
        oauth.put("oauth_version", resolve(request, vm, "version", version));
        // Removing through values() edits the map itself. Every parameter whose resolved value is
        // empty is dropped, e.g. an empty access token leaves oauth_token out of both the header
        // and the base string.
        oauth.values().removeIf(String::isEmpty);

        // The key is the encoded consumer secret, an ampersand, and the encoded token secret. With
        // no token secret it still ends in '&', e.g. consumer secret "a b" gives "a%20b&".
        String key = encode(resolve(request, vm, "consumerSecret", consumerSecret)) + "&"
                + encode(resolve(request, vm, "tokenSecret", tokenSecret));
        // For PLAINTEXT this key is sent unchanged as the signature.
        String signature = key;
        if (signatureMethod.algorithm != null) {
            // The base string is built only for the hashing methods. It covers the oauth map as
            // collected so far, before oauth_signature is added below.
            String baseString = baseString(request.getHttpMethod().name(), HttpRequestExecutor.resolveUrl(request, vm),
                    oauth, bodyParameters(request, vm));
            try {
                Mac mac = Mac.getInstance(signatureMethod.algorithm);
                // The Mac is keyed with the UTF-8 bytes of the key under the same algorithm name.
                // The Base64 text of its output over the base string becomes the signature, and a
                // GeneralSecurityException is rethrown as IllegalStateException.
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), signatureMethod.algorithm));
                signature = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        oauth.put("oauth_signature", signature);

        StringBuilder value = new StringBuilder("OAuth ");
        String realmValue = resolve(request, vm, "realm", realm);
        if (!realmValue.isEmpty()) {
            // The realm is encoded and written first. It never enters the oauth map, so it is not
            // part of the signature.
            value.append("realm=\"").append(encode(realmValue)).append("\", ");
        }
        // Each value is percent-encoded and quoted, and the names are written as they are, e.g.
        // oauth_version="1.0".
        value.append(oauth.entrySet().stream().map(e -> e.getKey() + "=\"" + encode(e.getValue()) + "\"")
                .collect(Collectors.joining(", ")));
        return header("Authorization", value.toString());
    }

    /** The signature base string of RFC 5849 section 3.4.1. */
    private static String baseString(String method, String url, Map<String, String> oauth, List<String[]> bodyParameters) {
        // Works on a copy so the caller's body list is left unchanged. The oauth parameters, and
        // later the query pairs, are appended to it.
        List<String[]> parameters = new ArrayList<>(bodyParameters);
        oauth.forEach((name, value) -> parameters.add(new String[] { name, value }));
        String baseUri = url;
        // If the URL does not parse, the whole string is used as the base URI and its query adds
        // no parameters.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
            baseUri = httpUrl.scheme() + "://" + httpUrl.host()
                    + (httpUrl.port() == HttpUrl.defaultPort(httpUrl.scheme()) ? "" : ":" + httpUrl.port())
                    + httpUrl.encodedPath();
            // Query pairs are added decoded, so they are encoded exactly once during normalization
            // below. A name-only pair such as ?flag gets an empty value.
            for (int i = 0; i < httpUrl.querySize(); i++) {
                parameters.add(new String[] { httpUrl.queryParameterName(i),
                        StringUtils.defaultString(httpUrl.queryParameterValue(i)) });
            }
        }
        // Each name and value is encoded, joined as name=value, and the joined strings are sorted,
        // e.g. b=2, a=1 and a=0 become a=0&a=1&b=2.
        String normalized = parameters.stream().map(p -> encode(p[0]) + "=" + encode(p[1])).sorted()
                .collect(Collectors.joining("&"));
        // The three parts are joined with '&', and the URI and the parameter string are each
        // encoded a second time, so an '&' between parameters appears as %26.
        return method.toUpperCase() + "&" + encode(baseUri) + "&" + encode(normalized);
    }

    private static List<String[]> bodyParameters(HttpRequest request, VariableManager vm)
            throws VariableNotFoundException {
        List<String[]> parameters = new ArrayList<>();
        // Only a form-urlencoded body adds parameters; raw, multipart and binary bodies are not
        // signed.
        if (request.getBody() instanceof FormUrlEncodedBody) {
            for (NameValuePair pair : ((FormUrlEncodedBody) request.getBody()).getData()) {
                // Disabled rows are skipped, and a null value counts as empty. Both name and value
                // go through variable resolution under the label "body".
                if (pair.isEnabled()) {
                    parameters.add(new String[] { resolve(request, vm, "body", pair.getName()),
                            resolve(request, vm, "body", StringUtils.defaultString(pair.getValue())) });
                }
            }
        }
        return parameters;
    }

    /** RFC 3986 percent-encoding, as section 3.6 requires. */
    private static String encode(String text) {
        // URLEncoder follows HTML form rules, so the replacements turn '+' (a space) into %20,
        // encode '*', and restore '~'. E.g. "a b*~" becomes a%20b%2A~; a literal '+' is already
        // %2B, so it is not mistaken for a space.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    @Override
    public List<Object> contentValues() {
        // All nine stored fields in a fixed order, with the timestamp boxed, so two instances can
        // be compared by content.
        return Arrays.asList(consumerKey, consumerSecret, accessToken, tokenSecret, signatureMethod, timestamp, nonce,
                version, realm);
    }

    @Override
    public OAuth1 clone() {
        // Fields are assigned directly rather than through the setters, so building the copy fires
        // no property changes.
        OAuth1 copy = new OAuth1();
        copy.consumerKey = consumerKey;
        copy.consumerSecret = consumerSecret;
        copy.accessToken = accessToken;
        copy.tokenSecret = tokenSecret;
        copy.signatureMethod = signatureMethod;
        copy.timestamp = timestamp;
        copy.nonce = nonce;
        copy.version = version;
        copy.realm = realm;
        return copy;
    }
}
