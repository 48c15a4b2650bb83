package app.http;

import app.chain.RealInterceptorChain;
import app.net.HttpClient;
import app.net.Interceptor;
import app.net.Request;
import app.net.TaskResult;

public final class RequestInterceptor implements Interceptor {
    public final HttpClient client;

    public RequestInterceptor(HttpClient httpClient) {
        this.client = httpClient;
    }

    @Override
    public TaskResult intercept(Interceptor.Chain chain) {
        // Only a RealInterceptorChain is accepted; any other chain fails the cast.
        RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
        Request request = realInterceptorChain.request();
        Exchange exchange = realInterceptorChain.exchange();
        // Any method other than exactly "GET", compared case-sensitively, passes true to
        // newStream.
        boolean isNotGet = !request.method().equals("GET");
        // Opens a new stream on the exchange and passes it on down the chain.
        return realInterceptorChain.proceed(request, exchange, exchange.newStream(this.client, chain, isNotGet), exchange.connection());
    }
}
