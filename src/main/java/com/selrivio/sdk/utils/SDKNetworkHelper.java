/*
 * Network checks and image loading. isConnected asks ConnectivityManager for the active network's
 * state, and isGoogleAvailable opens a TCP connection on port 80 with a five-second timeout.
 * loadImage loads a URL into an ImageView through Glide, using the SDK's application context. The
 * socket check blocks, so it must run off the main thread, or Android throws
 * NetworkOnMainThreadException.
 */
package com.selrivio.sdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.selrivio.sdk.SelriVioSDK;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SDKNetworkHelper {
    /**
     * Read once when the class loads, from a system property with a default host.
     */
    private static final String HOST_GOOGLE = System.getProperty("sdk.network.check.host", "google.com");

    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception e) {
            SDKLoggingHelper.logException(SDKNetworkHelper.class.getSimpleName(), e);
            // Returns true on error, so a failed check does not make the caller treat the device
            // as offline.
            return true;
        }
    }

    public static boolean isGoogleAvailable() {
        // try-with-resources closes the socket right after connecting; only whether the connect
        // succeeds matters.
        try (Socket socket = new Socket()) {
            InetSocketAddress socketAddress = new InetSocketAddress(HOST_GOOGLE, 80);
            socket.connect(socketAddress, 5000);
            return true;
        } catch (UnknownHostException e) {
            SDKLoggingHelper.logException(SDKNetworkHelper.class.getSimpleName(), e);
            return false;
        } catch (Exception e) {
            SDKLoggingHelper.logException(SDKNetworkHelper.class.getSimpleName(), e);
            return false;
        }
    }


    public static void loadImage(String url, ImageView imageView, int placeholder) {
        // The application context ties the load to no activity lifecycle, so it is not cancelled
        // when the view's screen closes. The empty RequestOptions adds nothing.
        RequestBuilder<Drawable> imageRequest = Glide.with(SelriVioSDK.getInstance().getAppContext()).load(url).placeholder(placeholder).centerCrop().apply(new RequestOptions());
        // Both callbacks return false, so Glide keeps its default handling: it shows the image, or
        // the placeholder on failure.
        imageRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        });
        imageRequest.into(imageView);
    }

}
