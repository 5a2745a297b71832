/*
 * Lets the user pick a class name from a table stored as table.json in the app's files directory,
 * and returns the pick to the caller through setResult. getData reads that file, fills mData from
 * its classnames array and rebuilds the list. The menu's term item downloads an index of terms
 * from mainpath and lists each term as a clickable row in a dialog. Choosing a row makes
 * downloadTable save that term's JSON over table.json and call getData again. If the file is
 * absent or doesn't parse, a Snackbar points the user to the term menu.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lorbetor.czzs.MyApplication;
import lorbetor.czzs.adapter.SelectTableAdapter;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.shejiao.R;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTableActivity extends ActivityBase {
	Activity						mContext;
	LinearLayoutManager				mLinearLayoutManager;
	RecyclerView					mRecyclerView;
	SelectTableAdapter				mAdapter;
	Toolbar							mToolbar;
	List<String>					mData	= new ArrayList<String>();
	/**
	 * Index URL; parseData expects it to return a JSON array of objects with name and url strings.
	 */
	public static String			mainpath	= "http://tables.example/main.json";
	RelativeLayout					mProgresbar;
	/**
	 * Set in init from getFilesDir(); downloadTable writes this file and getData reads it.
	 */
	String							tablepath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_table_layout);
		init();
		findView();
		initView();
		// Runs last because it needs tablepath and mContext from init, the views from findView,
		// and the layout manager that initView sets on mRecyclerView.
		getData();
	}

	private void initView() {
		mToolbar.setTitle("选择班级");
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectTableActivity.this.finish();
			}
		});
		mToolbar.setTitleTextColor(Color.WHITE);

		mLinearLayoutManager = new LinearLayoutManager(mContext);

		mRecyclerView.setLayoutManager(mLinearLayoutManager);
	}

	private void findView() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar_selecttable);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_selecttable);
		mProgresbar = (RelativeLayout) findViewById(R.id.progressbar_selecttable);
	}

	private void init() {
		MDStatusBarCompat.setStatusBar(this);
		mContext = SelectTableActivity.this;
		tablepath = getFilesDir() + "/table.json";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add("选择学期");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				// The dialog body starts with its progress bar; one row per term is appended once
				// the index arrives.
				final LinearLayout ll = (LinearLayout) LayoutInflater.from(
						mContext).inflate(R.layout.select_table_dialog_layout,
						null, false);
				final ProgressBar pb = (ProgressBar) ll
						.findViewById(R.id.progressbar_selecttabledialog);
				builder.setTitle("选择学期");
				builder.setView(ll);
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				// Kept so a row's click can dismiss the dialog after starting the download.
				final AlertDialog dialog = builder.show();

				// request maintable
				Request<JSONArray> request = NoHttp.createJsonArrayRequest(
						mainpath, RequestMethod.GET);
				// ONLY_REQUEST_NETWORK bypasses the cache, so the term list comes from the server
				// each time the dialog opens.
				request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
				MyApplication.getRequestQueue().add(1, request,
						new SimpleResponseListener<JSONArray>() {
							@Override
							public void onSucceed(int what,
									Response<JSONArray> response) {
								Log.i("Select", response.get().toString());
								// Entries without a usable name or url are already left out here.
								final List<Data> list = parseData(response);
								ll.setOrientation(LinearLayout.VERTICAL);
								for (int i = 0; i < list.size(); i++) {
									final Data data = list.get(i);
									View v = LayoutInflater.from(mContext)
											.inflate(R.layout.table_item, null,
													false);
									TextView tv = (TextView) v
											.findViewById(R.id.tv_content_tableitem);
									tv.setText(data.name);
									tv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// downloadTable is asynchronous; the dialog closes at
											// once, and the class list refreshes only when the
											// download succeeds.
											downloadTable(data.url);
											dialog.dismiss();
										}
									});
									ll.addView(v);
								}
								pb.setVisibility(View.GONE);
							}

							@Override
							public void onFailed(int what, String url,
									Object tag, Exception exception,
									int responseCode, long networkMillis) {
							}
						});
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	private void downloadTable(String tableURL) {
		Log.i("path", "课表地址：" + tableURL);
		Request<JSONObject> request = NoHttp.createJsonObjectRequest(tableURL,
				RequestMethod.GET);
		MyApplication.getRequestQueue().add(1, request,
				new SimpleResponseListener<JSONObject>() {
					@Override
					public void onSucceed(int what,
							Response<JSONObject> response) {
						// createNewFile runs only when the file is absent. FileWriter then
						// truncates it, so table.json holds only the latest download.
						File file = new File(tablepath);
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							FileWriter fileWriter = new FileWriter(file);
							BufferedWriter bw = new BufferedWriter(fileWriter);
							Log.i("Rsponse", "下载时数据："
									+ response.get().toString());
							try {
								// The whole response is written as one string, and the finally
								// block closes the writer even if the write throws.
								bw.write(response.get().toString());
							} finally {
								bw.close();
							}
							// Reloads from the file just written, which rebuilds the adapter and
							// the list.
							getData();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(int what, String url, Object tag,
							Exception exception, int responseCode,
							long networkMillis) {

					}
				});
	}

	/** 解析json中的数据 */
	private List<Data> parseData(Response<JSONArray> response) {
		// Each element must be an object with string name and url. An element that fails is logged
		// and left out, so the list can be shorter than the array: three elements with one lacking
		// url give two entries.
		List<Data> list = new ArrayList<Data>();
		JSONArray jsonArray = response.get();
		for (int i = 0; i < jsonArray.length(); i++) {
			Data data = new Data();
			try {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				data.name = new String(jsonObject.getString("name"));
				data.url = jsonObject.getString("url");
				list.add(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Each call clears mData and installs a fresh adapter before reading, so a failed read leaves
	 * an empty list. The file is read in 1024-character chunks and must hold a top-level object
	 * whose classnames array of strings is appended in order.
	 */
	public void getData() {
		mProgresbar.setVisibility(View.VISIBLE);
		mData.clear();
		mAdapter = new SelectTableAdapter(mContext, mData);
		mAdapter.setOnItemClickListener(new SelectTableAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// position indexes mData, the list the adapter was built over, so the clicked name
				// goes back as the classname extra with result code 1.
				String classname = mData.get(position);
				Intent intent = new Intent();
				intent.putExtra("classname", classname);
				setResult(1, intent);// 设置返回码以及返回的数据
				mContext.finish();// 这里需要把activity销毁
			}
		});
		mRecyclerView.setAdapter(mAdapter);// 设置Adapter 不能忘
		File file = new File(tablepath);
		if (file.exists()) {
			try {
				StringBuffer strBuffer = new StringBuffer();
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				int n = 1024;
				char[] buffer = new char[n];
				int len;
				try {
					while ((len = br.read(buffer)) != -1) {
						strBuffer.append(new String(buffer, 0, len));
					}
				} finally {
					br.close();
				}
				Log.i("Table", "下载后数据：" + strBuffer.toString());
				JSONObject jsonObject = new JSONObject(strBuffer.toString());
				JSONArray classnames = jsonObject.getJSONArray("classnames");
				for (int i = 0; i < classnames.length(); i++) {
					mData.add((String) classnames.get(i));
				}
				mAdapter.notifyDataSetChanged();
				// On a read error this line is skipped, leaving the progress bar visible over an
				// empty list. A file that doesn't parse is handled below.
				mProgresbar.setVisibility(View.GONE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				// A corrupt table, or one without classnames, is to be downloaded again.
				mProgresbar.setVisibility(View.GONE);
				Snackbar.make(mToolbar, "请在“选择学期”下载课表", Snackbar.LENGTH_SHORT)
						.show();
			}
		} else {
			mProgresbar.setVisibility(View.GONE);
			Snackbar.make(mToolbar, "请在“选择学期”下载课表", Snackbar.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * One term from the index: its display name and the URL of its table JSON.
	 */
	class Data {
		String	name;
		String	url;
	}
}
