/*
 * Dialog fragment that lists the permissions this app requests, each with its system label and
 * description, and reports the user's answer to the host activity through ICallback. onAttach
 * requires the host to implement ICallback. onCreateDialog builds the dialog around a two-line
 * list filled by createData, which looks up each requested permission in PackageManager. Both
 * buttons and cancelling with the back key notify the host.
 */
package com.lanretix.android.remotesupport.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.widget.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestDialogFragment extends DialogFragment {

	public interface ICallback {
		public void onManifestDlgOk();
		public void onManifestDlgCanceled();
	}

	CustomAlertDialogBuilder m_builder;
	AlertDialog m_dlg;

	/**
	 * Set in onAttach; the click handlers check for null before calling it.
	 */
	private ICallback m_listener = null;

	public ManifestDialogFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Attaching to an activity that does not implement ICallback throws ClassCastException.
	    if (activity instanceof ICallback) {
	        m_listener = (ICallback) activity;
	    } else {
	        throw new ClassCastException("listener faild");
	    }    
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		View view = activity.getLayoutInflater().inflate(R.layout.manifest_dlg, null, false);
		m_builder = new CustomAlertDialogBuilder(getActivity());
		m_builder.setCancelable(true);
		// The negative-position button carries the OK label and reports onManifestDlgOk; the
		// positive-position button carries the Cancel label and reports onManifestDlgCanceled.
		m_builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which){
		        if (m_listener != null) {
		        	m_listener.onManifestDlgOk();
		        }
		    }
		});

		m_builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				if (m_listener != null) {
					m_listener.onManifestDlgCanceled();
				}
			}
		});
		m_builder.setTitle(getString(R.string.title_manifest_dialog));

		ListView listView = (ListView) view.findViewById(R.id.permissionListView);
		// The keys "title" and "comment" must match those written by createData; they fill text1
		// and text2 of each manifest_list row.
		SimpleAdapter adapter = new SimpleAdapter(
				activity,
				createData(),
				R.layout.manifest_list,
				new String[] { "title","comment" }, 
				new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
			
		m_builder.setView(view);
		m_dlg = m_builder.create();
		return m_dlg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void onCancel(DialogInterface dialog) {
        // setCancelable(true) lets the back key cancel the dialog, which reports the same callback
        // as the cancel button.
        super.onCancel(dialog);
        //キャンセルボタン押下時の処理
		if (m_listener != null) {
			m_listener.onManifestDlgCanceled();
		}            
    }

	private List<Map<String, String>> createData() {
		List<String> labelList = new ArrayList<String>();
		List<String> commentList = new ArrayList<String>();
		String[] actualList = getPermissionList(getActivity());
		final PackageManager packageManager = getActivity().getPackageManager();

		// A permission unknown to PackageManager, or missing a label or description, is skipped,
		// so the list can be shorter than the requested set.
		for (String perm : actualList) {
			try {
				PermissionInfo permissionInfo = packageManager.getPermissionInfo(perm, 0);
				CharSequence permLabel = permissionInfo.loadLabel(packageManager);
				CharSequence permDescription = permissionInfo.loadDescription(packageManager);
				if (permLabel != null && permDescription != null) {
					// Label and description are added together, keeping both lists index-aligned
					// for the loop below.
					labelList.add(permLabel.toString());
					commentList.add(permDescription.toString());
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

         //２次元のリストデータ生成
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
         
         int i;
         // Each index pairs one label with its description in a map, one map per list row.
         for(i=0;i<labelList.size();i++) {
            Map<String, String> itemEntry = new HashMap<String, String>();
            itemEntry.put("title",labelList.get(i));
            itemEntry.put("comment",commentList.get(i));
            data.add(itemEntry);
        }
         
        return data;
	}

	private String[] getPermissionList(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			// GET_PERMISSIONS makes PackageInfo carry requestedPermissions; a failed package
			// lookup returns null instead.
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException nnfe) {
			return null;
		}
		return packageInfo.requestedPermissions;
	}
}
