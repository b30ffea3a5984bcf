/*
 * Subscription screen where the main button starts a purchase through SubscriptionBilling, and
 * another action opens the Play Store subscriptions page in a viewer. An intent extra stored under
 * an empty key sets the mode, and mode "d" reveals the change-subscription button.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SubscriptionActivity2  extends AppCompatActivity {
	Context activity;
	SubscriptionBilling billing;

	String mode = "";

	public void manageSubscription(View view){
		try {
			Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
			Intent intent_current = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent_current);
		} catch (Exception e){
			Toast.makeText(this,"Cannot open browser! "+e,Toast.LENGTH_LONG).show();
			return;
		}
	}

	public void onBackPressed() {
		finish();

	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s);
		activity = this;
		Bundle extra = getIntent().getExtras();
		if (extra != null)
			mode = (String) extra.get("");
		Button manageSubscription;
		if(mode.equals("d")){
			manageSubscription = (Button)findViewById(R.id.button_change_subscription2);
			manageSubscription.setVisibility(View.VISIBLE);
		}

		// Created at the end of onCreate, so onMainButtonClicked depends on it being set before
		// any click.
		billing = new SubscriptionBilling(this);

	}
	public void onDestroy(){
		super.onDestroy();
	}
	public void onMainButtonClicked(View v){
		billing.startPurchase();
	}

}
