/*
 * Consent panel that shows an HTML text from resources with tappable links and two buttons. Each
 * button makes the panel invisible first and then reports the choice to the Delegate, so the panel
 * is already hidden when the callback runs; it stays attached to its parent.
 */
package com.pelnetia.connect.components;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.core.Logs;

public class GDPRView extends RelativeLayout {

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Subclasses
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public interface Delegate {
        void gdprViewOnClickCancelButton();
        void gdprViewOnClickAcceptButton();
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public GDPRView(final Context context, final Delegate delegate) {
        super(context);
        inflate(context, R.layout.view_gdpr, this);

        TextView textView = (TextView)findViewById(R.id.gdpr_text_view);
        // Html.fromHtml turns the resource's markup into styled text; the LinkMovementMethod set
        // next is what makes its links open on tap.
        textView.setText(Html.fromHtml(context.getString(R.string.gdpr_html)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // 同意ボタン
        findViewById(R.id.gdpr_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logs.log("Accept GDPR.");
                setVisibility(INVISIBLE);
                // Only acceptance is logged; the cancel path calls back without a log line.
                delegate.gdprViewOnClickAcceptButton();
            }
        });

        // キャンセルボタン
        findViewById(R.id.gdpr_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same order as accept: hide first, then the callback.
                setVisibility(INVISIBLE);
                delegate.gdprViewOnClickCancelButton();
            }
        });

    }

}
