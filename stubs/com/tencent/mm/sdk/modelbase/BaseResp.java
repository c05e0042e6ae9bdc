package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for WeChat's SDK (a sign-in service that cannot be had here): WeChat's answer to a request.
 */
public abstract class BaseResp {
	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();
}
