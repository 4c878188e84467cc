/*
 * Fetches one product's details by the id passed in the launching Intent and fills an introduction
 * page with titled text blocks and thumbnail images. loadProduct checks connectivity and issues a
 * GET through ApiClient. A successful response goes to handleProductDetail, which builds a
 * BuyMentDetailEntity and a list of ProductTagInfo entries, storing contract and file attachments
 * as "fileUrl,thumbnailUrl" strings, and then calls bindProductInfo. bindProductInfo maps the
 * first three entries by position onto the text views and wires thumbnails to either a download or
 * a full-screen viewer. The view fields are assigned in initViews and are written directly by
 * doEvent and the binding code, so initViews must run before doEvent.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.BuyMentDetailEntity;
import com.raltavel.natives.aim.entity.ProductIntroduceEntity;
import com.raltavel.natives.aim.entity.ProductTagInfo;
import com.raltavel.natives.aim.ui.AutoSplitTextView;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 产品介绍页 Activity */
public class AimProductIntroduceActivity extends BaseActivity
{
	/** activity 的TAG */
	private static final String TAG = "AimProductIntroduceActivity";
	
	/** 顶部表格标题 */
	private TextView introduceTitle1, introduceTitle2, introduceTitle3, introduceTitle4, introduceTitle5;
	/** 顶部表格内容 */
	private AutoSplitTextView introduceText1, introduceText2, introduceText3;
	
	/** 产品图片 */
	private ImageView productImage1, productImage2, productImage3, productImage4, productImage5,
			productImage6, productImage7, productImage8, productImage9;
	/** 产品图片集合 */
	private ArrayList<ImageView> productImages = new ArrayList<ImageView>();
	
	/** 合同图片 部分图片 */
	private ImageView contractImage1, contractImage2, contractImage3;
	/** 合同图片集合 */
	private ArrayList<ImageView> contractImages = new ArrayList<ImageView>();
	
	/** 基金项 */
	private LinearLayout fundLayout;
	/** 投资项 */
	private LinearLayout investLayout;
	/** 合同项 */
	private LinearLayout contractLayout;
	/** 文件项 */
	private LinearLayout fileLayout;
	
	/** 产品实体类 */
	private BuyMentDetailEntity product;
	/** 产品详情项 */
	private ArrayList<ProductTagInfo> detailParts = new ArrayList<ProductTagInfo>();
	
	/** 产品编号 */
	private String productId;
	/** 判断是否为体验金产品 */ 
	private boolean expUse;
	
	@Override
	public void initLayout()
	{
		// The findViewById calls in initViews resolve ids inside this layout, so the content view
		// has to be set before they run.
		setContentView(R.layout.aim_activity_product_introduce);
	}

	@Override
	public void initViews()
	{
		// The back button is handled by this activity's onClick, which finishes with RESULT_OK.
		findViewById(R.id.btn_introduce_back).setOnClickListener(this);
		
		introduceTitle1 = (TextView) findViewById(R.id.aim_product_introduce_1_title);
		introduceTitle2 = (TextView) findViewById(R.id.aim_product_introduce_2_title);
		introduceTitle3 = (TextView) findViewById(R.id.aim_product_introduce_3_title);
		introduceTitle4 = (TextView) findViewById(R.id.aim_product_introduce_4_title);
		introduceTitle5 = (TextView) findViewById(R.id.aim_product_introduce_5_title);
		
		introduceText1 = (AutoSplitTextView) findViewById(R.id.aim_product_introduce_1);
		introduceText2 = (AutoSplitTextView) findViewById(R.id.aim_product_introduce_2);
		introduceText3 = (AutoSplitTextView) findViewById(R.id.aim_product_introduce_3);
		
		// 图文列表控件初始化
		productImage1 = (ImageView) findViewById(R.id.iv_product_img_1);
		productImage2 = (ImageView) findViewById(R.id.iv_product_img_2);
		productImage3 = (ImageView) findViewById(R.id.iv_product_img_3);
		productImage4 = (ImageView) findViewById(R.id.iv_product_img_4);
		productImage5 = (ImageView) findViewById(R.id.iv_product_img_5);
		productImage6 = (ImageView) findViewById(R.id.iv_product_img_6);
		productImage7 = (ImageView) findViewById(R.id.iv_product_img_7);
		productImage8 = (ImageView) findViewById(R.id.iv_product_img_8);
		productImage9 = (ImageView) findViewById(R.id.iv_product_img_9);
		
		// 合同图片
		contractImage1 = (ImageView) findViewById(R.id.iv_contract_img_1);
		contractImage2 = (ImageView) findViewById(R.id.iv_contract_img_2);
		contractImage3 = (ImageView) findViewById(R.id.iv_contract_img_3);
		
		// 图片集合
		productImages.add(productImage1);
		// The order of insertion decides the mapping: the i-th file attachment is shown in
		// productImages.get(i), so at most nine file thumbnails can appear.
		productImages.add(productImage2);
		productImages.add(productImage3);
		productImages.add(productImage4);
		productImages.add(productImage5);
		productImages.add(productImage6);
		productImages.add(productImage7);
		productImages.add(productImage8);
		productImages.add(productImage9);
		
		// 合同图片集合
		contractImages.add(contractImage1);
		// The same positional mapping holds for contracts, which allows at most three contract
		// thumbnails.
		contractImages.add(contractImage2);
		contractImages.add(contractImage3);
		
		// 基金项布局
		fundLayout = (LinearLayout) findViewById(R.id.ll_fund);
		// 投资项布局
		investLayout = (LinearLayout) findViewById(R.id.ll_invest);
		// 合同布局
		contractLayout = (LinearLayout) findViewById(R.id.ll_contract);
		// 文件布局
		fileLayout = (LinearLayout) findViewById(R.id.ll_file);
	}

	@Override
	public void doEvent()
	{
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, and that null is passed unchanged
		// to ApiEndpoints.productUrl.
		productId = intent.getStringExtra("productId");
		// A missing flag defaults to false, so all four sections stay visible for ordinary
		// products.
		expUse = intent.getBooleanExtra("bExpUse", false);		
		if (expUse)
		{
			// INVISIBLE keeps each hidden section's space in the layout, unlike GONE, so the rest
			// of the page does not shift; the product request is still sent afterwards.
			fundLayout.setVisibility(View.INVISIBLE);
			// 投资项布局
			investLayout.setVisibility(View.INVISIBLE);
			// 合同布局
			contractLayout.setVisibility(View.INVISIBLE);
			// 文件布局
			fileLayout.setVisibility(View.INVISIBLE);
		}
		
		// 加载产品详情
		loadProduct();
	}
	
	// 加载产品数据
		private void loadProduct()
		{
			// 判断网络，0 表示离线
			if (ApiClient.getNetworkType(activity) == 0)
			{
				// 离线
				new NetErrorDialog(activity).showThenDismiss();
			}
			else
			{
				// This branch is reached only when the network type is non-zero; offline, the
				// dialog is shown, no request is made and the views keep their layout contents.
				String url = ApiEndpoints.productUrl(productId);
				
				ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {
					
					@Override
					public void onSuccess(JSONObject json)
					{
						// Parsing and binding run in sequence inside handleProductDetail, so the
						// views are filled only after the entity has been built.
						handleProductDetail(json);
					}
					
					@Override
					public void onFailure(String error)
					{
						// bindProductInfo is not called on this path, so the page keeps whatever
						// the layout shows.
						showRequestError(activity, error);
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
		
		/**
		 * 处理获取的产品详细信息
		 * @param json 返回的Json
		 */
		private void handleProductDetail(JSONObject json)
		{
			// optInt returns 0 when the key is missing, so a response without "error" is treated
			// as a success.
			int error = json.optInt("error");
			AppLog.info(TAG, "AAA product detail RESULT: " + json);
			// product is assigned only inside this branch; with a non-zero code it keeps its
			// previous value, which is null on the first load, and bindProductInfo then returns
			// early.
			if (error == 0)
			{
				product = new BuyMentDetailEntity();
				JSONObject data = json.optJSONObject("data");
				product.setProdCodeId(data.optString("prodCodeId"));
				String  expectedCoupon = SystemUtils.formatOneDecimal(data.optString("expectYearReturn"));
				product.setExpectYearReturn(expectedCoupon);
				AppLog.info(TAG, "AAA mProduct Name: " + data.optString("prodName"));
				product.setProdName(data.optString("prodName"));
				
				// Numeric fields arrive as strings; optString yields "" for a missing key, and
				// parseInt("") or parseDouble("") throws NumberFormatException, which this method
				// does not catch.
				product.setProdPeriod(Integer.parseInt(data.optString("prodPeriod")));
				product.setMinApplyAmount(Double.parseDouble(data.optString("minApplyAmount")));
				product.setMinAddAmount(Double.parseDouble(data.optString("minAddAmount")));
				String availableAmountStr = data.optString("availableAmount");
				AppLog.info(TAG, "AAA availableAmountStr: " + availableAmountStr);
				product.setAvailableAmount(availableAmountStr);
				product.setMaxRaisedAmount(data.optString("maxRaisedAmount"));
				product.setProductSecurity(data.optString("productSecurity"));
				
				// optJSONArray returns null when "details" is absent; in that case setSpecs is
				// never called.
				JSONArray details = data.optJSONArray("details");
				if (details != null)
				{
					String[] contractArr, fileArr;
					JSONArray attacheds;
					JSONObject attached;
					for (int i=0; i< details.length(); i++)
					{
						ProductTagInfo di = new ProductTagInfo();
						JSONObject detail = details.optJSONObject(i);
						di.setTitle(detail.optString("prodInfo"));
						
						// 描述
						di.setSubtitle(detail.optString("prodDetail"));
						AppLog.info(TAG, "AAA di.getProdInfo(): " + di.getTitle());
						AppLog.info(TAG, "AAA di.getProdDetail(): " + di.getSubtitle());
						
						// 合同
						if (getString(R.string.aim_common_contract).equalsIgnoreCase(di.getTitle()))
						{
							// An entry is treated as a contract when its prodInfo equals the
							// aim_common_contract string, ignoring case; each attachment becomes a
							// pair such as "a.pdf,a.png" that bindProductInfo later splits on the
							// comma.
							attacheds = detail.optJSONArray("attacheds");
							contractArr = new String[attacheds.length()];
							for (int j=0; j< attacheds.length(); j++)
							{
								attached = attacheds.optJSONObject(j);
								contractArr[j] = attached.optString("fileUrl") + "," + attached.optString("thumbnailUrl");
								AppLog.info(TAG, "AAA contractArr[" + j + "]: " + contractArr[j]);
							}
							// Contract pairs are stored as tags and file pairs as images (below);
							// bindProductInfo identifies these two kinds of entry by which of the
							// two arrays is non-null.
							di.setTags(contractArr);
						}
						// 文件
						if (getString(R.string.aim_common_files).equalsIgnoreCase(di.getTitle()))
						{
							// File entries are matched against the aim_common_files string and
							// encoded in the same "fileUrl,thumbnailUrl" form.
							attacheds = detail.optJSONArray("attacheds");
							fileArr = new String[attacheds.length()];
							for (int j=0; j< attacheds.length(); j++)
							{
								attached = attacheds.optJSONObject(j);
								fileArr[j] = attached.optString("fileUrl") + "," + attached.optString("thumbnailUrl");
								AppLog.info(TAG, "AAA attachArr[" + j + "]: " + fileArr[j]);
							}
							di.setImages(fileArr);
						}
						// Every entry is kept in response order, because bindProductInfo assigns
						// the first three entries to the text blocks by index.
						detailParts.add(di);
					}
					AppLog.info(TAG, "AAA detailInfos.size: " + detailParts.size());
					product.setSpecs(detailParts);
				}
				AppLog.info(TAG, "AAA mProductInfo.getName(): " + product.getProdName());
			}
			
			bindProductInfo();
		}
	
	/**
	 * Entries at index 0, 1 and 2 fill the title/detail, subtitle/description and
	 * coverImage/notice slots of ProductIntroduceEntity, which serve here only as holders for
	 * display text. Any entry can additionally supply contract or file arrays. For example, given
	 * [Intro, Risk, Fees, Contract], titles 1–3 show Intro, Risk and Fees, and title 4 shows
	 * "Contract".
	 */
	public void bindProductInfo()
	{
		// 请求失败时没有产品数据
		if (product == null)
		{
			// This happens when the request failed, when the device was offline, or when the
			// server returned a non-zero error code.
			return;
		}
		final ArrayList<ProductTagInfo> detailInfos = product.getSpecs();
		if (detailInfos != null)
		{
			final ProductIntroduceEntity productDetail = new ProductIntroduceEntity();
			ProductTagInfo prodDetail;
			for (int i=0; i< detailInfos.size(); i++)
			{
				prodDetail= detailInfos.get(i);
				if (i== 0)
				{
					// 标题
					productDetail.setTitle(prodDetail.getTitle());
					// 内容
					productDetail.setDetailUrl(prodDetail.getSubtitle());
				}
				else if (i== 1)
				{
					// 副标题
					productDetail.setSubtitle(prodDetail.getTitle());
					// 添加描述
					productDetail.setDescription(prodDetail.getSubtitle());
				}
				else if (i== 2)
				{
					// 第三项标题
					productDetail.setCoverImage(prodDetail.getTitle());
					// 备注
					productDetail.setNotice(prodDetail.getSubtitle());
				}
				
				// 合同
				if (prodDetail.getTags() != null)
				{
					// If several entries carry tags, the last one overwrites the earlier ones; its
					// title becomes introduceTitle4.
					productDetail.setVideoUrl(prodDetail.getTitle());
					productDetail.setTags(prodDetail.getTags());
				}
				// 文件
				if (prodDetail.getImages() != null)
				{
					// The last entry carrying images supplies introduceTitle5 and the file
					// thumbnails.
					productDetail.setShareUrl(prodDetail.getTitle());
					productDetail.setImages(prodDetail.getImages());
				}
			}
			
			if (productDetail != null)
			{
				// Titles are set unconditionally, so a missing slot clears the title, while the
				// three text blocks below are only overwritten when their value is non-empty.
				introduceTitle1.setText(productDetail.getTitle());
				introduceTitle2.setText(productDetail.getSubtitle());
				introduceTitle3.setText(productDetail.getCoverImage());
				introduceTitle4.setText(productDetail.getVideoUrl());
				introduceTitle5.setText(productDetail.getShareUrl());
				
				// 详情
				if (productDetail.getDetailUrl() != null && !"".equalsIgnoreCase(productDetail.getDetailUrl()))
				{
					introduceText1.setText(productDetail.getDetailUrl());
				}
				// 描述
				if (productDetail.getDescription() != null && !"".equalsIgnoreCase(productDetail.getDescription()))
				{
					introduceText2.setText(productDetail.getDescription());
				}
				// 描述
				if (productDetail.getNotice() != null && !"".equalsIgnoreCase(productDetail.getNotice()))
				{
					introduceText3.setText(productDetail.getNotice());
				}
				
				// 合同
				final String[] contractUrls = productDetail.getTags();
				if (contractUrls != null)
				{
					// contractImages holds three views, so only the first three contract URLs are
					// shown.
					for (int i=0; i< contractUrls.length && i< contractImages.size(); i++)
					{
						// "a.pdf,a.png" splits into a download URL in parts[0] and a thumbnail in
						// parts[1]. When thumbnailUrl is empty, the string "a.pdf," splits to a
						// single element, so no thumbnail is loaded but the click still downloads
						// parts[0].
						final String[] parts = contractUrls[i].split(",");
						if (parts.length > 1)
						{
							loadImage(contractImages.get(i), parts[1]);
						}
						// The listener captures this iteration's parts array, so each view
						// downloads its own contract.
						contractImages.get(i).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v)
							{
								// 必须得有sdcard，才能下载文件
								if (getDownloadDir() == null)
								{
									// If there is no download directory, only a toast is shown and
									// no download starts.
									showToast(R.string.toast_sdcard_error);
								}
								else
								{
									// The full file URL is downloaded to a path that
									// getDownloadedFilePath derives from that same URL.
									downloadFile(parts[0], getDownloadedFilePath(parts[0]));
								}
							}
						});
					}
				}
				
				// 文件
				final String[] imageUrls = productDetail.getImages();
				if (imageUrls != null)
				{
					// File entries beyond the nine image views are ignored.
					for (int i=0; i< imageUrls.length && i< productImages.size(); i++)
					{
						final String[] parts = imageUrls[i].split(",");
						if (parts.length > 1)
						{
							loadImage(productImages.get(i), parts[1]);
						}
						
						productImages.get(i).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent();
								intent.setClass(activity, AimFullScreenActivity.class);
								// The viewer receives the full-size URL in parts[0], not the
								// thumbnail, and index -1 tells it a single image is being shown.
								intent.putExtra("imgUrl", parts[0]);
								// 单图
								intent.putExtra("index", -1);
								AimProductIntroduceActivity.this.activity.startActivity(intent);
							}
						});
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// This handles only the back button; other views have their own listeners.
		if (v.getId() == R.id.btn_introduce_back)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
