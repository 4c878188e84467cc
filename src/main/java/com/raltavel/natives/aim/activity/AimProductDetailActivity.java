/*
 * Shows one investment product, loaded by the id passed in the intent, lets the user pick an
 * amount and runs the purchase. loadProductDetail fetches the product, and bindProductDetail fills
 * the shared product entity and the views, and starts the countdown when the sale is open. A bid
 * goes through validateAndBid, which checks the amount and sets bidPending before refreshing the
 * account. saveAccountInfo then submits the order, handleOrderResult confirms the trade, and
 * handleTradeResult opens the payment screen. onActivityResult reads the payment status, and the
 * saleClosed flag decides whether the bid button may be enabled again.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.BuyMentDetailEntity;
import com.raltavel.natives.aim.entity.ProductTagInfo;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.widget.ClearEditText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    @desc:理财产品详情及购买界面。
*/
public class AimProductDetailActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "AimProductDetailActivity";
	/**
	 * Set in initLayout and used as the context for API calls, dialogs and intents throughout the
	 * screen.
	 */
	private BaseActivity activity;

	private Button bidNowButton;

	private TextView productTitleView;
	private TextView productRateView;
	private TextView productPeriodView;
	private TextView needAmountView;           //募集目标
	private TextView canInvestAmountView;       //可投金额
	private TextView expectBankProfitView;      //当前预期收益
	private TextView detailBalanceView;         //可用余额
	private ClearEditText investAmountEdit;    //投资金额
	private TextView investLimitView;          //起投金额文本

	private InvestCountDownTimer investTimer;
	private TextView dayView;
	private TextView hourView;
	private TextView minuteView;
	private TextView secondView;

	private ImageView statusIcon;// 产品状态，是否满标

	private TextView returnMethodView;        //还款类型

	/**
	 * Stays null until the first successful detail response. The plus, reduce and bid paths return
	 * early while it is null, and updateExpectedProfit relies on its catch.
	 */
	private BuyMentDetailEntity product; 		//产品对象

	/**
	 * Captured in submitBid and sent to the payment screen as a string built from a double, so
	 * 1000 becomes "1000.0".
	 */
	private double bidAmount = 0.0;

	private String productId = "";
	/**
	 * Set from the order response in handleOrderResult, then used to build the trade confirm URL
	 * and passed as an extra to the payment screen.
	 */
	private String orderNo = "";
	//投资时使用，投资金额不止一次修改时需要，计算预期分红
	private String currentAmount = "";

	/**
	 * Only 1 counts as open for sale. Any other value disables the bid button and keeps the
	 * countdown from starting.
	 */
	private int productStatus;           //产品销售状态

	private ArrayList<ProductTagInfo> details = new ArrayList<ProductTagInfo>();

	/**
	 * The plus button checks this bound before it adds a step, so a field already at or above it
	 * stops further increases.
	 */
	private static final int MAX_AMOUNT = 9999999;

	/**
	 * Keeps currentAmount in step with every edit, including the setText calls this class makes,
	 * so the profit shown follows the field.
	 */
	private TextWatcher amountWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			AppLog.info(TAG, "AAA onTextChanged-->" + investAmountEdit.getText().toString() + "<--");
			// Trimmed so that spaces around the number do not break the integer parse in
			// updateExpectedProfit.
			currentAmount = investAmountEdit.getText().toString().trim();
			// Moves the cursor to the end after each change, including text set by the plus and
			// reduce buttons.
			investAmountEdit.setSelection(investAmountEdit.getText().length());
			//实时更新预期收益
			updateExpectedProfit();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			AppLog.info(TAG, "-2-beforeTextChanged-->" + investAmountEdit.getText().toString() + "<--");

		}

		@Override
		public void afterTextChanged(Editable s) {
			AppLog.info(TAG, "-3-afterTextChanged-->" + investAmountEdit.getText().toString() + "<--");
		}
	};
	private BidLockCountDownTimer bidLockTimer;           //投标点击限制倒计时
	/**
	 * Length of the click lock started in saveAccountInfo, in milliseconds.
	 */
	private int bidLockMillis = 3000;
	/**
	 * Set by validateAndBid once the amount passes its checks. saveAccountInfo only submits an
	 * order while it is true, and clears it after submitting.
	 */
	private boolean bidPending = false;
	/**
	 * Set when the sale countdown finishes. The lock timer and the payment result both check it
	 * before enabling the bid button.
	 */
	private boolean saleClosed = false;
	//标的结束时间(0-24点)
	private long raiseEndTime = 0;


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_activity_product_detail);
	}

	@Override
	public void initViews() {

		returnMethodView = (TextView) this.findViewById(R.id.tv_return_method);

		bidNowButton = ((Button) this.findViewById(R.id.btn_product_bid_now));
		bidNowButton.setOnClickListener(this);
		findViewById(R.id.btn_detail_back).setOnClickListener(this);

		productTitleView = (TextView) findViewById(R.id.tv_product_title);
		productRateView = (TextView) findViewById(R.id.tv_product_rate);
		productPeriodView = (TextView) findViewById(R.id.tv_product_period);
		needAmountView = (TextView) findViewById(R.id.tv_need_amount);
		canInvestAmountView = (TextView) findViewById(R.id.tv_can_invest_amount);
		expectBankProfitView = (TextView) findViewById(R.id.tv_expect_bank_profit);
		detailBalanceView = (TextView) findViewById(R.id.tv_detail_balance);
		investAmountEdit = (ClearEditText) findViewById(R.id.cet_invest_amount);
		// Runs before the watcher is attached, so this first cursor move does not trigger a profit
		// update.
		investAmountEdit.setSelection(investAmountEdit.getText().length());
		investAmountEdit.addTextChangedListener(amountWatcher);
		investLimitView = (TextView) findViewById(R.id.tv_invest_limit);

		findViewById(R.id.rl_product_detail).setOnClickListener(this);
		findViewById(R.id.rl_buy_record).setOnClickListener(this);

		dayView = (TextView) findViewById(R.id.tv_left_0);
		hourView = (TextView) findViewById(R.id.tv_left_2);
		minuteView = (TextView) findViewById(R.id.tv_left_4);
		secondView = (TextView) findViewById(R.id.tv_left_6);

		statusIcon = (ImageView) findViewById(R.id.iv_product_status);

		findViewById(R.id.btn_product_reduce).setOnClickListener(this);
		findViewById(R.id.btn_product_plus).setOnClickListener(this);

	}

	@Override
	public void doEvent() {
		//从前面的界面传过来的产品id

		productId = getIntent().getStringExtra("productId");

		// Refreshes the balance first. bidPending is still false here, so saveAccountInfo only
		// updates the balance view and stored values.
		loadMyFinance();
		loadProductDetail();

		// Without a login, the balance label shows a prompt in place of a number.
		if (CommonData.loginStatus != 1) {
			detailBalanceView.setText(R.string.aim_common_after_login);
		}
	}

	private void loadProductDetail() {
		// Network type 0 is treated as offline: a dialog is shown and no request is made.
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			return;
		}

		String prodDetailsUrl = ApiEndpoints.productUrl(productId);
		ApiClient.getInstance(activity).get(prodDetailsUrl, new ApiClient.ResponseCallback() {

			@Override
			public void onSuccess(JSONObject resultObj) {
				bindProductDetail(resultObj);
			}

			@Override
			public void onFailure(String errorStr) {
				showRequestError(activity, errorStr);
				JSONObject errorObj = null;
				try {
					errorObj = new JSONObject(errorStr);
				} catch (JSONException exp) {
				}
			}

		});


	}

	/**
	 * Binds only a response with error code 0; any other response leaves the screen as it was.
	 * Period, minimum and step are parsed with Integer.parseInt and Double.parseDouble, so a
	 * missing or non-numeric value among them throws here.
	 */
	private void bindProductDetail(JSONObject result) {
		int error = result.optInt("error");

		AppLog.info(TAG, "AAA product detail RESULT: " + result);

		if (error == 0) {
			JSONObject datas = result.optJSONObject("data");
			String prodCode = "";
			String expectYearReturn = "";
			String prodName = "";
			String prodPeriod = "";
			String minApplyAmount = "";
			String minAddAmount = "";
			String prodSecurity = "";
			//保存产品信息
			product = new BuyMentDetailEntity();

			//产品代码
			prodCode = datas.optString("prodCodeId");
			product.setProdCodeId(prodCode);

			//年利率
			expectYearReturn = datas.optString("expectYearReturn");
			// The rate is kept as a one-decimal string in expectYearReturn. It is shown as it is
			// and parsed again by updateExpectedProfit.
			expectYearReturn = SystemUtils.formatOneDecimal(expectYearReturn);
			product.setExpectYearReturn(expectYearReturn);

			//产品名称
			prodName = datas.optString("prodName");
			AppLog.info(TAG, "AAA mProduct Name: " + prodName);
			product.setProdName(prodName);

			//投资期限
			prodPeriod = datas.optString("prodPeriod");
			product.setProdPeriod(Integer.parseInt(prodPeriod));


			//最低起购金额
			minApplyAmount = datas.optString("minApplyAmount");
			product.setMinApplyAmount(Double.parseDouble(minApplyAmount));

			// 递增金额
			minAddAmount = datas.optString("minAddAmount");
			product.setMinAddAmount(Double.parseDouble(minAddAmount));

			//提示起投金额与递增金额
			investLimitView.setText(getString(R.string.aim_common_detail_hint, (int) product.getMinApplyAmount(), (int) product.getMinAddAmount()));
			// Setting the text fires amountWatcher, which copies the minimum into currentAmount
			// and shows its expected profit. Rate and period are stored above, so that first
			// profit can be computed. A minimum of 1000.0 is shown as 1000.
			investAmountEdit.setText((int) product.getMinApplyAmount() + "");

			//还款方式
			int repaymentType = datas.optInt("interestType");
			String repaymentTypeStr = SystemUtils.getReturnDesc(repaymentType, activity);
			returnMethodView.setText(repaymentTypeStr);

			productStatus = Integer.parseInt(datas.optString("prodStatus"));
			AppLog.info(TAG, "AAA mStatus: " + productStatus);
			// Any status other than 1 disables bidding. Statuses 2, 3, 4 and 7 also set a status
			// icon, and any other status only greys the button.
			if (productStatus != 1) {
				bidNowButton.setEnabled(false);
				bidNowButton.setBackgroundResource(R.color.aim_common_gray_btn);
				switch (productStatus) {
					case 2:
						statusIcon.setBackgroundResource(R.drawable.aim_product_selledover);// 满标
						break;
					case 3:
						statusIcon.setBackgroundResource(R.drawable.aim_product_inreturn);// 还款中
						break;
					case 4:
						statusIcon.setBackgroundResource(R.drawable.aim_product_failed);// 流标
						break;
					case 7:
						statusIcon.setBackgroundResource(R.drawable.aim_product_cleared);// 已结清
						break;
					default:
						break;
				}
			}

			//可投金额
			String availableAmountStr = datas.optString("availableAmount");
			AppLog.info(TAG, "AAA availableAmountStr: " + availableAmountStr);
			product.setAvailableAmount(availableAmountStr);
			//产品总金额
			product.setMaxRaisedAmount(datas.optString("maxRaisedAmount"));
			//证券类型
			prodSecurity = datas.optString("productSecurity");
			product.setProductSecurity(prodSecurity);

			/**
			 * 标的结束时间(0:00)
			 * 用于倒计时，如果标的不是待募集或者标的时间已过,则不实行倒计时.
			 */
			raiseEndTime = SystemUtils.parseDateMillis(datas.optString("raiseEndDate"));
			// One day is 24*60*60*1000 = 86,400,000 ms, so the sale is treated as ending one day
			// after the parsed raise end date.
			long endMillis = raiseEndTime + (1 * 24 * 60 * 60 * 1000);//标的到次日零点时间

			// The countdown starts only for an open product whose end is still ahead, and it runs
			// for the time left when the data is bound.
			if (productStatus == 1 && endMillis > System.currentTimeMillis()) {
				long availableTipMillis = endMillis - System.currentTimeMillis();
				investTimer = new InvestCountDownTimer(availableTipMillis, 1000);
				investTimer.start();
			}


			/**
			 * 内层详细
			 */

			JSONArray details_des = datas.optJSONArray("details");
			// Cleared first, so binding again does not append a second copy of the entries.
			if (!details.isEmpty()) {
				details.clear();
			}
			if (details_des != null) {
				for (int i = 0; i < details_des.length(); i++) {
					ProductTagInfo info = new ProductTagInfo();
					JSONObject di = details_des.optJSONObject(i);
					info.setTitle(di.optString("prodInfo"));
					info.setSubtitle(di.optString("prodDetail"));

					AppLog.info(TAG, "AAA di.getProdInfo(): " + info.getTitle());
					AppLog.info(TAG, "AAA di.getProdDetail(): " + info.getSubtitle());

					// Titles are matched against localized strings. The contract entry keeps its
					// attachments as tags and the files entry keeps them as images, each one
					// joined as "fileUrl,thumbnailUrl".
					if (getString(R.string.aim_common_contract).equalsIgnoreCase(info.getTitle())) {
						JSONArray contractArr = di.optJSONArray("attacheds");
						String[] temp = new String[contractArr.length()];
						for (int k = 0; k < contractArr.length(); k++) {
							JSONObject contractJSONObj = contractArr.optJSONObject(k);
							String contract = contractJSONObj.optString("fileUrl") + "," + contractJSONObj.optString("thumbnailUrl");
							temp[k] = contract;
							AppLog.info(TAG, "AAA contractArr[" + k + "]: " + temp[k]);
						}
						info.setTags(temp);
					}

					if (getString(R.string.aim_common_files).equalsIgnoreCase(info.getTitle())) {
						JSONArray attachArr = di.optJSONArray("attacheds");
						String[] temp = new String[attachArr.length()];
						for (int j = 0; j < attachArr.length(); j++) {
							JSONObject attach = attachArr.optJSONObject(j);
							String attachMent = attach.optString("fileUrl") + "," + attach.optString("thumbnailUrl");
							temp[j] = attachMent;
							AppLog.info(TAG, "AAA attachArr[" + j + "]: " + temp[j]);
						}
						info.setImages(temp);
					}
					details.add(info);
				}
				AppLog.info(TAG, "AAA detailInfos.size: " + details.size());
				product.setSpecs(details);
			}

			AppLog.info(TAG, "AAA mProductInfo.getName(): " + product.getProdName());
			productTitleView.setText(product.getProdName());
			productRateView.setText(product.getExpectYearReturn());
			productPeriodView.setText(product.getProdPeriod() + getString(R.string.aim_common_day));
			needAmountView.setText(SystemUtils.formatAmountWan(product.getMaxRaisedAmount(), activity));
			// Shows the raw availableAmount string, which validateAndBid also parses as the upper
			// limit for an amount.
			canInvestAmountView.setText(product.getAvailableAmount());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_product_bid_now) {
			validateAndBid();

		} else if (v.getId() == R.id.btn_detail_back) {
			setResult(RESULT_OK);
			finish();
		} else if (v.getId() == R.id.btn_product_reduce) {
			AppLog.info(TAG, "AAA click reduce 00000----------------------");
			// There is nothing to reduce from an empty field, and the step is not known before the
			// product has loaded.
			if (SystemUtils.isNullOrEmpty(currentAmount) || product == null) {
				return;
			}
			// Subtracts one step and clamps at zero: 100 minus a step of 1000 gives 0, not -900.
			int amount = Integer.parseInt(currentAmount) - (int) product.getMinAddAmount();
			if (amount < 0) amount = 0;
			currentAmount = String.valueOf(amount);
			AppLog.info(TAG, "reduce,mCurAmount: " + currentAmount);
			// setText also fires amountWatcher, which recomputes the profit, so the explicit call
			// below repeats that update.
			investAmountEdit.setText(currentAmount);
			investAmountEdit.setSelection(investAmountEdit.getText().length());
			updateExpectedProfit();

		} else if (v.getId() == R.id.btn_product_plus) {
			AppLog.info(TAG, "AAA click plus 00000+++++++++++++++++++++++");
			// The step comes with the product, so nothing changes before it has loaded.
			if (product == null) {
				return;
			}
			// An empty field counts as 0, so the first tap yields exactly one step.
			if (SystemUtils.isNullOrEmpty(currentAmount)) {
				currentAmount = "0";
			}
			int curAmount = Integer.parseInt(currentAmount);
			// With 9999999 in the field, the tap does nothing.
			if (curAmount >= MAX_AMOUNT) {
				return;
			}
			int amount = curAmount + (int) product.getMinAddAmount();
			currentAmount = String.valueOf(amount);
			AppLog.info(TAG, "plus ,mCurAmount: " + currentAmount);
			investAmountEdit.setText(currentAmount);
			investAmountEdit.setSelection(investAmountEdit.getText().length());
			updateExpectedProfit();

		} else if (v.getId() == R.id.rl_product_detail) {
			// The product id received in the intent is forwarded to both detail screens.
			Intent it = new Intent(this, AimProductIntroduceActivity.class);
			it.putExtra("productId", productId);
			it.putExtra("bExpUse", false);
			startActivity(it);

		} else if (v.getId() == R.id.rl_buy_record) {
			Intent intent = new Intent();
			intent.putExtra("productId", productId);
			intent.setClass(activity, AimBuymentActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Checks run in order: login, loaded product, empty field, minimum, step and amount still
	 * open. The first check that fails shows a toast or opens login and stops. The balance is not
	 * compared here.
	 */
	public void validateAndBid() {

		// A login status of 0 opens the login screen in place of bidding.
		if (CommonData.loginStatus == 0) {
			Intent intent = new Intent();
			intent.setClass(activity, AimLoginActivity.class);
			activity.startActivity(intent);
			return;
		}
		// The amount is checked against the product, so nothing is done before it has loaded.
		if (product == null) {
			return;
		}

		//不包括余额比较
		currentAmount = investAmountEdit.getText().toString();
		
		if ("".equalsIgnoreCase(currentAmount)) {
			showToast(R.string.aim_common_not_empty);
			return;
		}
		Double amount = Double.parseDouble(currentAmount);

		if (amount < product.getMinApplyAmount()) {
			showToast(getString(R.string.aim_common_amount_need_0, product.getMinApplyAmount()));
			return;
		}
		// The part above the minimum must be a whole number of steps. With minimum 1000 and step
		// 100, 1250 leaves 50 and is rejected, while 1300 leaves 0 and passes.
		if ((amount - product.getMinApplyAmount()) % (product.getMinAddAmount()) != 0) {
			showToast(getString(R.string.aim_common_amount_need_1, product.getMinApplyAmount(), product.getMinAddAmount()));
			return;
		}

		// getAvailableAmount() holds the server's availableAmount string, stored at bind time, so an
		// amount above what is still open for sale is rejected.
		if (amount > Double.parseDouble(product.getAvailableAmount())) {
			showToast(R.string.aim_common_invest_limit);
			return;
		}

		// The order is not sent here. The flag makes saveAccountInfo submit it once the account
		// data has been refreshed.
		bidPending = true;
		loadMyFinance();      //1.刷新可用余额
	}


	/**
	 * Copies the account summary into CommonData and the stored preferences and shows the
	 * available balance. When a bid is pending, it either refuses the bid for a locked account or
	 * sends it.
	 */
	@Override
	protected void saveAccountInfo(JSONObject result) {
		int error = result.optInt("error");
		if (error == 0) {
			JSONObject data = result.optJSONObject("data");
			CommonData.totalAsset = data.optString("totalAsset");
			JSONObject asset = data.optJSONObject("asset");
			JSONObject balance = data.optJSONObject("balance");
			CommonData.available = balance.optString("available");
			CommonData.yesterProfit = asset.optString("yesterProfit");
			//分红设置为totalProfit
			CommonData.totalProfit = asset.optString("totalProfit");
			CommonData.availablePoint = asset.optString("availablePoint");
			AppLog.info(TAG, "CommonData.availablePoint: " + CommonData.availablePoint);
			int accountLockStatus = data.optInt("lockExpire");
			PrefsStore.putString("totalAsset", String.valueOf(CommonData.totalAsset), activity);
			PrefsStore.putString("available", String.valueOf(CommonData.available), activity);
			AppLog.info(TAG, "AAA,CommonData.available: " + CommonData.available);
			detailBalanceView.setText(CommonData.available + "");

			if (bidPending) {
				// A positive lockExpire is treated as a locked account, so only a toast is shown
				// and bidPending stays set.
				if (accountLockStatus > 0)
					showToast(R.string.aim_common_lock_not_buy);
				else {
					//3秒内限制点击
					AppLog.info(TAG, "AAA mBitLimit: " + bidLockMillis);
					// This is the 3000 ms click lock. onFinish of this timer re-enables the bid
					// button, and the payment result handler also re-enables it, while the sale is open.
					bidLockTimer = new BidLockCountDownTimer(bidLockMillis, 1 * 1000);
					bidLockTimer.start();
					// The button is disabled before the request goes out, so further taps cannot
					// start a second order while this one runs.
					bidNowButton.setEnabled(false);
					submitBid();
					bidPending = false;
				}
			}
		}
	}

	/**
	 * If any exception is thrown here (empty or non-integer text, or a product that is not loaded
	 * yet), the previous profit text stays. getExpectYearReturn() holds the rate rounded to one decimal, and
	 * getProdPeriod() holds the period in days.
	 */
	public void updateExpectedProfit() {
		try {
			int amount = Integer.parseInt(currentAmount);
			// calculateInterest receives the rate parsed back from its one-decimal string, the
			// whole-number amount and the period in days. The result is shown with two decimals.
			double expectBankProfit = SystemUtils.calculateInterest(Double.parseDouble(product.getExpectYearReturn()), amount, product.getProdPeriod());
			String profit = String.format("%.02f", expectBankProfit);
			expectBankProfitView.setText(profit);
		} catch (Exception exp) {
		}

	}

	/**
	 * Counts down the sale window once a second and splits the remaining milliseconds into days,
	 * hours, minutes and seconds for the four labels.
	 */
	class InvestCountDownTimer extends CountDownTimer {
		public InvestCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			AppLog.info(TAG, "AAA InvestTimeCount onFinish");
			showToast(R.string.aim_common_invest_over);
			// When the sale window closes the button is disabled, and neither the bid lock timer's
			// onFinish nor the payment result enables it again.
			saleClosed = true;
			bidNowButton.setEnabled(false);
			bidNowButton.setBackgroundResource(R.color.aim_register_agree_color);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// For example, 90,061,000 ms is 90,061 s, which gives 1 day, 25 % 24 = 1 hour, 1501 %
			// 60 = 1 minute and 1 second.
			long day = millisUntilFinished / 1000 / 60 / 60 / 24;
			long hour = millisUntilFinished / 1000 / 60 / 60 % 24;
			long minute = millisUntilFinished / 1000 / 60 % 60;
			long second = millisUntilFinished / 1000 % 60;
			//显示离列表页可投倒计时
			dayView.setText(day + "");
			hourView.setText(hour + "");
			minuteView.setText(minute + "");
			secondView.setText(second + "");
		}
	}

	/**
	 * Reads the amount from the field again, so bidAmount matches the amount sent in the order
	 * body. The network check comes after it, so bidAmount is set even when offline.
	 */
	private void submitBid() {
		bidAmount = Double.parseDouble(investAmountEdit.getText().toString());
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			return;
		}

		String buyAimUrl = ApiEndpoints.bizOrdersUrl();
		//提交订单接口
		JSONObject param = ApiEndpoints.orderJson(productId, investAmountEdit.getText().toString());
		ApiClient.getInstance(activity).post(buyAimUrl, param.toString(), new ApiClient.ResponseCallback() {

			@Override
			public void onSuccess(JSONObject resultObj) {

				handleOrderResult(resultObj);
			}

			@Override
			public void onFailure(String errorStr) {

				showRequestError(activity, errorStr);
				JSONObject errorObj = null;
				try {
					errorObj = new JSONObject(errorStr);
				} catch (JSONException exp) {
				}
			}
		});
	}

	//建立交易
	private void handleOrderResult(JSONObject resultObj) {

		AppLog.info(TAG, "AAA handleOrderResult: " + resultObj);
		int error = resultObj.optInt("error");

		// On success the order number is stored and the trade confirm request follows; otherwise
		// the server message is shown.
		if (error == 0) {
			JSONObject result = resultObj.optJSONObject("data");
			orderNo = result.optString("orderNo");
			requestTradeResult();
		} else {
			showToast(resultObj.optString("message"));
		}

	}

	/*建立交易，出现交易记录到此*/
	private void requestTradeResult() {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			return;
		}

		String buyAimUrl = ApiEndpoints.orderTradeConfirmUrl(orderNo);
		// Posts an empty body, since the order number is carried in the URL.
		ApiClient.getInstance(activity).post(buyAimUrl, "", new ApiClient.ResponseCallback() {

			@Override
			public void onSuccess(JSONObject result) {

				handleTradeResult(result);
			}

			@Override
			public void onFailure(String errorStr) {

				AppLog.info(TAG, "Error: " + errorStr);
				showRequestError(activity, errorStr);
				JSONObject errorObj = null;
				try {
					errorObj = new JSONObject(errorStr);
				} catch (JSONException exp) {
				}
			}

		});
	}


	/*支付交易*/
	private void handleTradeResult(JSONObject result) {
		// Collects the trade serial number and any point and red packet assets into extras for the
		// payment screen. The screen is started with REQUEST_CODE_PAY so that onActivityResult can
		// read its status.
		boolean hasRedPacket = false;
		AppLog.info(TAG, "AAA trade RESULT: " + result);
		int error = result.optInt("error");

		if (error == 0) {
			JSONObject datas = result.optJSONObject("data");
			String amount = bidAmount + "";
			String productName = product.getProdName();
			// This local productId is the product code from prodCodeId, and it
			// hides the field of the same name.
			String productId = product.getProdCodeId();
			String tradeSerialNo = datas.optString("tradeSerialNo");

			/**
			 * 获取现金券,积分信息
			 */
			String redAssetId = "";
			String redAmount = "";
			String assetPolicy = "";
			String assetCode = "";
			String pointAmount = "";
			boolean hasPoint = false;
			JSONArray assets = datas.optJSONArray("assets");
			// Asset type 4 fills the point fields and type 3 fills the red packet fields. If
			// several entries share a type, the last one wins, and the flags stay false when no
			// such entry exists.
			for (int i = 0; i < assets.length(); i++) {
				JSONObject jsonObj = assets.optJSONObject(i);
				int assetType = jsonObj.optInt("assetType");
				if (assetType == 4) {
					assetCode = jsonObj.optString("assetCode");
					assetPolicy = jsonObj.optString("assetPolicy");
					pointAmount = jsonObj.optString("amount");
					hasPoint = true;
				}

				if (assetType == 3) {
					redAssetId = jsonObj.optString("assetId");
					redAmount = jsonObj.optString("amount");
					hasRedPacket = true;
				}
			}
			AppLog.info(TAG, "AAA pointAmount: " + pointAmount);
			AppLog.info(TAG, "AAA assetCode: " + assetCode);
			AppLog.info(TAG, "AAA assetPolicy: " + assetPolicy);

			Intent intent = new Intent();
			intent.setClass(activity, AimPayActivity.class);
			intent.putExtra("amount", amount);
			intent.putExtra("productName", productName);
			// The extra named productId carries the product code, not the id received in the
			// intent.
			intent.putExtra("productId", productId);
			intent.putExtra("tradeSerialNo", tradeSerialNo);
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("hasPoint", hasPoint);
			intent.putExtra("assetCode", assetCode);
			intent.putExtra("assetPolicy", assetPolicy);
			intent.putExtra("pointAmount", pointAmount);
			intent.putExtra("hasRedPacket", hasRedPacket);
			intent.putExtra("redAmount", redAmount);
			intent.putExtra("redAssetId", redAssetId);
			startActivityForResult(intent, REQUEST_CODE_PAY);

		} else {
			showToast(result.optString("message"));
		}
	}

	/**
	 * Re-enables the bid button when the click lock runs out, unless the sale window has closed
	 * meanwhile.
	 */
	class BidLockCountDownTimer extends CountDownTimer {
		public BidLockCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long seconds = millisUntilFinished / 1000 % 60;
		}

		@Override
		public void onFinish() {
			bidNowButton.setEnabled(!saleClosed);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.info(TAG, "AAA detail Result,data: " + data);
		AppLog.info(TAG, "AAA detail Result,requestCode: " + requestCode);
		AppLog.info(TAG, "AAA detail Result,resultCode: " + resultCode);
		AppLog.info(TAG, "AAA detail Result,RESULT_OK: " + RESULT_OK);

		//支付界面回来的状态
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PAY) {
			// Status -2 is used when the payment screen sends no status. Only status 1 closes this
			// screen with RESULT_OK; every other status leaves it open with the button enabled
			// again while the sale is open.
			int status = data.getIntExtra("status", -2);
			AppLog.info(TAG, " status：" + status);

			if (status == -1) {//支付失败
				AppLog.info(TAG, "onActivityResult,pay failed , continue order");
			} else if (status == 0) {
				AppLog.info(TAG, "onActivityResult,status = 0 do nothing ");
			} else if (status == 1) {//支付成功

				setResult(RESULT_OK);
				finish();
			}

			// Runs for every payment status, including 1, right after finish has been requested.
			bidNowButton.setEnabled(!saleClosed);
		}
	}

	/**
	 * Both timers are cancelled so their callbacks stop updating views and showing toasts after
	 * the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (investTimer != null) {
			investTimer.cancel();
			investTimer = null;
		}
		if (bidLockTimer != null) {
			bidLockTimer.cancel();
			bidLockTimer = null;
		}
	}
}
