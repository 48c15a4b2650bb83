/*
 * OkHttp interceptor that opens a stream on the chain's StreamAllocation using the given client,
 * then hands the request, stream and connection to the rest of the chain.
 */
package app.http;

import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.RealInterceptorChain;

public final class RequestInterceptor implements Interceptor {
    public final OkHttpClient client;

    public RequestInterceptor(OkHttpClient httpClient) {
        this.client = httpClient;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // The cast requires the chain to be a RealInterceptorChain; any other Chain throws
        // ClassCastException.
        RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
        Request request = realInterceptorChain.request();
        StreamAllocation exchange = realInterceptorChain.streamAllocation();
        // Arguments are evaluated left to right, so connection() runs after newStream and returns
        // the connection that stream obtained. Any method other than GET, such as POST, asks
        // newStream for extensive health checks.
        boolean isNotGet = !request.method().equals("GET");
        // Opens a new stream on the exchange and passes it on down the chain.
        return realInterceptorChain.proceed(request, exchange, exchange.newStream(this.client, chain, isNotGet), exchange.connection());
    }
}
