/*
 * Shows a login screen that offers previously used accounts, stored by the hosting LoginActivity,
 * for one-tap login. initUserList turns the activity's saved records into UserInfo entries and
 * makes the first one current. Tapping the account name opens a popup list where another record
 * can be picked or deleted. The login button dispatches on the record type to a third-party,
 * normal/mobile or guest login, each sending Http_CA parameters as a socket message and handling
 * the reply in a MessageCallback. recordMap and recordSort hold the saved order that saveUserInfo
 * and removeRecord rewrite.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.ResourceUtil;
import com.zenravio.sdk.utils.ScreenUtils;
import com.zenravio.sdk.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import platform.network.GlobalConfig;
import platform.network.MessageCallback;
import platform.network.MessageManager;

/**
 * 描述：登录常用界面
 */
public class NpcPassportLoginView extends FrameLayout implements View.OnClickListener {

	public static final String TAG = "SdkInvoker";
	private TextView textView_ohter;
	private ImageView imageView_back;
	private ImageView imageView_close;

	private Button button_enter;
	private TextView textView_acdount;
	private ImageView imageView_icon;
	private UserInfo curUserinfo = null;

	private LoginActivity loginActivity;
	private ViewManager manager;
	private PopupWindow popup;
	/**
	 * Filled from tps in initUserList so indexOf(type) gives the index into mips; a type that is
	 * not one of the tps entries yields -1 and cannot be used as an icon index.
	 */
	private ArrayList<String> types = new ArrayList<String>() {};
	/**
	 * Parallel to tps by position, e.g. "mobile" is index 3 and gets R.mipmap.phone; "normal",
	 * "isGuest" and "third" share one icon.
	 */
	private int[] mips = { R.mipmap.icon_small_qq,
			R.mipmap.icon_small_wx, R.mipmap.icon_small_wb,
			R.mipmap.phone, R.mipmap.icon_lg_oldacc,
			R.mipmap.icon_lg_oldacc,
			R.mipmap.icon_lg_oldacc,
			R.mipmap.facebook_logo};
	private String[] tps = { "QQ", "wx", "wb", "mobile", "normal", "isGuest", "third","fb" };

	/**
	 * Supplied by loginActivity.getPassportAccount(); the "sort" key holds the ordered record
	 * keys, and each other key maps to a record read here as [0] type, [1] agent or nick, [2]
	 * account, [3] password.
	 */
	Map<String, String[]> recordMap;
	String[] recordSort;
	/**
	 * Rows shown in the popup, in recordSort order minus the filtered third-party records; index 0
	 * becomes the current account after loading or removal.
	 */
	private List<UserInfo> userList;

	public NpcPassportLoginView(Context context) {
		super(context);
		init();
	}

	public NpcPassportLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NpcPassportLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * 功能： 初始化view,获取页面控件id，设置监听器
	 * 参数： 无
	 * 返回值：无
	 */
	public void init() {
		// The hosting context must be a LoginActivity, otherwise this cast throws.
		loginActivity = (LoginActivity) getContext();
		manager = ViewManager.getInstance(loginActivity);
		// Inflating with this view as root attaches the layout, so the findViewById calls below
		// resolve inside it.
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_passport, this);
		textView_ohter = (TextView) findViewById(R.id.text_passport_otheracc);
		imageView_back = (ImageView) findViewById(R.id.image_passport_back);
		imageView_close= (ImageView) findViewById(R.id.image_passport_close);
		textView_acdount = (TextView) findViewById(R.id.text_vlogin_account);
		button_enter = (Button) findViewById(R.id.button_vlogin_login);
		imageView_icon = (ImageView) findViewById(R.id.image_passport_accicon);

		button_enter.setOnClickListener(this);
		textView_acdount.setOnClickListener(this);
		imageView_back.setOnClickListener(this);
		imageView_close.setOnClickListener(this);
		textView_ohter.setOnClickListener(this);

		// Runs last because it writes the icon and account text fields looked up above.
		initUserList();
	}

	/**
	 * Builds userList from the saved records in sort order and shows the first one; with no
	 * records curUserinfo stays null and do_login only shows a toast.
	 */
	public void initUserList() {
		for (int i = 0; i < tps.length; i++) {
			types.add(tps[i]);
		}
		userList = new ArrayList<UserInfo>();
		recordMap = loginActivity.getPassportAccount();
		recordSort = recordMap.get("sort");
		String sdkname = CAConstants.getString(loginActivity, "sdk_name", "string");
		for (int i = 0; i < recordSort.length; i++) {
			String[] value = recordMap.get(recordSort[i]);
			String showUsername = value[1];

			// A third-party record is kept only when its agent equals GlobalConfig.natvieAgent,
			// and it is then shown as the sdk_name string plus at most the last six characters of
			// the account, e.g. account "ab12345678" shows sdk_name + "345678".
			if (value[0].equalsIgnoreCase("third")) {// 三方过滤
				if (!value[1].equalsIgnoreCase(GlobalConfig.natvieAgent)) {
					continue;
				} else {
					String tail = value[2];
					if(tail!=null) {
						if (tail.length() >= 6) {
							tail = tail.substring(tail.length() - 6);
						}
						showUsername = sdkname + tail;
					}
				}
			}

			LogUtil.info(TAG,"-----------:" + value[0] + "," + showUsername);
			// The whole record array is kept as data because the login methods and saveUserInfo
			// read it by index.
			userList.add(new UserInfo(value[0], showUsername, value[3], value));
		}
		if (userList.size() > 0) {
			curUserinfo = userList.get(0);
			imageView_icon.setImageResource(mips[types.indexOf(curUserinfo.type)]);
			textView_acdount.setText(curUserinfo.username);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == textView_ohter.getId()) {
			manager.showView(loginActivity.getQuickLoginView());
			loginActivity.setDataTrackingPoint("passport_other");
		} else if (view.getId() == textView_acdount.getId()) {
			// The popup is made 260dp wide and anchored under the account text.
			showUserList(textView_acdount, ScreenUtils.dip2px(loginActivity,260));
		} else if (view.getId() == imageView_close.getId()) {
			// Close and back behave the same: the view stack is cleared and the activity finishes.
			manager.clear();
			loginActivity.finish();
		} else if (view.getId() == imageView_back.getId()) {
			manager.clear();
			loginActivity.finish();
		} else if (view.getId() == button_enter.getId()) {
			do_login(view);
		}
	}

	/**
	 * Chooses the login path from the record's type in data[0]; the switch matches
	 * case-sensitively and a type not listed does nothing.
	 */
	public void do_login(View view) {
		if (curUserinfo == null) {
			loginActivity.toast(loginActivity.getString(R.string.sdk_use_ohter_acc));
		} else {
			loginActivity.setDataTrackingPoint("passport");
			String[] data = curUserinfo.data;
			LogUtil.info(TAG,"do_login:" + data[0]);
			switch (data[0]) {
			case "QQ":
			case "wx":
			case "wb":
			case "third":
			case "fb":
				do_passportLogin(view, data, null);
				break;
			case "normal":
			case "mobile":
				do_normalLogin(view, data, null);
				break;
			case "isGuest":
				do_guestLogin(view, data, null);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LogUtil.debug("SdkInvoker","onDetachedFromWindow:");
	}

	private UserInfoAdapter userAdapter;

	// 底部弹出列表
	private void showUserList(View view, int width) {
		// A second tap on the account text closes an open popup instead of reopening it.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		} else {
			if (userList == null || userList.isEmpty()) {
				return;
			}
			if (userAdapter == null) {
				userAdapter = new UserInfoAdapter();
			}
			// The popup and list are built once and reused; later openings only refresh the
			// adapter.
			if (popup == null) {
				View contentView = LayoutInflater.from(loginActivity).inflate(ResourceUtil.a(loginActivity, "R.layout.npc_sdk_pop_record_passport"),
						null);
				ListView listView = (ListView) contentView.findViewById(ResourceUtil.a(loginActivity, "R.id.listview_passport_pw"));
				listView.setCacheColorHint(0);
				listView.setVerticalScrollBarEnabled(false);
				listView.setAdapter(userAdapter);
				// The first row is inflated and measured to size the list, which is safe because
				// the empty case returned above.
				View item = userAdapter.getView(0, null, listView);
				item.measure(0, 0);
				// 最多显示4个
				int showItem = userList.size() < 4 ? userList.size() : 4;
				int totalHei = (item.getMeasuredHeight() + listView.getDividerHeight()) * showItem;
				Log.d(TAG,"showUserList: totalHei:" + totalHei+","+listView.getLayoutParams().height);
				listView.getLayoutParams().height = totalHei;

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// Picking a row makes that record current and refreshes the icon and name
						// shown above the button.
						popup.dismiss();
						curUserinfo = userList.get(position);
						setCurUserText();
					}
				});

				// Focusable with a transparent background so the popup takes touches and shows no
				// frame of its own.
				popup = new PopupWindow(contentView, width, LayoutParams.WRAP_CONTENT, true);
				popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
				popup.setContentView(contentView);
			} else userAdapter.notifyDataSetChanged();

			int offDis = ScreenUtils.dip2px(loginActivity, 8);
			// Offsets the dropdown 8dp right and down from the anchor.
			popup.showAsDropDown(view, offDis, offDis);
		}
	}

	public void setCurUserText() {
		// The view update goes through runInThread because this is reached both from clicks and
		// from socket reply callbacks.
		loginActivity.runInThread(new Runnable() {
			@Override
			public void run() {
				if (curUserinfo != null) {
					imageView_icon.setImageResource(mips[types.indexOf(curUserinfo.type)]);
					textView_acdount.setText(curUserinfo.username);
				} else {
					textView_acdount.setText("");
				}
			}
		});

	}

	// 移除记录
	public void removePopListRecord(UserInfo info) {
		// UserInfo does not override equals, so this removes the very instance passed in.
		userList.remove(info);

		// Whether or not the removed record was current, the first remaining record becomes
		// current.
		if (userList.size() > 0) {
			curUserinfo = userList.get(0);
			setCurUserText();
		} else {
			curUserinfo = null;
			setCurUserText();
		}
		if (userAdapter != null) {
			userAdapter.notifyDataSetChanged();
		}
		// The in-memory list is updated first, then the saved sort order and record string are
		// rewritten.
		removeAccountRecord(info);
		// 没有记录直接隐藏
		if (userList.isEmpty()) {
			if (popup != null) {
				popup.dismiss();
			}
			if (userList.size() == 0) {
				manager.showView(loginActivity.getQuickLoginView());
			}
		}
	}

	// 移除本地记录
	public void removeAccountRecord(UserInfo info) {
		// Drops the account from recordSort first, so the saveUserInfo call at the end no longer
		// writes it.
		removeRecord(info.data);
		String type = info.type;
		if ("normal".equalsIgnoreCase(type)) {
			loginActivity.removeNormalAccount(info.username);
		} else if ("mobile".equalsIgnoreCase(type)) {
			// 移除验证码登录的号码
			String verifyRecord = NPCSdkManager.getInstance().findFileRecord("sql_sdk_verifyloginaccount");
			String[] split = verifyRecord.split(",");
			if (split.length >= 3) {
				if (info.data[1].equalsIgnoreCase(split[2])) {
					NPCSdkManager.getInstance().clearVerifyAccount();
					loginActivity.verifyRcode = new String[] {};
				}
			}
		}

		saveUserInfo();
	}

	/**
	 * 功能： 使用第三方账号登录；
	 * 参数： 需要传入view,和第三方登录的需要的参数，参数列表如下所示
	 * 0,accountType
	 * 1,agent
	 * 2,account
	 * 3,password
	 * 返回值：无
	 */

	public void do_passportLogin(View v, final String[] passportarg, final Callback callback) {
		LogUtil.debug("SdkInvoker","do_passportLogin");
		String accType = passportarg[0];
		final String agent = passportarg[1];
		final String username = passportarg[2];
		final String password = passportarg[3];

		// The waiting popup is shown only when a view is given, and close_popwindow runs on every
		// reply.
		if (v != null)
			loginActivity.show_popwindow(v);

		Http_CA.initparams((String[]) NPCSdkManager.getInstance().stackMap.get("args"), "username", username, "password", password);
		loginActivity.runInSysThread(new Runnable() {
			@Override
			public void run() {
				String[] data = new String[5];
				data[0] = Http_CA.params.get("appid");
				data[1] = Http_CA.params.get("agent");
				data[2] = Http_CA.params.get("channel");
				data[3] = Http_CA.params.get("username");
				data[4] = Http_CA.params.get("password");
				MessageManager.getInstance().waitMessage(2015, data, new MessageCallback() {
					@Override
					public void operate(int t, int flag, Object str1) {
						loginActivity.close_popwindow();
						// Flag 200 is success: the current record is saved at the front and the
						// activity receives the account type with the reply string.
						if (flag == 200) {
							LogUtil.debug("SdkInvoker","登录成功");
							saveUserInfo();
							Object[] os = new Object[] { true, null, null, accType };
							loginActivity.loginSuccessSocket(os, (String) str1);
						} else {
							// A timeout restarts the socket and keeps the record; any other
							// failure with a reply deletes the current record before dealError
							// handles the code.
							if (flag == -20) {// timeout
								MessageManager.getInstance().restatSocket();
							} else if (str1 != null) {
								removePopListRecord(curUserinfo);
							}
							loginActivity.dealError(t, flag, (String) str1);
							loginActivity.runInThread(new Runnable() {
								@Override
								public void run() {
									if (callback != null)
										callback.operate("1", null);

								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * 功能： 使用普通登录，或手机账号登录
	 * 参数： 需要传入view,和普通登录登录的需要的参数，参数列表如下所示
	 * 0,accountType normal or mobile
	 * 1,nick
	 * 2,account
	 * 3,说明这个地方可能存的是密码
	 * 返回值：无
	 */
	public void do_normalLogin(View v, final String[] normalarg, final Callback callback) {
		LogUtil.debug("SdkInvoker","do_normalLogin");
		String accType = normalarg[0];
		final String nick = normalarg[1];
		final String username = normalarg[2];
		final String password = normalarg[3];
		LogUtil.debug("SdkInvoker",username);
		if (v != null)
			loginActivity.show_popwindow(v);

		Http_CA.initparams((String[]) NPCSdkManager.getInstance().stackMap.get("args"), "username", username, "password", password);
		loginActivity.runInSysThread(new Runnable() {
			@Override
			public void run() {
				String appid = Http_CA.params.get("appid");
				String agent = Http_CA.params.get("agent");
				String channel = Http_CA.params.get("channel");
				String username = Http_CA.params.get("username");
				String password = Http_CA.params.get("password");
				// Same field order as the third-party login, but sent as message 2014; username
				// and password here are the values read back from Http_CA.params.
				String[] sendData = new String[] { appid, agent, channel, username, password };
				MessageManager.getInstance().waitMessage(2014, sendData, new MessageCallback() {
					@Override
					public void operate(int t, int flag, Object str1) {
						loginActivity.close_popwindow();
						if (flag == 200) {
							LogUtil.debug("SdkInvoker","登录成功");
							saveUserInfo();
							Object[] os;
							// A mobile record reports success as "isVerifyLogin" and adds the
							// nick, a normal record as "normal".
							if ("mobile".equalsIgnoreCase(accType)) {
								os = new Object[] { false, username, password, "isVerifyLogin", nick };
							} else {
								os = new Object[] { false, username, password, "normal" };
							}

							loginActivity.loginSuccessSocket(os, (String) str1);
						} else {
							// On failure the caller's callback gets "1" before the error is
							// handled, unlike the third-party path, which calls it afterwards.
							loginActivity.runInThread(new Runnable() {
								@Override
								public void run() {
									if (callback != null)
										callback.operate("1", null);
								}
							});
							if (flag == -20) {// timeout
								MessageManager.getInstance().restatSocket();
							} else if (str1 != null) {
								// The reply's "msg" maps two known server texts to toasts; the
								// record is deleted whenever "msg" can be read, while a reply
								// without it or not in JSON raises JSONException and keeps the
								// record.
								try {
									JSONObject jb = new JSONObject((String) str1);
									String msg = jb.getString("msg");
									if (msg.contains("pw error")) {
										loginActivity.toast("密码错误");
									} else if (msg.contains("The account does not exist")) {
										loginActivity.toast("账号不存在");
									}
									removePopListRecord(curUserinfo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Runs for every failure, timeouts included.
							loginActivity.dealError(t, flag, (String) str1);
						}
					}
				});
			}
		});
	}

	/**
	 * 功能： 使用游客登录
	 * 参数： 需要传入view,和游客账号记录，其中：
	 * 2,deviceid
	 * 返回值：无
	 */
	public void do_guestLogin(View v, final String[] oldlaccount, final Callback callback) {
		Log.i(TAG,"do_guestLogin");
		loginActivity.show_popwindow(v);
		loginActivity.runInSysThread(new Runnable() {
			@Override
			public void run() {
				Http_CA.initparams((String[]) NPCSdkManager.getInstance().stackMap.get("args"));
				String appid = Http_CA.params.get("appid");
				String agent = Http_CA.params.get("agent");
				String channel = Http_CA.params.get("channel");
				String deviceid = oldlaccount[2];

				Object[] os = new Object[] { appid, agent, channel, deviceid };
				MessageManager.getInstance().waitMessage(2010, os, new MessageCallback() {
					@Override
					public void operate(int t, int flag, Object str1) {
						loginActivity.close_popwindow();
						String toast = null;
						if (flag == 200) {
							saveUserInfo();
							// The entry marker is set before the activity is told about the guest
							// login.
							GlobalConfig.SDK_ENTRY = "passport_guest";
							loginActivity.loginSuccessSocket(new Object[] { true, deviceid, null, "isGuest" }, (String) str1);
						} else {
							loginActivity.runInThread(new Runnable() {
								@Override
								public void run() {
									if (callback != null)
										callback.operate("1", null);

								}
							});
							// A timeout only restarts the socket and queues a toast; other
							// failures delete the current record and go through dealError, so
							// timeouts skip dealError here.
							if (flag == -20) {// timeout
								MessageManager.getInstance().restatSocket();
								toast = "请求超时，请稍后再试";
							} else {
								removePopListRecord(curUserinfo);
								loginActivity.dealError(t, flag, (String) str1);
							}
						}
						if (toast != null) {
							final String showStr = toast;
							loginActivity.runInThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.show(loginActivity, "" + showStr, 0);
								}
							});
						}
					}
				});
			}
		});
	}

	// 将本次登录的账号增加到记录头部做排序
	public void saveUserInfo() {
		StringBuffer sb = new StringBuffer();

		String uid = null;
		if (curUserinfo != null) {
			String[] value = curUserinfo.data;
			// A record marked invalud is not placed first and uid stays null, so no record is
			// filtered out below.
			if (!curUserinfo.invalud) {
				sb.append(value[0] + "," + value[1] + "," + value[2] + "," + value[3] + ",");
				uid = value[2];
			}
		}

		boolean isOften = false;
		for (int i = 0; i < recordSort.length; i++) {
			String[] value = recordMap.get(recordSort[i]);
			// Sort keys with no record in recordMap are skipped.
			if (value == null) {
			} else if ((uid == null || !uid.equalsIgnoreCase(value[2]))) { // 将以前相同的账号移除，以最新的添加

				if (isOften)
					sb.append(",");
				sb.append(value[0] + "," + value[1] + "," + value[2] + "," + value[3]);

				isOften = true;
			}
		}
		NPCSdkManager.getInstance().saveFileRecord("sql_sdk_passport", sb.toString());
	}

	// 从排序记录中移除该账号
	public void removeRecord(String[] value) {
		String type = value[0];
		String name = value[1];
		String uid = value[2];

		// Third-party records are left in the sort order.
		if (type.equalsIgnoreCase("third")) {// 三方不移除
			return;
		}

		StringBuffer sb = new StringBuffer();

		boolean isOften = false;
		for (int i = 0; i < recordSort.length; i++) {
			String account = recordSort[i];
			if (account.equalsIgnoreCase(uid)) {
				// 跳过要移除的账号
			} else {
				if (isOften)
					sb.append(",");
				sb.append(account);

				isOften = true;
			}
		}

		String[] split = sb.toString().split(",");
		recordSort = split;
		recordMap.put("sort", recordSort);
	}

	/**
	 * A display row that keeps the raw record in data; guest names of six or more characters
	 * become the Guest string plus the last six characters, shorter ones are kept as they are.
	 */
	public class UserInfo {
		public String type;
		public String username;
		public String password;
		public boolean invalud = false;

		public UserInfo(String type, String username, String password, String[] data) {
			this.type = type;
			this.username = username;
			this.password = password;
			this.data = data;
			if (this.type.equalsIgnoreCase("isGuest")) {
				if (username.length() >= 6) {
					this.username =loginActivity.getString(R.string.Guest) + username.substring(username.length() - 6);
				}
			}
		}

		public String[] data;
	}

	/**
	 * Reads userList directly, so any change to the list needs notifyDataSetChanged before the
	 * popup shows it.
	 */
	private class UserInfoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public Object getItem(int position) {
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			// Reuses the recycled row view when the list supplies one.
			if (itemView == null) {
				itemView = LayoutInflater.from(loginActivity).inflate(ResourceUtil.a(loginActivity, "R.layout.npc_sdk_pop_record_passport_list_item"), null);
			}
			View tv_nickname = itemView.findViewById(ResourceUtil.a(loginActivity, "R.id.passport_sdk_nickname"));
			final ImageView iv_delete = (ImageView) itemView.findViewById(ResourceUtil.a(loginActivity, "R.id.pop_passport_delete"));
			final ImageView iv_icon = (ImageView) itemView.findViewById(ResourceUtil.a(loginActivity, "R.id.pop_passport_icon"));

			final String type = userList.get(position).type;
			iv_icon.setImageResource(mips[types.indexOf(type)]);

			// The listener removes the row at the position captured at bind time; if that was the
			// current account, the first remaining one, or null, becomes current.
			iv_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfo info = userList.remove(position);
					// 当点击删除为当前账号,且该账户不止一个账号的时候
					if (curUserinfo == info) {
						if (userList.size() > 0) {
							curUserinfo = userList.get(0);
						} else {
							curUserinfo = null;
						}
						setCurUserText();
					}

					removeAccountRecord(info);

					// Unlike removePopListRecord, an emptied list only closes the popup and does
					// not switch to the quick login view.
					if (userList.isEmpty()) {
						popup.dismiss();
					}
					// Rebinding after removal gives each row's delete listener its new position
					// again.
					userAdapter.notifyDataSetChanged();
				}
			});
			((TextView) tv_nickname).setText(userList.get(position).username);
			return itemView;
		}
	}
}
