package com.lanretix.android.remotesupport.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the privacy policy, the licenses and the app version. The first two open their screens,
 * handing on the interrupted flag this screen was started with.
 */
public class RemoteSupportInformationActivity extends RemoteSupportControlActivity{
	/**
	 * Log tag context
	 */
	private static final String TAG = "RemoteSupportInformationActivity";

	/** Row of the privacy policy entry. */
	private static final int ROW_PRIVACY_POLICY = 0;

	/** Row of the licenses entry. */
	private static final int ROW_LICENSES = 1;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.information, R.string.screen_id_information);
		getActionBar().hide();
		setBackKeyAsAbort(false);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.information), (view, insets) -> {
			boolean isMarginRemove = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
			if(isMarginRemove){
				return WindowInsetsCompat.CONSUMED;
			} else {
				Insets systemBars = insets.getInsets( WindowInsetsCompat.Type.tappableElement() | WindowInsetsCompat.Type.navigationBars());
				view.setPadding(0, systemBars.top, 0, systemBars.bottom);
				return WindowInsetsCompat.CONSUMED;
			}
		});

		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		data.add(createRow(getString(R.string.title_privacy_policy), getString(R.string.comment_privacy_policy)));
		data.add(createRow(getString(R.string.title_licenses), getString(R.string.comment_licenses)));
		data.add(createRow(getString(R.string.title_version), getVersionName()));

		ListView listView = (ListView)findViewById(R.id.informationListView);
		listView.setAdapter(new SimpleAdapter(
				this,
				data,
				R.layout.information_list,
				new String[] { "title", "comment" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				if(position == ROW_PRIVACY_POLICY){
					// Set before leaving, so this screen's onPause does not start the interrupt
					// service under the privacy policy screen.
					mIsShowPrivacy = true;
					startActivity(IntentFactory.createRemoteSupportPrivacyPolicyIntent(getApplicationContext(), mInterrupt));
				} else if(position == ROW_LICENSES){
					startActivity(IntentFactory.createRemoteSupportLicensesIntent(getApplicationContext(), mInterrupt));
				}
			}
		});
	}

	private static Map<String, String> createRow(String title, String comment){
		Map<String, String> row = new HashMap<String, String>();
		row.put("title", title);
		row.put("comment", comment);
		return row;
	}

	private String getVersionName(){
		try{
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e){
			Log.e(TAG, e.toString());
			return "";
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause(){
		// Both screens that open this one set their flag before leaving; it is cleared here, so
		// their next onPause shows their floating view again.
		mIsShowInformation = false;
		ResolveBaseActivity.mIsShowInformation = false;

		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume(){
		super.onResume();

		mIsShowInformation = true;
	}
}
