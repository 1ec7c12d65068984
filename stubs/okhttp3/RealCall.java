// Stand-in for okhttp3.RealCall of a forked okhttp whose call class also records how the connected address was
// resolved (setDnsType). okhttp 4.x, the served package, has no okhttp3.RealCall: this class hands the call to
// okhttp's own call and only holds the dns type.
package okhttp3;

import java.io.IOException;

import okio.Timeout;

public final class RealCall implements Call {

    private final Call delegate;
    private volatile int dnsType;

    public RealCall(OkHttpClient client, Request request) {
        this(client.newCall(request));
    }

    private RealCall(Call delegate) {
        this.delegate = delegate;
    }

    public void setDnsType(int dnsType) {
        this.dnsType = dnsType;
    }

    public int getDnsType() {
        return dnsType;
    }

    @Override
    public Request request() {
        return delegate.request();
    }

    @Override
    public Response execute() throws IOException {
        return delegate.execute();
    }

    @Override
    public void enqueue(Callback responseCallback) {
        delegate.enqueue(responseCallback);
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public boolean isExecuted() {
        return delegate.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public RealCall clone() {
        return new RealCall(delegate.clone());
    }
}
