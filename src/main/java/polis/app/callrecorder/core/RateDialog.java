/*
 * Shows a rating dialog that either sends a high rating to the app store page or turns into a
 * feedback form for lower ratings. Ratings and the run count are written to the shared Config
 * instance. Submitted feedback is sent through an email chooser, with device details, app version,
 * recording settings and the lines returned by PackageFileLister appended. The dialog's single
 * button changes role once a low rating is given.
 */
package polis.app.callrecorder.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Iterator;

import polis.app.callrecorder.R;
import polis.app.callrecorder.info.PackageFileLister;

public class RateDialog {
    private Context context;
    private Config settings;

    public RateDialog(Context context) {
        this.context = context;
        // Config is a shared instance and is initialised with the context before any setting is
        // read or written.
        settings = Config.getInstance();
        settings.init(context);
    }

    public void showRateDialog() {
        final Dialog dialog = new Dialog(this.context);
        dialog.setContentView(R.layout.rate_dialog);
        dialog.setCancelable(true);
        final TextView title = (TextView) dialog.findViewById(R.id.rate_dialog_title);
        final TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.rate_dialog_edit_text_layout);
        final TextInputEditText editText = (TextInputEditText) dialog.findViewById(R.id.rate_dialog_edit_text);
        final Button button = (Button) dialog.findViewById(R.id.rate_dialog_button);
        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.rate_dialog_ratingbar);
        // Before any rating, the button only resets the run count to 0 and closes the dialog.
        button.setOnClickListener(view -> {
            this.settings.setRunCount(0);
            dialog.dismiss();
        });
        // Shake effect for an empty submission: a 10 pixel horizontal shift over 500 ms,
        // oscillated twice by CycleInterpolator(2).
        final TranslateAnimation animation = new TranslateAnimation(0.0F, 10.0F, 0.0F, 0.0F);
        animation.setDuration(500L);
        animation.setInterpolator(new CycleInterpolator(2.0F));
        // Every rating change is stored. Ratings of 4 or more open the store page; lower ratings
        // swap the dialog into the feedback form.
        ratingBar.setOnRatingBarChangeListener((changedRatingBar, rating, fromUser) -> {
            settings.setRating(rating);
            if (rating >= 4.0D) {
                try {
                    // The market scheme needs a store app to handle it. When none can, the store's
                    // web URL is opened instead.
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                dialog.dismiss();
            } else {
                title.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                layout.requestFocus();
                button.setText(context.getString(R.string.submit));
                // This replaces the earlier listener, so from now on the same button submits
                // feedback instead of resetting the run count.
                button.setOnClickListener(view -> {
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        layout.startAnimation(animation);
                    } else {
                        // The report starts with the user's text, followed by a blank line and one
                        // "Label: value" line per detail.
                        String str = editText.getText().toString() + "\n\n";
                        str = str + "Rating: " + ratingBar.getRating() + "\n";
                        str = str + "Manufacturer: " + Build.MANUFACTURER + "\n";
                        str = str + "Brand: " + Build.BRAND + "\n";
                        str = str + "Product: " + Build.PRODUCT + "\n";
                        str = str + "Model: " + Build.MODEL + "\n";
                        str = str + "Android: " + Build.VERSION.RELEASE + "\n";
                        PackageManager packageManager = RateDialog.this.context.getPackageManager();
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                            str = str + "App version: " + packageInfo.versionName + "\n";
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        str = str + "Recording method: " + settings.getRecordingMethod() + "\n";
                        str = str + "Audio Source: " + settings.getAudioSource() + "\n";
                        str = str + "File format: " + settings.getFileFormat() + "\n";
                        str = str + "Delay for incoming: " + settings.getInCallDelay() + "\n";
                        str = str + "Delay for outgoing: " + settings.getOutCallDelay() + "\n";
                        str = str + "Storage: " + settings.getStoragePath() + "\n";
                        // Each string returned for the app's package is appended as its own "REC:"
                        // line.
                        Iterator iterator = PackageFileLister.listFiles(packageManager, "polis.app.callrecorder").iterator();
                        while (iterator.hasNext()) {
                            str = str + "\nREC: " + (String) iterator.next();
                        }
                        // SENDTO with a bare mailto: URI limits the chooser to email apps. The
                        // recipient, subject and body travel as extras.
                        Intent intent = new Intent("android.intent.action.SENDTO");
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@mail.example"});
                        intent.putExtra("android.intent.extra.SUBJECT", "Call Recorder improvements");
                        intent.putExtra("android.intent.extra.TEXT", str);
                        try {
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
                            // The dialog is dismissed only after the chooser starts. If no app can
                            // handle the intent, the form stays open with the text kept.
                            dialog.dismiss();
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                });
            }
        });
        dialog.show();
    }
}
