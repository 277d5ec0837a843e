// Stand-in for the Facebook SDK's error for a screen or dialog the user canceled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
