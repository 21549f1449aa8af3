/*
 * Stand-in for the Facebook SDK (not the SDK): the outcome of a share screen.
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String _postId;

        public Result(String postId) {
            _postId = postId;
        }
    }
}
