/*
 * Routes link navigations inside the result WebView and tracks page loading.
 * shouldOverrideUrlLoading URL-decodes each link and hands app-store links, PDFs and APKs to other
 * apps. It reloads known result pages in the same view or through ResultWebChromActivity, and
 * turns vcard:, tel:, mailto:, smsto: and sms: links into contact, dialer, mail or SMS intents. A
 * vcard: link is parsed into the contact fields, which stay on the instance until insertContact
 * reads them when the user confirms the save dialog. The page callbacks show and hide the
 * activity's static progressView.
 */
package com.welnorex.result;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnorex.R;
import com.welnorex.SslAlertPopup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ResultWebViewClient extends WebViewClient {
    private Context context;
    private WebView webView;
    /**
     * Holds the decoded form of the most recent link. All prefix and substring matching uses it,
     * except the .apk check, which tests the raw url.
     */
    private String decodedUrl;

    private AlertDialog contactDialog;

    /**
     * Filled by parseVCard and read by insertContact; an empty string means that key was absent
     * from the link.
     */
    private String contactName = "";
    private String organization = "";
    private String phone = "";
    private String fax = "";
    private String handPhone = "";
    private String email = "";
    private String note = "";
    private String website = "";
    private String address = "";

    /**
     * True only after a link to mobile_result.asp; every other route handled in the
     * ResultWebChromActivity branch resets it to false.
     */
    boolean mobileResultPage = false;

    public ResultWebViewClient(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    private DialogInterface.OnClickListener saveContactListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            insertContact();
        }
    };
    private DialogInterface.OnClickListener cancelContactListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // contactDialog is always assigned in showSaveContactDialog before this listener can
            // be clicked.
            contactDialog.dismiss();
        }
    };

    private void showSaveContactDialog() {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            }
        } else {
            builder = new AlertDialog.Builder(context);
        }
        // The dialog cannot be closed by back or an outside touch, so the user must pick Save,
        // which calls insertContact, or Cancel.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setMessage(R.string.history_detail_save_address);
        builder.setPositiveButton(R.string.history_detail_save, saveContactListener);
        builder.setNegativeButton(R.string.history_detail_cancel, cancelContactListener);

        contactDialog = builder.create();
        contactDialog.setTitle(R.string.history_detail_address_save);
        contactDialog.show();
    }

    /**
     * Fields are read by plain substring search: each value runs from just after its key to the
     * next ';'. Appending a trailing ';' first guarantees that search always finds an end. For
     * vcard:N:Ann;TEL:123 the string becomes vcard:N:Ann;TEL:123; with N: found at 6 and the next
     * ';' at 11. So contactName is substring(8, 11) = Ann, and phone is substring(16, 19) = 123.
     */
    private void parseVCard(String vcard) {
        int startIdx = 0;
        int endIdx = 0;
        // Clearing every field first keeps values from an earlier vcard: link out of this contact.
        contactName = organization = phone = fax = handPhone = email = note = website = address = "";
        if (!vcard.endsWith(";"))
            vcard = vcard + ";";
        startIdx = vcard.indexOf("N:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            contactName = vcard.substring(startIdx + 2, endIdx);
        }
        startIdx = vcard.indexOf("TEL:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            phone = vcard.substring(startIdx + 4, endIdx);
        }
        startIdx = vcard.indexOf("EMAIL:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            email = vcard.substring(startIdx + 6, endIdx);
        }
        startIdx = vcard.indexOf("NOTE:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            note = vcard.substring(startIdx + 5, endIdx);
        }
        startIdx = vcard.indexOf("URL:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            website = vcard.substring(startIdx + 4, endIdx);
        }

        startIdx = vcard.indexOf("ADR:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            address = vcard.substring(startIdx + 4, endIdx);
        }

        // The single-letter keys are searched after the long ones, so the later value wins when
        // both forms are present: T: overwrites TEL:, M: overwrites EMAIL:, U: overwrites URL: and
        // A: overwrites ADR:.
        startIdx = vcard.indexOf("O:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            organization = vcard.substring(startIdx + 2, endIdx);
        }
        startIdx = vcard.indexOf("H:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            handPhone = vcard.substring(startIdx + 2, endIdx);
        }
        startIdx = vcard.indexOf("T:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            phone = vcard.substring(startIdx + 2, endIdx);
        }
        startIdx = vcard.indexOf("F:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            fax = vcard.substring(startIdx + 2, endIdx);
        }
        startIdx = vcard.indexOf("M:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            email = vcard.substring(startIdx + 2, endIdx);
        }
        startIdx = vcard.indexOf("U:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            website = vcard.substring(startIdx + 2, endIdx);
        }
        startIdx = vcard.indexOf("A:");
        if (startIdx != -1) {
            endIdx = vcard.indexOf(";", startIdx);
            address = vcard.substring(startIdx + 2, endIdx);
        }

        showSaveContactDialog();
    }

    /**
     * H: becomes the primary mobile phone, T: or TEL: the secondary work phone, and F: the
     * tertiary work fax. The contacts editor opens pre-filled and the user completes the save
     * there.
     */
    private void insertContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(Contacts.Intents.Insert.NAME, contactName);
        intent.putExtra(Contacts.Intents.Insert.PHONE, handPhone);
        intent.putExtra(Contacts.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE, phone);
        intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        intent.putExtra(Contacts.Intents.Insert.TERTIARY_PHONE, fax);
        intent.putExtra(Contacts.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        intent.putExtra(Contacts.Intents.Insert.EMAIL, email);
        intent.putExtra(Contacts.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        intent.putExtra(Contacts.Intents.Insert.NOTES, note);
        intent.putExtra(Contacts.Intents.Insert.POSTAL, address);
        intent.putExtra(Contacts.Intents.Insert.COMPANY, organization);
        context.startActivity(intent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        String url = request.getUrl().toString();
        Log.e("urlurl1", url);
        // the same rules as for a link given as text
        return shouldOverrideUrlLoading(view, url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        try {
            // A malformed percent escape makes decode throw IllegalArgumentException, and matching
            // then falls back to the raw url.
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            decodedUrl = url;
        }

        // Checked before the context test, so these links go to another app whatever the context
        // is. A missing handler is only logged, and true is still returned so the WebView never
        // loads them itself.
        if (decodedUrl.startsWith("market://")
                || decodedUrl.startsWith("tstore://")
                || decodedUrl.startsWith("onestore://")
                || decodedUrl.endsWith(".pdf")
                || url.endsWith(".apk")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        // Returning true in the branches below stops the WebView from loading the link; only
        // unmatched links reach the default handling at the end.
        if (context instanceof ResultWebChromActivity) {
            // Unlike the other result pages, qr.do goes through the activity, which receives the
            // raw, undecoded url as resultUrl before loadResult runs.
            if (decodedUrl.indexOf("qr.do") != -1) {
                mobileResultPage = false;
                ((ResultWebChromActivity) context).resultUrl = url;
                ((ResultWebChromActivity) context).loadResult();
                return true;
            } else if (decodedUrl.indexOf("otherQR.jsp") != -1) {
                mobileResultPage = false;
                webView.loadUrl(url);
                return true;
            } else if (decodedUrl.indexOf("otherQR.do") != -1) {
                mobileResultPage = false;
                webView.loadUrl(url);
                return true;
            } else if (decodedUrl.indexOf("mobile_result.asp") != -1) {
                mobileResultPage = true;
                webView.loadUrl(url);
                return true;
            }

            if (decodedUrl.startsWith("vcard:")) {
                mobileResultPage = false;
                parseVCard(decodedUrl);
                return true;
            }
            if (decodedUrl.startsWith("tel:")) {
                mobileResultPage = false;
                // tel: and mailto: build their intents from the decoded url, while the store links
                // above use the raw one.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(decodedUrl));
                context.startActivity(intent);
                return true;
            }
            if (decodedUrl.startsWith("mailto:")) {
                mobileResultPage = false;
                Uri uri = Uri.parse(decodedUrl);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                context.startActivity(intent);
                return true;
            }
            if (decodedUrl.startsWith("smsto:")) {
                mobileResultPage = false;
                String number = "";
                String text = "";

                // The format is smsto:number:text. For smsto:123:hi, endIdx is the ':' at 9,
                // number is 123 and text is hi. For smsto:123, endIdx becomes the length 9, so
                // text stays empty. A third ':' ends the text early.
                int startIdx = decodedUrl.indexOf("smsto:");
                int endIdx = decodedUrl.indexOf(":", startIdx + 6);
                if (endIdx == -1)
                    endIdx = decodedUrl.length();
                int endIdx2 = decodedUrl.indexOf(":", endIdx + 1);
                number = decodedUrl.substring(startIdx + 6, endIdx);
                if (endIdx < decodedUrl.length())
                    text = decodedUrl.substring(endIdx + 1, endIdx2 == -1 ? decodedUrl.length() : endIdx2);

                Uri smsUri = Uri.parse("smsto:" + number);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                sendIntent.putExtra("sms_body", text);
                context.startActivity(sendIntent);
                return true;
            }
            if (decodedUrl.startsWith("sms:")) {
                mobileResultPage = false;
                String number = "";
                String text = "";

                // Same parsing with ';' as the separator: sms:123;hi gives number 123 and text hi.
                // The intent is still built with the smsto: scheme.
                int startIdx = decodedUrl.indexOf("sms:");
                int endIdx = decodedUrl.indexOf(";", startIdx + 4);
                if (endIdx == -1)
                    endIdx = decodedUrl.length();
                int endIdx2 = decodedUrl.indexOf(";", endIdx + 1);
                number = decodedUrl.substring(startIdx + 4, endIdx);
                if (endIdx < decodedUrl.length())
                    text = decodedUrl.substring(endIdx + 1, endIdx2 == -1 ? decodedUrl.length() : endIdx2);


                Uri smsUri = Uri.parse("smsto:" + number);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                sendIntent.putExtra("sms_body", text);
                context.startActivity(sendIntent);
                return true;
            }

        }
        // Links not matched above, or any link when context is not a ResultWebChromActivity, get
        // the default WebViewClient behaviour.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // progressView is static on ResultWebChromActivity, so these callbacks reach it without a
        // reference to the activity.
        ResultWebChromActivity.progressView.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // setInitialScale takes a percentage and is reapplied at the start of every page load.
        view.setInitialScale(1);
        ResultWebChromActivity.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        try {
            // Hides the progress view on a failed load too; any exception from doing so is only
            // logged.
            ResultWebChromActivity.progressView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // super is not called. The SslErrorHandler is passed to SslAlertPopup, so whether the load
        // proceeds or is cancelled depends on that popup.
        new SslAlertPopup(handler, context, error).show();
    }

}
