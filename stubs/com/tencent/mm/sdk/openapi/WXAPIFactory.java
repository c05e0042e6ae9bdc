package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * Stand-in for WeChat's SDK (a sign-in service that cannot be had here). The IWXAPI it gives keeps the app id
 * it registers and the last request sent; WeChat's own part, answering that request, is played by whoever
 * starts the app's WXEntryActivity with an intent that carries the EXTRA_* answer below.
 */
public final class WXAPIFactory {
	public static final String EXTRA_ERR_CODE = "wxapi_err_code";
	public static final String EXTRA_TYPE = "wxapi_type";
	public static final String EXTRA_CODE = "wxapi_code";
	public static final String EXTRA_TRANSACTION = "wxapi_transaction";

	/**
	 * checkSignature is ignored; the SDK checks WeChat's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandIn(appId);
	}

	public static final class StandIn implements IWXAPI {
		public String appId;
		public BaseReq lastReq;

		StandIn(String appId) {
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// Only stored; the SDK hands it to WeChat.
			lastReq = req;
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			resp.type = intent.getIntExtra(EXTRA_TYPE, SendAuth.TYPE);
			resp.code = intent.getStringExtra(EXTRA_CODE);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
