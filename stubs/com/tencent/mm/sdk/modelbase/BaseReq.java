package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for WeChat's SDK (a sign-in service that cannot be had here): a request the app sends to WeChat.
 */
public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
