/*
 * Makes file inputs in a WebView page deliver images through a JavaScript bridge instead of the
 * native file dialog. attachClickHandler injects a jQuery script that tags each file input with a
 * data-kkid number and routes clicks to KitKatQuery.chooseFile. chooseFile records that id and the
 * input name, then opens the chrome client's chooser. The picker result comes back through
 * handleResult, which encodes the image as a base64 JPEG and writes it into a hidden input next to
 * the original. kkid and inputName are the state shared between the bridge call and handleResult,
 * and are cleared after every result.
 */
package ru.norlavia.android.app.ui.common.fragment;

import lib.common.android.core.io.util.streams.StreamUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import shared.android.app.core.util.BitmapLoader;
import shared.android.app.core.util.MainHandler;

import java.io.ByteArrayOutputStream;

import ru.norlavia.android.app.ui.common.view.webview.WebView;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Чтобы работал выбор картинок на 4.4 приходятся хачить
 */
public class EmbeddedWebFragmentKitkatWorkaround {

    public static final String TAG = "EmbeddedWebFragmentKitkatWorkaround";

    public final EmbeddedWebFragment.ChromeClient chromeClient;

    public final EmbeddedWebFragment fragment;

    public EmbeddedWebFragmentKitkatWorkaround(EmbeddedWebFragment.ChromeClient chromeClient, EmbeddedWebFragment fragment) {
        this.chromeClient = chromeClient;
        this.fragment = fragment;
    }

    /**
     * Null means no chooser request is pending; handleResult then injects nothing.
     */
    public String kkid;
    public String inputName;
    public final Handler handler = new MainHandler();
    /**
     * Posted on the main handler because JavascriptInterface methods run on a WebView background
     * thread.
     */
    public final Runnable openChooserTask = new Runnable() {
        @Override
        public void run() {
            chromeClient.openFileChooser(null);
        }
    };

    @SuppressLint("AddJavascriptInterface")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void addKitKatQuery(final android.webkit.WebView webView) {
        // The name must match the global the injected script calls; an interface added this way
        // becomes visible to pages loaded after the call.
        webView.addJavascriptInterface(new KitKatQuery(), "KitKatQuery");
    }

    public void attachClickHandler(final android.webkit.WebView webView) {
        // Runs one second after the call. The document flag stops repeated calls from adding
        // duplicate click handlers, nothing is attached when jQuery ($) is absent, and returning
        // false from the handler cancels the input's default action.
        webView.postDelayed(() -> {
            try {
                webView.loadUrl(
                    "javascript:(function() {\n" +
                        " if (!document.kitkatCallbackIsAttached && typeof $ !== 'undefined') {\n" +
                        "  $(function() {\n" +
                        "   var kkids = 0;\n" +
                        "   $(document).on('click', 'input[type=file]', function() {\n" +
                        "    if (this.getAttribute(\"data-kkid\") == null) { this.setAttribute(\"data-kkid\", ++kkids); };\n" +
                        "    KitKatQuery.chooseFile(this.getAttribute(\"data-kkid\"), this.name);\n" +
                        "    return false;\n" +
                        "   });\n" +
                        "  });\n" +
                        "  document.kitkatCallbackIsAttached = true;\n" +
                        " }\n" +
                        "})();"
                );
            } catch (NullPointerException ex) {
                SysUtils.logExceptionWithTag(TAG, "Unable to attach click handler", ex);
            }
        }, 1000L);
    }

    public class KitKatQuery {

        public KitKatQuery() {
        }

        @JavascriptInterface
        public void chooseFile(String kkid, String inputName) {
            EmbeddedWebFragmentKitkatWorkaround.this.kkid = kkid;
            EmbeddedWebFragmentKitkatWorkaround.this.inputName = inputName;
            // Removing before posting merges rapid repeated clicks into a single chooser opening
            // 200 ms after the last one.
            handler.removeCallbacks(openChooserTask);
            handler.postDelayed(openChooserTask, 200);
        }

    }

    /**
     * The intent's data URI is preferred, with candidateUri as the fallback. Returns true only
     * when there is no intent data but a candidateUri, and false in every other case, including
     * when encoding fails.
     */
    public boolean handleResult(int resultCode, Intent data, Uri candidateUri) {
        try {
            Uri uri = null;
            WebView webView = fragment.getWebView();
            if (Activity.RESULT_OK == resultCode && kkid != null && inputName != null && webView != null) {
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                } else if (candidateUri != null) {
                    uri = candidateUri;
                }
                if (uri != null) {
                    String base64Jpeg = toBase64Jpeg(webView.getContext(), uri);
                    if (base64Jpeg != null) {
                        // Example: "photos[]" becomes "photos-data[]" and "avatar" becomes
                        // "avatar-data"; replace removes every "[]" in the name.
                        String kkidInputName = inputName.endsWith("[]") ? (inputName.replace("[]", "") + "-data[]") : (inputName + "-data");
                        // The script finds the file input by data-kkid and stops if it is gone. It
                        // reuses or creates a hidden input after it to hold the data and fires a
                        // jQuery change event when jQuery is present. A message div is added only
                        // once per input. The values are spliced into double-quoted JavaScript
                        // literals.
                        String js = "javascript:(function() {\n" +
                            "  var data = \"" + base64Jpeg + "\";\n" +
                            "  var kkid = \"" + kkid + "\";\n" +
                            "  var dataInputName = \"" + kkidInputName + "\";\n" +
                            "  var kkidSelector = '[data-kkid=\"' + kkid + '\"]';\n" +
                            "\n" +
                            "  var fileInput = document.querySelector('input[type=file]' + kkidSelector);\n" +
                            "  if (fileInput == null) {\n" +
                            "    return;\n" +
                            "  }\n" +
                            "\n" +
                            "  var dataInput = document.querySelector('input[type=hidden]' + kkidSelector);\n" +
                            "  if (dataInput == null) {\n" +
                            "    dataInput = document.createElement('input');\n" +
                            "    dataInput.type = 'hidden';\n" +
                            "    dataInput.name = dataInputName;\n" +
                            "    dataInput.setAttribute(\"data-kkid\", kkid);\n" +
                            "    fileInput.parentNode.insertBefore(dataInput, fileInput.nextSibling);\n" +
                            "  }\n" +
                            "\n" +
                            "  dataInput.value = data;\n" +
                            "  if (typeof $ !== 'undefined') $(dataInput).change();\n" +
                            "\n" +
                            "  var messageDiv = document.querySelector('div' + kkidSelector);\n" +
                            "  if (messageDiv == null) {\n" +
                            "    messageDiv = document.createElement(\"div\");\n" +
                            "    messageDiv.setAttribute(\"data-kkid\", kkid);\n" +
                            "    messageDiv.innerText = \"Выбран " + uri + "\";\n" +
                            "    fileInput.parentNode.insertBefore(messageDiv, fileInput.nextSibling);\n" +
                            "  }\n" +
                            "})();\n";
                        webView.loadUrl(js);
                    } else {
                        return false;
                    }
                }
            }
            if (data == null && candidateUri != null) {
                return true;
            }
        } finally {
            // Cleared even when an exception escapes, so a later result cannot target a stale
            // input.
            kkid = null;
            inputName = null;
        }
        return false;
    }

    public static String toBase64Jpeg(Context context, Uri uri) {
        // Returns null when the bitmap cannot be loaded. The image is loaded with 1280 by 1280
        // passed as the limits, compressed as JPEG at quality 60, encoded with Base64.DEFAULT, and
        // recycled in finally once it has been encoded.
        Bitmap bitmap = BitmapLoader.loadScaled(context, uri, 1280, 1280);
        if (bitmap == null) {
            return null;
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                byte[] byteArray = stream.toByteArray();
                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            } finally {
                StreamUtils.closeQuietly(stream, TAG);
            }
        } finally {
            bitmap.recycle();
        }
    }

}
