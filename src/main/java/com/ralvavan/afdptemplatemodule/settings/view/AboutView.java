/*
 * A settings view that opens an About dialog when tapped, listing version labels and a commit
 * label. Tapping calls showAboutPopup, which inflates the dialog content and fills its labels. It
 * stores the content's versions layout in a field so the long-press listener on the logo can
 * toggle that layout later. The field and the listener are shared state, so the listener only
 * works after a popup has been shown.
 */
package com.ralvavan.afdptemplatemodule.settings.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.settings.SettingPopupUtils;
import com.ralvavan.dp.connection.ConnectionHelper;

public class AboutView extends FrameLayout implements View.OnClickListener {
    private LinearLayout _versionsLayout;

    public AboutView(Context context) {
        super(context);
    }

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AboutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Skipping this in edit mode keeps the layout preview from wiring up click handling that
        // depends on the running app.
        if (isInEditMode()) {
            return;
        }

        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        showAboutPopup();
    }

    public void showAboutPopup() {
        // Inflating with a null parent drops the root's layout params; the dialog size is set
        // instead by the MATCH_PARENT values passed at the end.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.about_content_view, null);

        // Each call replaces this field, so the long-press toggle always acts on the most recently
        // opened popup.
        _versionsLayout = (LinearLayout) contentView.findViewById(R.id.versions);

        ImageView poweredBy = (ImageView) contentView.findViewById(R.id.poweredBy);
        TextView appFactoryVersion = (TextView) contentView.findViewById(R.id.app_factory_version);
        TextView kioskTemplateVersion = (TextView) contentView.findViewById(R.id.kiosk_template_version);
        TextView readerVersion = (TextView) contentView.findViewById(R.id.reader_version);
        TextView gitSha = (TextView) contentView.findViewById(R.id.git_sha);

        poweredBy.setOnLongClickListener(_versionsLongClickListener);

        // When this returns true the logo is gone, so the long-press toggle for the versions
        // layout cannot be reached.
        if (ConnectionHelper.getInstance(getContext()).noBrandingPoweredBy()) {
            poweredBy.setVisibility(GONE);
        }

        // Each label keeps its text from the layout and gets the same fixed suffix appended, so a
        // label "Reader" becomes "Reader (6.1-4)".
        appFactoryVersion.setText(appFactoryVersion.getText() + " (6.1-4)");
        kioskTemplateVersion.setText(kioskTemplateVersion.getText() + " (6.1-4)");
        readerVersion.setText(readerVersion.getText() + " (6.1-4)");

        gitSha.setText("Commit : 90076d3062");

        SettingPopupUtils.createDialogFragment(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    // Long-pressing the "powered by" logo shows or hides the version details.
    private OnLongClickListener _versionsLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The visibility check picks a fade-in when the layout is hidden and a fade-out
            // otherwise, so repeated long presses alternate between the two.
            if (_versionsLayout.getVisibility() == View.GONE) {
                Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_in);
                _versionsLayout.startAnimation(startAnimation);
                _versionsLayout.setVisibility(View.VISIBLE);
            } else {
                Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.af_fade_out);
                _versionsLayout.startAnimation(startAnimation);
                _versionsLayout.setVisibility(View.GONE);
            }

            // Returning false reports the long press as not consumed.
            return false;
        }
    };
}
