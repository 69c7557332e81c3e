/*
 * Checks the OAuth 1.0 header built for a request against a fixed expected string. Setting the
 * timestamp and nonce pins the two inputs that would otherwise change on every call, so the
 * signature can be compared exactly.
 */
package io.toro.coder.httpclient.request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.variable.VariableManager;

import org.junit.jupiter.api.Test;

class OAuth1Test {

    @Test
    void signsTheRfc5849Example() throws Exception {
        // RFC 5849 section 1.2
        HttpRequest request = new HttpRequest("1");
        // The query parameters file and size take part in the signature, so changing them changes
        // the expected value.
        request.setUrl("http://photos.example.net/photos?file=vacation.jpg&size=original");
        request.setAuthType(AuthType.OAUTH1);
        OAuth1 auth = (OAuth1) request.getAuth();
        auth.setRealm("Photos");
        auth.setConsumerKey("dpf43f3p2l4k3l03");
        auth.setConsumerSecret("kd24iq12o263ja94");
        auth.setAccessToken("nnpp935s01sl7vtp");
        auth.setTokenSecret("pfsferu6ol9j7j98");
        auth.setTimestamp(137131202);
        auth.setNonce("chapoH");
        auth.setVersion("");

        // The header lists realm first and then the parameters in this order, and the signature is
        // percent-encoded, with "/" as %2F and "=" as %3D.
        assertEquals("OAuth realm=\"Photos\", oauth_consumer_key=\"dpf43f3p2l4k3l03\", oauth_token=\"nnpp935s01sl7vtp\", "
                + "oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"137131202\", oauth_nonce=\"chapoH\", "
                + "oauth_signature=\"MdpQcU8iPSUjWoN%2FUDMsK2sui9I%3D\"",
                auth.toHeaders(request, new VariableManager()).get(0).getValue());
    }
}
