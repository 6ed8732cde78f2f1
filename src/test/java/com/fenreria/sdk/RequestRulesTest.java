/*
 * Checks request helpers without the server: SignatureUtils.sign over a parameter map, how
 * ResponseDispatcher turns bodies, HTTP statuses and exceptions into LoadCallback results, and
 * UrlUtils's origin and root-domain parsing.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenreria.sdk.core.net.base.ErrorCode;

import org.junit.Test;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The signature and the error codes every request's callback gets; the URL rules of the web cache. */
public class RequestRulesTest {

    @Test
    public void signsSortedParamsWithSecret() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "x y");
        params.put("a", "1");
        // The secret goes into the map like any other parameter, and HashMap order is not
        // insertion order, so the fixed digest below holds only if sign orders the keys itself.
        params.put("appSecret", "s");
        assertEquals("001c2da8ca3ebac508f4b498aae98974fda4383e", SignatureUtils.sign(params));
    }

    @Test
    public void dispatchMapsRepliesToCodes() {
        List<String> got = new ArrayList<>();
        LoadCallback<InitConfig> callback = new LoadCallback<InitConfig>() {
            @Override
            public void onSuccess(InitConfig ad) {
                got.add("ok " + ad.getUid());
            }

            @Override
            public void onError(int errorCode, String errorMsg, String body) {
                got.add(errorCode + " " + errorMsg);
            }
        };
        ResponseDispatcher<InitConfig> dispatcher = new ResponseDispatcher<>(new AdSerializer<>(InitConfig.class), callback);
        // Each dispatch reaches the callback before it returns, so got's entries line up with
        // these calls. A plain body is parsed as InitConfig, a body with code and msg becomes that
        // error, an unparsable body becomes a JSON error, a 503 status becomes SERVER_ERROR with
        // HTTP 503, and a timeout becomes CONNECT_TIMEOUT with the exception's message.
        dispatcher.dispatch("{\"uid\":\"u1\"}");
        dispatcher.dispatch("{\"code\":401,\"msg\":\"bad signature\"}");
        dispatcher.dispatch("not json");
        dispatcher.dispatch(new HttpClient.HttpResponse<>("", 503, null), null);
        dispatcher.dispatch(null, new SocketTimeoutException("slow"));
        assertEquals("ok u1", got.get(0));
        assertEquals("401 bad signature", got.get(1));
        assertEquals(ErrorCode.JSON_PARSE_ERROR, Integer.parseInt(got.get(2).split(" ")[0]));
        assertEquals(ErrorCode.SERVER_ERROR + " HTTP 503", got.get(3));
        assertEquals(ErrorCode.CONNECT_TIMEOUT + " slow", got.get(4));
    }

    /** A URL with no path is its own origin; a host the URI parser refuses has no root domain. */
    @Test
    public void readsOriginAndRootDomain() {
        assertEquals("https://cdn.ads.example", UrlUtils.getOrigin("https://cdn.ads.example"));
        // java.net.URI does not accept the underscore in cdn_1 as part of a host.
        assertNull(UrlUtils.getRootDomain("https://cdn_1.ads.example/page"));
    }
}
