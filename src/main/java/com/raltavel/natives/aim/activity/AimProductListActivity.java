/*
 * Requests the product list once, parses each JSON entry into a ProductDetailInfo and shows them
 * in a ListView through the inner adapter. The products field is shared: handleListResponse clears
 * and refills it, and the adapter reads it directly for counts and rows, so notifyDataSetChanged
 * is required after each refill. Tapping a row opens the detail activity for result with that
 * product's prodCodeId. Each row's status decides whether it shows a live progress bar or a full
 * bar with a status icon.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.ProductDetailInfo;
import com.raltavel.natives.aim.ui.HorizontalProgressBar;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 产品列表页Activity */
public class AimProductListActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	/** Activity 标志Tag */
	private static final String TAG = "AimProductListActivity";
	
	/** 产品列表 */
	private ListView productListView;
	/** 产品列表适配器 */
	private ProductListAdapter adapter;
	/** 列表数据 */
	private ArrayList<ProductDetailInfo> products = new ArrayList<ProductDetailInfo>();
	
	@Override
	public void initLayout()
	{
		// The activity field is assigned right after this and is used later for network checks,
		// requests and inflating rows.
		setContentView(R.layout.aim_activity_product_list);
		// 引用当前Activity
		activity = this;
	}

	@Override
	public void initViews()
	{
		// 返回按钮
		findViewById(R.id.btn_list_back).setOnClickListener(this);
		// 产品列表控件
		productListView = (ListView) findViewById(R.id.lv_invest_list);
		// Row taps are handled in onItemClick, which indexes products by the tapped position.
		productListView.setOnItemClickListener(this);
		// 产品列表适配器
		adapter = new ProductListAdapter();
		// The adapter is attached while products is still empty, so the list starts with zero rows
		// until the response arrives.
		productListView.setAdapter(adapter);
	}

	@Override
	public void doEvent()
	{
		// 加载产品列表
		loadProductList();
	}
	
	// 加载产品列表
		private void loadProductList()
		{
			// 判断网络，0 表示离线
			if (ApiClient.getNetworkType(activity) == 0)
			{
				// 离线
				new NetErrorDialog(activity).showThenDismiss();
			}
			else
			{
				// This branch runs only when the network type is non-zero; offline, only the
				// dialog is shown.
				String url = ApiEndpoints.productsPageUrl();
				ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback()
				{
					@Override
					public void onSuccess(JSONObject json)
					{
						AppLog.info(TAG, "AAA product list RESULT: " + json);
						
						// Parsing and refreshing the list run inside handleListResponse.
						handleListResponse(json);
					}
					
					@Override
					public void onFailure(String error)
					{
						// Failures are only logged, so the list keeps whatever it showed before.
						AppLog.info(TAG, "Error: " + error);
						
						// 后台错误码解析
						try
						{
							JSONObject errJson = new JSONObject(error);
						} catch (JSONException e)
						{
							// 服务器错误
						}
					}
				});
			}
		}
		
		// 处理返回的产品列表信息
		private void handleListResponse(JSONObject json)
		{
			// A missing "error" key reads as 0 and is handled as a success.
			int error = json.optInt("error");
			if (error == 0)
			{
				if (!products.isEmpty())
				{
					// Clearing before parsing makes a later response replace the list instead of
					// appending duplicate rows.
					products.clear();
				}
				
				JSONArray jArray = json.optJSONArray("data");
				// A missing "data" array leaves the list empty after the clear, and the adapter
				// then shows no rows.
				parseProducts(jArray);
				
				// This must follow the refill, because the adapter reads products directly.
				adapter.notifyDataSetChanged();
			}
		}
	
	/** 解析产品JSON数据 */
	private void parseProducts(JSONArray jsonArray)
	{
		// A null or empty array adds nothing.
		if (jsonArray != null && jsonArray.length() > 0)
		{
			// 解析
			for (int i = 0; i < jsonArray.length(); i++)
			{
				try
				{
					// A non-object entry throws JSONException, and a missing or non-integer number
					// throws NumberFormatException; either way only that entry is skipped.
					JSONObject json = jsonArray.getJSONObject(i);
					// 初始化数据
					String productId = json.optString("prodCodeId");
					String productName = json.optString("prodName");
					// optString gives "" for a missing key, and parseInt("") throws
					// NumberFormatException, so the whole entry is skipped.
					int riskLevel = Integer.parseInt(json.optString("riskLevel"));
					
					int period = Integer.parseInt(json.optString("prodPeriod"));
					// optInt falls back to 0 when prodTermType is absent or not numeric.
					int termType = json.optInt("prodTermType");
					String expectRate = SystemUtils.formatOneDecimal(json.optString("expectYearReturn"));
					// 起量
					int minApplyAmount = (int) Double.parseDouble(json.optString("minApplyAmount"));
					double availableAmount = Double.parseDouble(json.optString("availableAmount"));
					// The int cast truncates, so a progress of "66.9" becomes 66.
					int quotaProgress = (int) Double.parseDouble(json.optString("quotaProgress"));
					AppLog.info(TAG, "AAA prodName: " + productName);
					// prodStatus later selects the row's progress display and status icon in
					// getView.
					int prodStatus = Integer.parseInt(json.optString("prodStatus")); 
					String maxRaisedAmount = json.optString("maxRaisedAmount");
					
					
					// Only entries that parsed completely are added, so row positions match the
					// order of valid entries in the response.
					ProductDetailInfo productInfo = new ProductDetailInfo(productId, productName, riskLevel,
							period, termType, expectRate, minApplyAmount, availableAmount, quotaProgress,
							prodStatus, maxRaisedAmount);
					// 添加数据
					products.add(productInfo);
				} catch (JSONException | NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_list_back)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		// No header views are added to this ListView, so position is directly an index into
		// products.
		ProductDetailInfo product = products.get(position);
		// 默认跳转到产品详情
		Intent intent = new Intent();
		intent.setClass(activity, AimProductDetailActivity.class);
		// 传递所需要的暂时是产品ID，用于请求产品信息
		intent.putExtra("productId", product.getProdCodeId());
		// The detail page receives only the product id and loads the rest itself.
		startActivityForResult(intent, REQUEST_CODE_PRODUCT_DETAIL);
	}
	
	/** 产品列表适配器 */
	public class ProductListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The row count tracks the shared list, so it only changes on screen after
			// notifyDataSetChanged.
			return products.size();
		}

		@Override
		public Object getItem(int position)
		{
			return products.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ProductViewHolder holder = null;
			
			if (convertView == null)
			{
				// The row is inflated once, and its child views are cached in a holder stored as
				// the view's tag.
				convertView = LayoutInflater.from(activity).inflate(R.layout.aim_product_list_item, null);
				holder = new ProductViewHolder();
				holder.categoryIcon = (ImageView) convertView.findViewById(R.id.iv_invest_category);
				holder.productName = (TextView) convertView.findViewById(R.id.tv_invest_product_name);
				holder.expectRate = (TextView) convertView.findViewById(R.id.tv_invest_expect_rate);
				holder.period = (TextView) convertView.findViewById(R.id.tv_invest_period);
				holder.amount = (TextView) convertView.findViewById(R.id.tv_invest_amount);
				holder.progressBar = (HorizontalProgressBar) convertView.findViewById(R.id.rpb_raise);
				holder.amountProgress = (TextView) convertView.findViewById(R.id.tv_amount_progress);
				holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item_title);
				holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_product_status);
				convertView.setTag(holder);
			}
			else
			{
				// A recycled row brings back the holder that was attached when the row was first
				// inflated.
				holder = (ProductViewHolder) convertView.getTag();
			}
			
			// 暂时处理
			if (position == 0)
			{
				// Only the first row shows the title block. Both branches are needed because
				// recycled rows may still have it visible.
				holder.titleLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.titleLayout.setVisibility(View.GONE);
			}
			
			ProductDetailInfo product = products.get(position);
			
			holder.productName.setText(product.getProdName());
			AppLog.info(TAG, "pos: " + position + " ; tvProductName: " + product.getProdName());
			holder.expectRate.setText("" + product.getExpectYearReturn());
			holder.period.setText("" + product.getProdPeriod());
			// The amount shown is maxRaisedAmount formatted by formatAmountWan, not
			// availableAmount.
			holder.amount.setText(SystemUtils.formatAmountWan(product.getMaxRaisedAmount(), AimProductListActivity.this.activity));
			// 进度
			// 处于出售状态
			if (product.getProdStatus() == 1)
			{
				// Status 1 shows real progress, for example 66 for a quotaProgress of 66.9, and
				// hides the status icon.
				holder.progressBar.setProgress(product.getQuotaProgress());
				holder.amountProgress.setText("" +product.getQuotaProgress());
				// 不显示标示图标
				holder.statusIcon.setVisibility(View.INVISIBLE);
			}
			// 其他状态
			else
			{
				// Any other status shows a full bar with "100" and a visible icon; statuses 2, 3,
				// 4 and 7 each get their own drawable.
				holder.progressBar.setProgress(100);
				holder.amountProgress.setText("100");
				holder.statusIcon.setVisibility(View.VISIBLE);
				switch (product.getProdStatus())
				{
					case 2:
						// 已售罄
						holder.statusIcon.setBackgroundResource(R.drawable.aim_product_selledover);
						break;
					case 3:
						// 收益中
						holder.statusIcon.setBackgroundResource(R.drawable.aim_product_inreturn);
						break;
					case 4:
						// 已流标
						holder.statusIcon.setBackgroundResource(R.drawable.aim_product_failed);
						break;
					case 7:
						// 已清算
						holder.statusIcon.setBackgroundResource(R.drawable.aim_product_cleared);
						break;
					default:
						break;
				}
			}
			
			return convertView;
		}
	}
	
	/** 各项 */
	public class ProductViewHolder
	{
		/** 类别图标 */
		public ImageView categoryIcon;
		/** 产品名称 */
		public TextView productName;
		/** 年化收益率 */
		public TextView expectRate;
		/** 期限 */
		public TextView period;
		/** 金额 */
		public TextView amount;
		/** 进度 */
		public HorizontalProgressBar progressBar;
		/** 已认购金额百分比 */
		public TextView amountProgress;
		/** 容器 */
		public RelativeLayout titleLayout;
		/** 状态 */
		public ImageView statusIcon;
	}
}
