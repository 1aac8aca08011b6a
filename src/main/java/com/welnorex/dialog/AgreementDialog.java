/*
 * Shows a titleless popup with a clickable agreement link and two buttons, and back presses or
 * outside taps cannot close it. The constructor takes one listener, and onCreate attaches it to
 * both buttons. That listener must tell agree from cancel by the clicked view's id, and it must
 * also close the dialog.
 */
package com.welnorex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welnorex.R;
import com.welnorex.utills.Logger;

public class AgreementDialog extends Dialog {
    Context context;
    TextView agreementLink;
    Button agreeButton;
    Button cancelButton;
    View.OnClickListener listener;

    public AgreementDialog(Context context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, so it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);

        setContentView(R.layout.gps_agree_popup);
        setCancelable(false);

        agreementLink = (TextView) findViewById(R.id.agreement_link);
        agreeButton = (Button) findViewById(R.id.btn_agree);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        // clickable link to the service URL
        String contents = String.format("<a href = \"%s\">%s", context.getString(R.string.service_url), "AgreementService");
        // Logs the view and the HTML string built above.
        Logger.log(agreementLink + " " + contents);
        agreementLink.setText(Html.fromHtml(contents));
        // Without LinkMovementMethod the anchor text still shows but does not respond to taps.
        agreementLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Agree and cancel get the same listener object.
        agreeButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }
}
