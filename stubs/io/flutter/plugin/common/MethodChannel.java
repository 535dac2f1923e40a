// Stand-in for Flutter's method channel (io.flutter.plugin.common.MethodChannel). The handler set here is kept by the
// messenger under the channel name. No Dart runs here: invokeFromDart plays Dart's part, delivering a call to that
// handler on the main thread, and the returned Reply holds the handler's answer.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /**
     * Dart calls method on this channel. The call runs at once when made on the main thread, else it is posted there.
     * With no handler set the reply is notImplemented, as Dart would see it.
     */
    public Reply invokeFromDart(String method, Object arguments) {
        final Reply reply = new Reply();
        final MethodCall call = new MethodCall(method, arguments);
        Runnable deliver = () -> {
            MethodCallHandler handler = messenger.getMethodCallHandler(name);
            if (handler == null) {
                reply.notImplemented();
            } else {
                handler.onMethodCall(call, reply);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
        return reply;
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** The answer Dart gets to one call: status stays null until the handler answers. */
    public static final class Reply implements Result {
        public static final String SUCCESS = "success";
        public static final String ERROR = "error";
        public static final String NOT_IMPLEMENTED = "notImplemented";

        public volatile String status;
        public volatile Object result;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        private void checkUnanswered() {
            if (status != null) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override
        public synchronized void success(Object result) {
            checkUnanswered();
            this.result = result;
            status = SUCCESS;
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            checkUnanswered();
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            status = ERROR;
        }

        @Override
        public synchronized void notImplemented() {
            checkUnanswered();
            status = NOT_IMPLEMENTED;
        }
    }
}
