/*
 * Registers a new user by phone number. Tapping submit checks the entered number's length, asks
 * the Arrownock social service whether a user with that username exists, and if none does, starts
 * CIAService verification for it. Verification results either open CompleteDataActivity with the
 * number, fall back to a dialog where the user types a code, or show a Snackbar. The submit button
 * is greyed and disabled while work is in flight; setBTColorAndClick(0) re-enables it after a
 * twenty-second countdown that a worker thread reports through mHandler.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import lorbetor.czzs.MyApplication;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.czzs.util.SystemUtil;
import lorbetor.shejiao.R;

import cn.ciaapp.sdk.CIAService;
import cn.ciaapp.sdk.VerificationListener;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ActivityBase {
	Activity					mContext;
	EditText					et_phonenumber;
	Button						bt_submit;
	/**
	 * Set only once the query finds no existing user; validateSuccess reads it as the username
	 * extra.
	 */
	String						mPhonenumber;
	String						TAG	= "Register";
	/**
	 * Created in onCreate on the main thread, so countdown messages sent from the worker thread
	 * update bt_submit on the UI thread; also used to post the delayed scroll.
	 */
	private Handler				mHandler;
	ScrollView					mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		MyApplication.addActivity(RegisterActivity.this);
		MDStatusBarCompat.setStatusBar(this);
		mContext = RegisterActivity.this;

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Countdown messages carry their label in obj. The closing message has no obj and
				// arg1 20, and the block below then overwrites the text and makes the button
				// clickable again.
				bt_submit.setText((String) msg.obj);

				if (msg.arg1 == 20) {
					bt_submit.setBackgroundColor(Color.parseColor("#16B001"));
					bt_submit.setText("一键验证");
					bt_submit.setClickable(true);
				}
			}
		};
		findView();

		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String str_phonenumber = et_phonenumber.getText()
						.toString();
				// Only the length is checked, so any 11-character entry such as 12345678901
				// passes. A shorter or longer entry hides the keyboard and shows a Snackbar
				// without disabling the button.
				if (str_phonenumber.length() == 11) {// 合法的手机号
					// Disabled before the network call so further taps cannot start another query
					// while this one runs; the result callbacks below restore it through
					// setBTColorAndClick(0).
					setBTColorAndClick(1);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("username", str_phonenumber);
					try {
						// The query runs asynchronously, and meta.total in its response decides
						// whether the number is already registered.
						ArrownockUtil.getAnSocial(mContext).sendRequest(
								"users/query.json", AnSocialMethod.GET, params,
								new IAnSocialCallback() {
									@Override
									public void onSuccess(JSONObject response) {
										try {
											int total = response.getJSONObject(
													"meta").getInt("total");
											if (total == 0) {// 此手机号码尚未注册
												Log.i(TAG, "手机号码未注册");
												// Stored before verification starts so
												// validateSuccess, which may later run from the
												// dialog path, has the number.
												mPhonenumber = str_phonenumber;
												// Each status the listener receives is handled below
												// and then logged with its message and phone; status
												// 1210 only logs, leaving the button disabled.
												CIAService.startVerification(
														str_phonenumber,
														new VerificationListener() {

															@Override
															public void onStateChange(
																	int status,
																	String message,
																	String phone) {
																// After moving on to CompleteDataActivity the
																// countdown still starts, so the button works again
																// if the user returns to this screen.
																if (status == 1000) {
																	Log.i(TAG,
																			"手机验证通过");
																	validateSuccess();
																	setBTColorAndClick(0);
																} else if (status == 1100) {
																	// The button stays disabled while the dialog is
																	// open; the dialog's buttons, or cancelling it, start
																	// the countdown.
																	otherPhoneRegister();// 判断为非手机用户号码，走电话验证
																} else if (status == 1010) {
																	// Status 1010 and any status not handled elsewhere
																	// behave the same: the countdown starts and the
																	// service's message is shown.
																	setBTColorAndClick(0);
																	Snackbar.make(
																			bt_submit,
																			message,
																			Snackbar.LENGTH_LONG)
																			.show();
																} else if (status == 1210) {// 正在发送验证码请等待
																	Log.i(TAG,
																			"验证码发送中");
																} else {
																	setBTColorAndClick(0);
																	Snackbar.make(
																			bt_submit,
																			message,
																			Snackbar.LENGTH_LONG)
																			.show();
																}

																Log.i(TAG,
																		status
																				+ "|"
																				+ message
																				+ "|"
																				+ phone);
															}
														});
											} else {// 该用户已经注册
												// A non-zero total means the username is taken.
												SystemUtil.shutKeyboard(mContext);
												setBTColorAndClick(0);
												Snackbar.make(bt_submit,
														"该手机号已经注册",
														Snackbar.LENGTH_LONG)
														.show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onFailure(JSONObject response) {
										// A failed query restores the button through the
										// countdown, as a taken number does.
										SystemUtil.shutKeyboard(mContext);
										setBTColorAndClick(0);
										Snackbar.make(bt_submit, "请检查网络",
												Snackbar.LENGTH_LONG).show();
									}
								});
					} catch (ArrownockException e) {
						e.printStackTrace();
					}
				} else {
					SystemUtil.shutKeyboard(mContext);
					Snackbar.make(bt_submit, "本宝宝没见过这么短的手机号！！",
							Snackbar.LENGTH_LONG).show();
				}
			}
		});

		et_phonenumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls to the bottom 100 ms after the tap, posted through mHandler so it runs
				// on the main thread.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100);
			}
		});
	}

	/** 验证手机号码成功，将用户信息填入上传。 */
	private void validateSuccess() {
		// Passes the stored mPhonenumber as the username extra, not the current text of the input
		// field.
		Intent intent = new Intent(RegisterActivity.this,
				CompleteDataActivity.class);
		intent.putExtra("username", mPhonenumber);
		startActivity(intent);
	}

	/** 进行倒计时并显示 */
	private void setBTColorAndClick(int model) {
		// Model 0 starts a thread that sends twenty labelled messages one second apart, counting
		// 20 down to 1, then the arg1 20 message, so the button comes back about twenty seconds
		// after the call. Model 1 disables it at once, and other values do nothing.
		switch (model) {
		case 0:// 倒计时后恢复
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						for (int i = 20; i >= 1; i--) {
							sleep(1000);
							Message msg = new Message();
							msg.obj = i + "秒后重新获取";
							mHandler.sendMessage(msg);
						}
						// Sent after the loop; handleMessage re-enables the button only on arg1 ==
						// 20.
						Message msg = new Message();
						msg.arg1 = 20;
						mHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
			break;
		case 1:// 置灰并禁止点击
			bt_submit.setBackgroundColor(Color.GRAY);
			bt_submit.setText("请稍后...");
			bt_submit.setClickable(false);
			break;
		default:
			break;
		}
	}

	/** 手机验证 */
	private void otherPhoneRegister() {
		// The dialog's EditText takes the code. Cancelling and every result of a confirmed code
		// start the countdown again.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText editText = new EditText(this);

		builder.setTitle("手机验证");
		builder.setMessage("我们打了一个电话给您所填写的手机，请输入来电号码的后四位完成验证。");
		builder.setView(editText);

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				CIAService.cancelVerification();
				setBTColorAndClick(0);
			}
		});

		// Back or a touch outside cancels like the 取消 button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				CIAService.cancelVerification();
				setBTColorAndClick(0);
			}
		});

		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The typed text is passed unchanged. Statuses 1110 and 1120 get fixed
						// messages, and other failures show the service's own message.
						String code = editText.getText().toString();
						CIAService.verifySecurityCode(code,
								new VerificationListener() {
									@Override
									public void onStateChange(int status,
											String message, String phone) {
										if (status == 1000) {// 手机验证成功
											validateSuccess();
											setBTColorAndClick(0);
										} else if (status == 1110) {
											SystemUtil.shutKeyboard(mContext);
											Snackbar.make(bt_submit, "验证码错误",
													Snackbar.LENGTH_LONG)
													.show();
											setBTColorAndClick(0);
										} else if (status == 1120) {
											SystemUtil.shutKeyboard(mContext);
											Snackbar.make(bt_submit,
													"验证码无效或过期，请重新获取",
													Snackbar.LENGTH_LONG)
													.show();
											setBTColorAndClick(0);
										} else {
											Snackbar.make(bt_submit, message,
													Snackbar.LENGTH_LONG)
													.show();
											setBTColorAndClick(0);
										}
									}
								});
					}
				});
		builder.show();
	}

	private void findView() {
		// Must run before onCreate attaches the listeners, since they dereference these fields.
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber_register);
		bt_submit = (Button) findViewById(R.id.bt_submit_register);
		mScrollView = (ScrollView) findViewById(R.id.scrollView_register);
	}
}
