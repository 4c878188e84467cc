/*
 * Edits the user's profile with six spinners. initViews sets up the four resource-backed spinners
 * and the city spinner, then calls loadProvinces. On success, that request fills the parallel
 * province and city arrays, builds the province spinner and its listener, then calls
 * loadAccountInfo. loadAccountInfo preselects the saved values and only then sets loaded, which
 * gates submission. Listeners write the chosen positions into index fields that submitAccountInfo
 * reads. skipCityUpdate, under lock, keeps the province listener from overwriting a city list set
 * by loadAccountInfo. doEvent and onActivityResult update the ID and bank icons from PrefsStore.
 */
package com.raltavel.natives.aim.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.login.AimLoginBaseActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息页
 * Class: com.raltavel.natives.aim.activity.AimAccountInfoActivity
 */
public class AimAccountInfoActivity extends AimLoginBaseActivity implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "AimAccountInfoActivity";
	private Context context;

	/**
	 * provinces[i] names a province and citiesByProvince[i] holds that province's cities; both
	 * stay null until loadProvinces succeeds.
	 */
	String[] provinces;
	String[][] citiesByProvince;

	/**
	 * Spinner positions written by the listeners. submitAccountInfo uses them to index the
	 * resource arrays and the province/city arrays, so they must stay within the current adapters.
	 */
	int provinceIndex = 0;
	int cityIndex = 0;
	int marriageIndex = 0;
	int genderIndex = 0;
	int educationIndex = 0;
	int professionIndex = 0;

	String provinceName;
	String cityName;

	String marriageText;
	String genderText;
	String educationText;
	String professionText;
	String areaText;

	Spinner marriageSpinner, genderSpinner, educationSpinner, professionSpinner, provinceSpinner, citySpinner;

	/**
	 * Set only after loadAccountInfo gets an "error" of "0"; until then the submit button shows a
	 * toast instead of posting.
	 */
	boolean loaded = false;

	/**
	 * Held by the province listener and loadAccountInfo so that the flag check and the city
	 * adapter swap happen as one step.
	 */
	private Object lock = new Object();
	// set while the city list is filled programmatically, so the province listener skips one rebuild
	boolean skipCityUpdate = false;

	boolean enabled = true;

	/**
	 * An empty verifiedName means ID verification is not done; bankBound means a non-empty
	 * "bankNo" is stored. doEvent fills both and onActivityResult updates them.
	 */
	boolean bankBound = false;
	String verifiedName = "";

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_account);
		// Kept so anonymous callbacks can pass the activity where "this" would be the inner class.
		context = this;
	}

	@Override
	public void initViews() {
		View btn_bind_back = findViewById(R.id.btn_bind_back);
		btn_bind_back.setOnClickListener(this);

		// Each resource-backed spinner only records its position; submitAccountInfo reads the same
		// string arrays, so an adapter position and an array index refer to the same item.
		marriageSpinner = (Spinner) findViewById(R.id.spinnerM);
		ArrayAdapter<CharSequence> adapter_M = ArrayAdapter.createFromResource(this, R.array.account_spinM,
				R.layout.aim_spanner_item);
		adapter_M.setDropDownViewResource(R.layout.aim_account_item);
		marriageSpinner.setAdapter(adapter_M);
		marriageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				marriageIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		genderSpinner = (Spinner) findViewById(R.id.spinnerS);
		ArrayAdapter<CharSequence> adapter_S = ArrayAdapter.createFromResource(this, R.array.account_spinS,
				R.layout.aim_spanner_item);
		adapter_S.setDropDownViewResource(R.layout.aim_account_item);
		genderSpinner.setAdapter(adapter_S);
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				genderIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		educationSpinner = (Spinner) findViewById(R.id.spinnerE);
		ArrayAdapter<CharSequence> adapter_E = ArrayAdapter.createFromResource(this, R.array.account_spinE,
				R.layout.aim_spanner_item);
		adapter_E.setDropDownViewResource(R.layout.aim_account_item);
		educationSpinner.setAdapter(adapter_E);
		educationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				educationIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		professionSpinner = (Spinner) findViewById(R.id.spinnerW);
		ArrayAdapter<CharSequence> adapter_W = ArrayAdapter.createFromResource(this, R.array.account_spinW,
				R.layout.aim_spanner_item);
		adapter_W.setDropDownViewResource(R.layout.aim_account_item);
		professionSpinner.setAdapter(adapter_W);
		professionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				professionIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The city spinner gets no adapter here; one is installed only when a province is selected
		// or loadAccountInfo sets it.
		citySpinner = (Spinner) findViewById(R.id.spinnerC);
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				cityIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		String professionselection = professionSpinner.getSelectedItem().toString();
		Button button = (Button) findViewById(R.id.button_account);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(TAG, "AAA btn_bindbank_confirm is click: ");
			}
		});
		View submitButton = findViewById(R.id.button_account);
		// A view keeps one click listener, so this registration replaces the logging one above and
		// clicks reach onClick.
		submitButton.setOnClickListener(this);
		TextView tv_phone = (TextView) findViewById(R.id.tv_phone_num);
		// The phone number shown is the value stored under "cellphonePsw".
		String userphone = PrefsStore.getString("cellphonePsw", context);
		tv_phone.setText(userphone);

		// Starts the chain loadProvinces then loadAccountInfo; the profile cannot be shown until
		// the province arrays exist.
		loadProvinces();
	}

	/**
	 * Each province pick builds a new city adapter from citiesByProvince[index] and installs it,
	 * which resets the city position. When skipCityUpdate is set, it clears the flag and keeps the
	 * current list instead. For example, loadAccountInfo selects province 3 while 0 is shown, sets
	 * the flag and installs province 3's cities with the saved city. The callback for 3 then
	 * arrives, consumes the flag and leaves that list alone.
	 */
	private void setupProvinceListener() {
		provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
				ArrayAdapter<String> adapter_C = new ArrayAdapter<String>(context, R.layout.aim_spanner_item);
				adapter_C.setDropDownViewResource(R.layout.aim_account_item);
				provinceName = provinces[index];
				provinceIndex = index;
				synchronized (lock) {
					if (skipCityUpdate) {
						skipCityUpdate = false;
					} else {
						for (int i = 0; i < citiesByProvince[index].length; i++) {
							adapter_C.add(citiesByProvince[index][i]);
						}
						citySpinner.setAdapter(adapter_C);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * A network type of 0 shows the error dialog and skips the request. provinces then stays null
	 * and loaded stays false, so submission remains blocked.
	 */
	private void loadProvinces() {
		int networkType = ApiClient.getNetworkType(context);
		if (networkType == 0) {
			new NetErrorDialog(context).showThenDismiss();
		} else {
			String url = ApiEndpoints.provincesUrl();
			ApiClient.getInstance(context).get(url, new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject result) {
					AppLog.info(TAG, "AAA result: " + result);

					try {
						// The expected shape is "data": [{"province": ..., "cities": [{"city":
						// ...}]}]. A missing array throws, shows the toast and returns before any
						// spinner is built; a missing name becomes "" through optString.
						JSONArray provincesJson = result.getJSONArray("data");
						provinces = new String[provincesJson.length()];
						citiesByProvince = new String[provincesJson.length()][];

						for (int i = 0; i < provincesJson.length(); i++) {
							JSONObject provinceJson = provincesJson.getJSONObject(i);
							if (provinceJson != null) {
								provinces[i] = provinceJson.optString("province");
								JSONArray citiesJson = provinceJson.getJSONArray("cities");
								citiesByProvince[i] = new String[citiesJson.length()];
								for (int j = 0; j < citiesJson.length(); j++) {
									JSONObject cityJson = citiesJson.getJSONObject(j);
									citiesByProvince[i][j] = cityJson.optString("city");
								}
							}
						}

					} catch (JSONException e) {
						showToast("查询失败");
						return;
					}

					// The province spinner is looked up only here, so the field is null until this
					// request succeeds.
					provinceSpinner = (Spinner) findViewById(R.id.spinnerA);
					ArrayAdapter<String> adapter_P = new ArrayAdapter<String>(context, R.layout.aim_spanner_item);
					adapter_P.setDropDownViewResource(R.layout.aim_account_item);
					for (int i = 0; i < provinces.length; i++) {
						adapter_P.add(provinces[i]);
					}

					provinceSpinner.setAdapter(adapter_P);
					// The listener is attached after the adapter, so picks always index arrays
					// that are already filled.
					setupProvinceListener();

					// The profile is requested only now, because it matches the saved province and
					// city names against these arrays.
					loadAccountInfo();
				}

				@Override
				public void onFailure(String errorCode) {
					showRequestError((BaseActivity) context, errorCode);
				}
			});
		}
	}

	@Override
	public void doEvent() {
		// Icons act as entry points only for steps not yet done. An empty stored name makes the ID
		// icon clickable; a non-empty bank number shows the selected bank drawable instead of a
		// click handler.
		verifiedName = PrefsStore.getString("userNamePsw", context);
		if (!"".equalsIgnoreCase(PrefsStore.getString("bankNo", context))) {
			bankBound = true;
		}
		ImageView iv_bank_card = (ImageView) findViewById(R.id.iv_bank_card);
		if (!bankBound) {
			iv_bank_card.setOnClickListener(this);
		} else {
			iv_bank_card.setBackgroundResource(R.drawable.aim_account_bank_select);
		}

		ImageView iv_id = (ImageView) findViewById(R.id.iv_id);
		if (verifiedName.equals("")) {
			iv_id.setOnClickListener(this);
		} else {
			iv_id.setBackgroundResource(R.drawable.aim_account_id_select);
		}
	}

	@Override
	public void onBackPressed() {
		// The system back key returns RESULT_OK, the same as the back button.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_bind_back) {
			setResult(RESULT_OK);
			finish();
		} else if (viewId == R.id.iv_bank_card) {
			if (!bankBound) {
				// bankno 不为空 已绑卡
				if (verifiedName == null || verifiedName.equals("")) {
					// Bank binding requires a verified name first; without one only this toast
					// appears and no screen starts.
					showToast("绑卡前需实名制");
				} else {
					Intent intent = new Intent();
					intent.setClass(this, AimBindBankActivity.class);
					// request code: bind bank card
					startActivityForResult(intent, REQUEST_CODE_BIND_BANK);
				}
			}
		} else if (viewId == R.id.iv_id) {
			if (verifiedName == null || verifiedName.equals("")) {
				Intent intent = new Intent();
				intent.setClass(this, AimIDVerifyActivity.class);
				// request code: ID verification
				startActivityForResult(intent, REQUEST_CODE_ID_VERIFY);
			}
		} else if (viewId == R.id.button_account) {
			try {
				// Submission waits for loaded. Any exception thrown while building or posting the
				// profile shows the failure toast instead of crashing.
				if (loaded) {
					submitAccountInfo();
				} else {
					showToast(R.string.aim_city_info);
				}
			} catch (Exception e) {
				showToast("更新失败");
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.info(TAG, "AAA requestCode: " + requestCode);
		AppLog.info(TAG, "AAA resultCode: " + resultCode);

		// Only RESULT_OK results are handled. The state is re-read from PrefsStore rather than the
		// returned Intent, and the icon and fields change only when the stored value is non-empty.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_ID_VERIFY) {
				String verifyName = PrefsStore.getString("userNamePsw", context);
				AppLog.info(TAG, "AAA verifyName: " + verifyName);

				ImageView iv_id = (ImageView) findViewById(R.id.iv_id);
				if (!"".equalsIgnoreCase(verifyName)) {
					iv_id.setBackgroundResource(R.drawable.aim_account_id_select);
					verifiedName = verifyName;
					// Stores "authed" as "true" once a non-empty verified name is found.
					PrefsStore.putString("authed", "true", context);
				}
			} else if (requestCode == REQUEST_CODE_BIND_BANK) {
				String bankno = PrefsStore.getString("bankNo", context);
				ImageView iv_bank_card = (ImageView) findViewById(R.id.iv_bank_card);
				if (!"".equalsIgnoreCase(bankno)) {
					bankBound = true;
					iv_bank_card.setBackgroundResource(R.drawable.aim_account_bank_select);
				}
			}
		}
	}

	/**
	 * Converts the recorded positions into texts and names and posts the profile; the JSON is
	 * built from the four indices plus the province and city names.
	 */
	public void submitAccountInfo() {

		Resources res = context.getResources();
		CharSequence[] M_items = res.getTextArray(R.array.account_spinM);
		CharSequence[] S_items = res.getTextArray(R.array.account_spinS);
		CharSequence[] E_items = res.getTextArray(R.array.account_spinE);
		CharSequence[] W_items = res.getTextArray(R.array.account_spinW);

		marriageText = M_items[marriageIndex].toString();
		genderText = S_items[genderIndex].toString();
		educationText = E_items[educationIndex].toString();
		professionText = W_items[professionIndex].toString();
		// For example, provinceIndex 2 and cityIndex 1 give provinces[2] and
		// citiesByProvince[2][1]. This stays in range because every province change installs the
		// matching city list.
		provinceName = provinces[provinceIndex];
		cityName = citiesByProvince[provinceIndex][cityIndex];

		String url = ApiEndpoints.userUrl();

		JSONObject profile = ApiEndpoints.profileJson(marriageIndex, genderIndex, educationIndex, professionIndex,
				provinceName, cityName);

		ApiClient.getInstance(this).setShowLoading(true)
				.post(url, profile.toString(), new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						try {
							// An "error" of "0" means success. handleLoginResult runs in both
							// branches, and a missing key lands in the catch.
							if (result.getString("error").equals("0")) {

								showToast("更新成功");
							} else {
								showToast("更新失败");
							}
							handleLoginResult(result);

						} catch (JSONException e) {
							showToast("更新失败");
						}
					}

					@Override
					public void onFailure(String errorCode) {
						showRequestError((BaseActivity) context, errorCode);
					}
				});

	}

	/**
	 * Sets the four resource spinners from the stored integer positions, then finds the province
	 * by name. It rebuilds that province's city list and selects the city by name. If no province
	 * name matches, j stays 0 and the first province's cities are used.
	 */
	public void loadAccountInfo() {
		String url = ApiEndpoints.userUrl();

		ApiClient.getInstance(this).setShowLoading(true)
				.get(url, new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						try {
							if (result.getString("error").equals("0")) {
								JSONObject results = result.getJSONObject("data");
								marriageSpinner.setSelection(results.getInt("marriage"));
								educationSpinner.setSelection(results.getInt("education"));
								genderSpinner.setSelection(results.getInt("gender"));
								professionSpinner.setSelection(results.getInt("profession"));

								String province = results.getString("province");
								String city = results.getString("city");

								int j = 0;
								// The position is recorded before setSelection so the code can
								// tell whether a province callback will follow.
								int shown = provinceSpinner.getSelectedItemPosition();
								if (provinces != null) {
									for (int i = 0; i < provinces.length; i++) {
										if (provinces[i].equals(province)) {
											provinceSpinner.setSelection(i);
											j = i;
											break;
										}
									}
								}

								// An empty city skips the rebuild and leaves whatever list the
								// province listener installed.
								if (citiesByProvince != null && city != null && !city.equals("")) {
									ArrayAdapter<String> adapter_C = new ArrayAdapter<String>(context,
											R.layout.aim_spanner_item);
									adapter_C.setDropDownViewResource(R.layout.aim_account_item);

									String selectedProvince = provinces[j];
									provinceIndex = j;

									for (int i = 0; i < citiesByProvince[j].length; i++) {
										adapter_C.add(citiesByProvince[j][i]);
									}
									synchronized (lock) {
										// The flag is set before setAdapter so that the province
										// callback from the setSelection above does not replace
										// this list and lose the city selection. When the spinner
										// already showed province j no callback comes, so the flag
										// stays clear and the user's next pick rebuilds the list.
										skipCityUpdate = j != shown;
										citySpinner.setAdapter(adapter_C);

										for (int i = 0; i < citiesByProvince[j].length; i++) {
											if (citiesByProvince[j][i].equals(city)) {
												citySpinner.setSelection(i);
												break;
											}
										}
									}
								}

								// Set even when the province or city name found no match, as long
								// as the response reported success.
								loaded = true;
							} else {
								showToast("解析失败");
							}
						} catch (JSONException e) {
							showToast("查询失败");
						}
					}

					@Override
					public void onFailure(String errorCode) {
						showRequestError((BaseActivity) context, errorCode);
					}
				});
	}
}
