/*
 * Single-method callback that hands one string result back to its caller.
 */
package com.raltavel.natives.aim.adapter;

/**
 * 回传一个字符串结果（如银行列表选中的银行代码）
 */
public interface StringCallback {

	void onResult(String result);
}
