// Stand-in for the Facebook SDK's audience of published posts.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
