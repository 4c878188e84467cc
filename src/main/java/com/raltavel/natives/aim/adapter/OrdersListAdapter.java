/*
 * Shows orders from UserInfo2 entries: name from getAvatar, date from getBirthday, amount from
 * getPhone, a used/unused flag, and a status button whose text and colours setButtonState derives
 * from getSignature. A tap on the button reads back its text and the row index in its tag: "未支付"
 * or "支付失败" calls payOrder, which posts to the trade confirm endpoint for the order number from
 * getEmail; on success handlePayResult gathers point and red packet assets and starts
 * AimPayActivity for a result. "未使用" opens AimExpDetailActivity with the product id instead.
 */
package com.raltavel.natives.aim.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.AimExpDetailActivity;
import com.raltavel.natives.aim.activity.AimPayActivity;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.activity.SupportActivity;
import com.raltavel.natives.aim.entity.UserInfo2;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表适配器
 */
public class OrdersListAdapter extends BaseAdapter {
    private BaseActivity mActivity;
    private static final String TAG = "OrdersListAdapter";
    private ArrayList<UserInfo2> mOrders = new ArrayList<UserInfo2>();

    /**
     * 构造函数
     *
     * @param context
     */
    public OrdersListAdapter(BaseActivity context) {
        mActivity = context;
    }

    /**
     * 设置订单列表
     *
     * @param orders
     */
    public void setOrders(ArrayList<UserInfo2> orders) {
        if (!mOrders.isEmpty())
            mOrders.clear();
        mOrders.addAll(orders);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mOrders.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.aim_order_item, null);
            holder = new OrderViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.amountView = (TextView) convertView.findViewById(R.id.tv_amount);
            holder.expFlag = (ImageView) convertView.findViewById(R.id.iv_exp_flag);
            holder.button = (Button) convertView.findViewById(R.id.btn_status);

            // 状态按钮，点击事件
            holder.button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Button b = (Button) v;
                    String status = (String) b.getText();
                    // The tag is set on every bind, so a recycled button always points at the row
                    // it currently shows.
                    int orderIndex = (Integer) b.getTag();

                    // These compare against the exact strings setButtonState writes, so a change
                    // to a label there must be made here too; any other text does nothing on a
                    // tap.
                    if (status.equals("未支付")) {// 待支付
                        payOrder(orderIndex);
                    } else if (status.equals("支付失败")) {// 支付失败
                        payOrder(orderIndex);
                    } else if (status.equals("未使用")) {
                        Intent intent = new Intent();
                        intent.putExtra("productId", mOrders.get(orderIndex).getNickname());
                        intent.setClass(mActivity, AimExpDetailActivity.class);
                        mActivity.startActivity(intent);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        String payStatus = mOrders.get(position).getSignature();

        // 商品名称
        holder.nameView.setText(mOrders.get(position).getAvatar());
        // 日期
        String cDate = mOrders.get(position).getBirthday();
        // A null date or the literal text "null" clears the field. Otherwise 'T' becomes a
        // space and each '-' a slash, so "yyyy-MM-ddTHH:mm" becomes "yyyy/MM/dd HH:mm".
        if (cDate != null && !"null".equalsIgnoreCase(cDate)) {
            holder.timeView.setText(cDate.replace("T", " ").replace("-","/"));
        } else {
            holder.timeView.setText("");
        }

        // When enabled, level 1 shows the used icon and any other level the unused one; INVISIBLE
        // hides the flag but keeps its space in the layout.
        if (mOrders.get(position).isEnabled()) {
            holder.expFlag.setVisibility(View.VISIBLE);
            int useFlag = mOrders.get(position).getLevel();
            if (useFlag == 1) {// 已经使用过
                holder.expFlag.setBackgroundResource(R.drawable.aim_exp_used_icon);
            } else {
                holder.expFlag.setBackgroundResource(R.drawable.aim_exp_unused_icon);
            }
        } else {
            holder.expFlag.setVisibility(View.INVISIBLE);
        }

        // 金额
        holder.amountView.setText(mOrders.get(position).getPhone());

        // The index must be set before setButtonState so that a later tap finds the row shown now.
        holder.button.setTag(position);
        setButtonState(payStatus, holder.button);

        return convertView;
    }

    /**
     * Maps the status code to a label and a style: "0" unpaid and "2" failed are orange; "1", "4",
     * "6", "8", "9" and "10" paid and "11" paying are blue; "3" expired, "5" and "7" refunded and
     * "98" used are gray; "99" unused is orange. The switch on a String throws
     * NullPointerException when result is null.
     */
    private void setButtonState(String result, Button button) {
        int res = 0;
        String statusStr = "";
        switch (result) {
            case "0":// "未支付";
                statusStr = "未支付";
                res = R.drawable.aim_corners_bg_orange;
                button.setBackgroundResource(res);
                button.setTextColor(mActivity.getResources().getColor(R.color.white));
                break;
            case "1":// "已支付";
            case "4":
            case "6":
            case "8":
            case "9":
            case "10":
                statusStr = "已支付";
                res = R.drawable.aim_corners_bg_blue;
                button.setBackgroundResource(res);
                button.setTextColor(mActivity.getResources().getColor(R.color.white));

                break;
            case "2":// 支付失败;
                statusStr = "支付失败";
                res = R.drawable.aim_corners_bg_orange;
                button.setBackgroundResource(res);
                button.setTextColor(mActivity.getResources().getColor(R.color.white));
                break;
            case "3":// 已过期
                // This label ends with a space, so it matches none of the texts the click handler
                // checks.
                statusStr = "已过期 ";
                res = R.drawable.aim_corners_bg_gray;
                button.setBackgroundResource(res);
                button.setTextColor(mActivity.getResources().getColor(R.color.aim_invest_text_color_normal));
                break;
            case "5":
            case "7":
                res = R.drawable.aim_corners_bg_gray;
                button.setBackgroundResource(res);
                button.setTextColor(mActivity.getResources().getColor(R.color.aim_invest_text_color_normal));
                statusStr = "已退款";
                break;
            case "98":// 已使用
                statusStr = "已使用";
                res = R.drawable.aim_corners_bg_gray;
                button.setBackgroundResource(res);
                button.setTextColor(mActivity.getResources().getColor(R.color.aim_invest_text_color_normal));
                break;
            case "99":// 未使用
                statusStr = "未使用";
                res = R.drawable.aim_corners_bg_orange;
                button.setBackgroundResource(res);
                button.setTextColor(mActivity.getResources().getColor(R.color.white));
                break;
            case "11":// 支付中
                statusStr = "支付中";
                res = R.drawable.aim_corners_bg_blue;
                button.setBackgroundResource(res);
                button.setTextColor(mActivity.getResources().getColor(R.color.white));
                break;
            // An unknown code clears the text but leaves the background and colour from the row
            // this button showed before.
            default:
                break;
        }
        button.setText(statusStr);
    }

    // 立即支付
    private void payOrder(final int position) {
        // A network type of 0 shows the network error dialog and sends no request.
        if (ApiClient.getNetworkType(mActivity) == 0) {
            new NetErrorDialog(mActivity).showThenDismiss();
            return;
        }

        // The request body is empty; the endpoint URL carries the order number taken from
        // getEmail.
        String api = ApiEndpoints.orderTradeConfirmUrl(mOrders.get(position).getEmail());
        ApiClient apiClient = ApiClient.getInstance(mActivity);
        apiClient.post(api, "", new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                handlePayResult(json, position);
            }

            @Override
            public void onFailure(String errorMsg) {
                AppLog.info(TAG, "Error: " + errorMsg);
                showRequestError(mActivity, errorMsg);
                try {
                    new JSONObject(errorMsg);
                } catch (JSONException e) {
                }
            }
        });
    }

    private void handlePayResult(JSONObject result, int orderIndex) {
        AppLog.info(TAG, "AAA trade RESULT: " + result);

        // optInt gives 0 when "error" is absent, so a response without that key counts as success;
        // any non-zero value does nothing.
        int error = result.optInt("error");
        if (error == 0) {
            JSONObject obj = result.optJSONObject("data");
            obj.optString("tradeSerialNo");

            JSONArray array = obj.optJSONArray("assets");
            int pointAmount = 0;
            String assetId = "";
            String assetPolicy = "";
            String assetCode = "";
            String amount = "";
            boolean hasPoint = false;
            boolean hasRedPacket = false;
            // Only asset types 4 (points) and 3 (red packet) are read, and a later asset of the
            // same type overwrites an earlier one. With assets of type 4 with amount 200 and type
            // 3 with amount "5.00", hasPoint and hasRedPacket are true, pointAmount is 200 and
            // redAmount is "5.00".
            for (int i = 0; i < array.length(); i++) {
                JSONObject asset = array.optJSONObject(i);
                int type = asset.optInt("assetType");

                if (type == 4) {
                    assetCode = asset.optString("assetCode");
                    assetPolicy = asset.optString("assetPolicy");
                    pointAmount = asset.optInt("amount");
                    hasPoint = true;
                } else if (type == 3) {
                    // 红包
                    amount = asset.optString("amount");
                    assetId = asset.optString("assetId");
                    hasRedPacket = true;
                }

            }
            AppLog.info(TAG, "AAA pointAmount: " + pointAmount);
            AppLog.info(TAG, "AAA assetCode: " + assetCode);
            AppLog.info(TAG, "AAA assetPolicy: " + assetPolicy);

            // 支付页面
            Intent intent = new Intent();
            intent.setClass(mActivity, AimPayActivity.class);
            intent.putExtra("amount", mOrders.get(orderIndex).getPhone());
            intent.putExtra("productName", mOrders.get(orderIndex).getAvatar());
            intent.putExtra("productId", mOrders.get(orderIndex).getNickname());
            // The serial number sent on comes from the stored order's getAddress, not from the
            // tradeSerialNo in the response.
            intent.putExtra("tradeSerialNo", mOrders.get(orderIndex).getAddress());
            intent.putExtra("orderNo", mOrders.get(orderIndex).getEmail());
            intent.putExtra("hasPoint", hasPoint);
            intent.putExtra("assetCode", assetCode);
            intent.putExtra("assetPolicy", assetPolicy);
            intent.putExtra("pointAmount", String.valueOf(pointAmount));
            intent.putExtra("hasRedPacket", hasRedPacket);
            intent.putExtra("redAmount", amount);
            intent.putExtra("redAssetId", assetId);
            // The row index goes with the request so the result delivered back to the activity can
            // be matched to this order.
            intent.putExtra("orderIndex", orderIndex);

            // 上层Activity处理
            mActivity.startActivityForResult(intent, SupportActivity.REQUEST_CODE_ORDER_PAY);
        }
    }

    public class OrderViewHolder {
        public TextView nameView;
        public TextView amountView;
        public TextView timeView;
        public Button button;
        public ImageView expFlag;
    }

}
