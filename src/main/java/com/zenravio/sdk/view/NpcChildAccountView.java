/*
 * Shows a list of child accounts parsed from a JSON array string, one button per account, labelled
 * with its alias or, failing that, its uid. initAccountList fills dataList, which the adapter and
 * the click handlers both read by position. A row click or a button click wraps the chosen
 * account's JSON object in a one-element JSON array and passes its string form to the hosting
 * ChildAccountActivity through loginSuccessFromChildAccount. The view must be created with a
 * ChildAccountActivity as its context.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ui.ChildAccountActivity;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NpcChildAccountView extends FrameLayout implements View.OnClickListener {
	public static final String TAG="SdkInvoker";
	/**
	 * Shared by the adapter and both click handlers; a list position indexes straight into it.
	 */
	private List<AccoutInfo> dataList=new ArrayList<AccoutInfo>();
	private ListView listView;
	
	private ChildAccountActivity childAccountActivity;
	public NpcChildAccountView(Context context) {
		super(context);
		init();
	}
	public NpcChildAccountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	public NpcChildAccountView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Appends to dataList without clearing it, so calling this twice lists each account twice. If
	 * parsing fails partway, the objects read before the bad index stay in the list and the
	 * exception is only printed.
	 */
	public void initAccountList(String jsonarr){
		try {
			JSONArray json=new JSONArray(jsonarr);
			for (int i = 0; i < json.length(); i++) {
				JSONObject obj=json.getJSONObject(i);
				AccoutInfo acc=new AccoutInfo(obj);
				dataList.add(acc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void init() {
		// The cast throws ClassCastException during construction if the context is any other kind
		// of Context.
		childAccountActivity=(ChildAccountActivity)getContext();
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_childaccount, this);
		listView=(ListView)findViewById(R.id.listview_child_account);
		listView.setCacheColorHint(0);
		listView.setAdapter(new DataAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long l) {
				AccoutInfo acc=dataList.get(position);
				// For a token {"uid":"42"} the string passed on is [{"uid":"42"}].
				JSONArray jsonarr=new JSONArray();
				jsonarr.put(acc.token);
				String []accounts=acc.toArray();
				childAccountActivity.loginSuccessFromChildAccount(jsonarr.toString());
			}
		});
	}
	@Override
	public void onClick(View v) {
		
	}

	class DataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row only when there is no recycled view to reuse.
			if (convertView==null) {
				convertView =LayoutInflater.from(childAccountActivity).inflate(R.layout.npc_sdk_child_account_list_item, null);
			}
			Button btn = (Button) convertView.findViewById(ResourceUtil.a(childAccountActivity, "R.id.btn_child_account_uid"));
			final AccoutInfo acc=dataList.get(position);
			// The listener is set again on every call, because a recycled row would otherwise keep
			// the account of the row it last showed.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LogUtil.info(TAG, "click item btn:");
					JSONArray jsonarr=new JSONArray();
					jsonarr.put(acc.token);
					String []accounts=acc.toArray();
					childAccountActivity.loginSuccessFromChildAccount(jsonarr.toString());
				}
			});
			String text=""+acc.getValue("aliasName");
			// Falls back to the uid only when aliasName is an empty string.
			if ("".equalsIgnoreCase(text)) {
				text=""+acc.getValue("uid");
			}
			
			
			btn.setText(text);
			return convertView;
		}

	}
	
	/**
	 * Keeps the raw object as token, a map from key to string value, and a flat list that
	 * alternates key and value in iteration order.
	 */
	class AccoutInfo{
		JSONObject token;
		Map<String,String> map;
		List<String> list;
		public AccoutInfo(JSONObject obj){
			this.token=obj;
			this.map=new HashMap<String, String>();
			this.list=new ArrayList<String>();
			Iterator keys = obj.keys();
			while (keys.hasNext()) {
				String key=""+keys.next();
				String value=null;
				try {
					// Values are turned into text by concatenation, so the number 42 becomes "42".
					// If get throws, the key is still stored with a null value.
					value=""+obj.get(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				map.put(key, value);
				list.add(key);
				list.add(value);
			}
		}
		public String getValue(String key){
			String value=map.get(key);
			return value;
		}
		/**
		 * Returns the alternating list as an array, for example [uid, 42, aliasName, bob].
		 */
		public String[] toArray(){
			String[] arr=new String[list.size()];
			list.toArray(arr);
			return arr;
		}
	}
}
