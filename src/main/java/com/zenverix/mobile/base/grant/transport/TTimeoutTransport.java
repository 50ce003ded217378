/*
 * Wraps a Thrift TTransport so that each read gives up after a configurable number of
 * milliseconds, while write, open, flush and isOpen pass straight through to the wrapped
 * transport. Reads run on a single-thread executor owned by this object, so they execute one after
 * another on that thread. Close shuts the executor down, after which a read fails with a
 * TTransportException wrapping the rejected submission.
 */
package com.zenverix.mobile.base.grant.transport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TTimeoutTransport extends TTransport {

    private final TTransport _transport;
    private long _timeout;
    private final ExecutorService _readerExecutor = Executors.newSingleThreadExecutor();

    public TTimeoutTransport(TTransport transport, long timeoutInMilliseconds) {

        _transport = transport;
        _timeout = timeoutInMilliseconds;
    }

    /**
     * Takes effect for reads started after the call, since each read looks up _timeout when it
     * begins waiting.
     */
    public void setTimeout(long timeoutInMilliseconds) {

        _timeout = timeoutInMilliseconds;
    }

    public long getTimeout() {

        return _timeout;
    }


    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {

        // The read runs on a separate thread so that a blocked read gives up after the timeout.

        Future<Integer> future = null;
        try {
            future = _readerExecutor
                    .submit(new TimeoutReaderCallable(_transport, buf, off, len));
            // With a timeout of 5000 ms, a read that has returned nothing after five seconds ends
            // here in a TimeoutException.
            final int bytesRead = future.get(_timeout, TimeUnit.MILLISECONDS);

            if (bytesRead == -1) {

                throw new TTransportException(TTransportException.END_OF_FILE,
                        "Remote Bluetooth device disconnected (RFCOMM read returned -1)");
            }

            return bytesRead;

        } catch (TTransportException tte) {

            // Rethrown as is so the broad catch below does not wrap the end-of-file exception a
            // second time.
            throw tte;

        } catch (TimeoutException te) {

            // Cancelling with interruption interrupts the reader thread running the abandoned read
            // before the timeout is reported.
            future.cancel(true);
            throw new TTransportException(te.getLocalizedMessage(), te);

        } catch (ExecutionException ee) {

            // Unwraps a transport exception raised by the wrapped read so callers see its original
            // type and error code.
            if (ee.getCause() instanceof TTransportException) {
                throw (TTransportException) ee.getCause();
            }
            throw new TTransportException(ee.getLocalizedMessage(), ee);

        } catch (Exception ex) {

            throw new TTransportException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {

        _transport.write(buf, off, len);
    }

    @Override
    public boolean isOpen() {

        return _transport.isOpen();
    }

    @Override
    public void open() throws TTransportException {

        _transport.open();
    }

    @Override
    public void close() {

        _transport.close();
        // shutdownNow also interrupts a read still running on the reader thread.
        _readerExecutor.shutdownNow();
    }

    @Override
    public void flush() throws TTransportException {

        _transport.flush();
    }

    private record TimeoutReaderCallable(TTransport _source,
            byte[] _buf,
            int _off,
            int _len)
            implements Callable<Integer> {

        @Override
        public Integer call() throws Exception{

            return _source.read(_buf, _off, _len);
        }
    }
}
