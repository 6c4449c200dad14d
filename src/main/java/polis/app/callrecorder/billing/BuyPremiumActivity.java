/*
 * Builds the premium offer in code: a text and a buy button. A click asks PlayBilling to purchase
 * the premium SKU and then checks Config.isPremium. If premium is granted the screen closes;
 * otherwise a toast says the purchase was not completed.
 */
package polis.app.callrecorder.billing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.PlayBilling;

import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

/** The premium offer. The purchase goes to Google Play's billing; what it grants, Config.isPremium() reads. */
public class BuyPremiumActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // The theme is chosen before super.onCreate so that the views created below use it.
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setTitle(R.string.premium);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in pixels, not dp.
        layout.setPadding(32, 32, 32, 32);
        TextView offer = new TextView(this);
        offer.setText(R.string.premium_offer);
        layout.addView(offer);
        Button buy = new Button(this);
        buy.setText(R.string.buy);
        buy.setOnClickListener(v -> {
            PlayBilling.purchase(Config.PREMIUM_SKU);
            // The result is read right after purchase returns. Any purchase that is not granted by
            // then is reported as not completed.
            if (settings.isPremium()) {
                finish();
            } else {
                Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
            }
        });
        layout.addView(buy);
        setContentView(layout);
    }
}
