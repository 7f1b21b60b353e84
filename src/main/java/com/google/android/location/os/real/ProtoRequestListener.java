/*
 * Turns MASF callbacks into one outcome a caller can wait for: an HTTP 200 body is parsed into the
 * supplied reply, and any other status, parse error or request failure yields null. The outcome is
 * published before the optional next listener is told, so a thread blocked in AsyncResult.get
 * wakes even if that listener is slow.
 */
package com.google.android.location.os.real;

import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.masf.protocol.Request;
import com.google.masf.protocol.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Parses the reply of a MASF request into a given ProtoBuf, and lets a caller wait for it through
 * {@link #getAsyncResult()}.
 */
class ProtoRequestListener implements Request.Listener {

    /** The outcome of the request, once there is one. */
    static class AsyncResult {
        /**
         * Opens on the first set; later calls only overwrite the result.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile ProtoBuf result;

        void set(ProtoBuf result) {
            // The result is stored before the latch opens, so a waiter released by countDown reads
            // the new value.
            this.result = result;
            done.countDown();
        }

        /**
         * Waits for the outcome.
         *
         * @return the parsed reply, or null if the request failed, the server did not answer with
         *     HTTP 200 or the reply could not be parsed
         * @throws InterruptedException if interrupted, or if no outcome came within the time
         */
        Object get(long timeoutMillis) throws InterruptedException {
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                // A timeout surfaces as InterruptedException, distinguishable from a real
                // interrupt only by its message.
                throw new InterruptedException("no reply within " + timeoutMillis + " ms");
            }
            return result;
        }
    }

    private final ProtoBuf reply;
    private final Request.Listener next;
    private final AsyncResult asyncResult = new AsyncResult();

    /**
     * @param reply filled from the server's reply
     * @param next also told the outcome, after the reply was parsed; may be null
     */
    ProtoRequestListener(ProtoBuf reply, Request.Listener next) {
        this.reply = reply;
        this.next = next;
    }

    AsyncResult getAsyncResult() {
        return asyncResult;
    }

    @Override
    public void requestCompleted(Request request, Response response) {
        ProtoBuf result = null;
        // A null response or any status other than 200 leaves the result null without reading the
        // body.
        if (response != null && response.getStatusCode() == 200) {
            try {
                InputStream is = response.getInputStream();
                reply.parse(is);
                is.close();
                result = reply;
            } catch (IOException e) {
                result = null;
            }
        }
        asyncResult.set(result);
        if (next != null) {
            next.requestCompleted(request, response);
        }
    }

    @Override
    public void requestFailed(Request request, Exception exception) {
        asyncResult.set(null);
        if (next != null) {
            next.requestFailed(request, exception);
        }
    }
}
