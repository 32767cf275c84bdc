// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Sign-In through the old
// client API). Nothing is connected: the client only carries the sign-in options to the Intent.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(int errorCode);
    }

    public final Context context;
    public final GoogleSignInOptions options;

    public GoogleApiClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public static class Builder {
        public final Context context;
        public GoogleSignInOptions options;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignores both arguments here; the library ties connecting to the activity's lifecycle and
         * reports failures to the listener.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api, GoogleSignInOptions options) {
            this.options = options;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, options);
        }
    }
}
