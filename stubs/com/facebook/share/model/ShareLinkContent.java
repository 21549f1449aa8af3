/*
 * Stand-in for the Facebook SDK (not the SDK): a link to share.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri _contentUrl;

    private ShareLinkContent(Uri contentUrl) {
        _contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return _contentUrl;
    }

    public static final class Builder {
        private Uri _contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            _contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(_contentUrl);
        }
    }
}
