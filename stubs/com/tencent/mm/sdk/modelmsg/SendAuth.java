package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for WeChat's SDK (a sign-in service that cannot be had here): the sign-in request and its answer.
 */
public final class SendAuth {
	public static final int TYPE = 1;

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		public String code;
		/** the type that WeChat's answer says it is (2: a share's answer) */
		public int type = TYPE;

		/**
		 * The SDK's own Resp always returns 1.
		 */
		@Override
		public int getType() {
			return type;
		}
	}
}
