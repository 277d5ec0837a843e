/*
 * Runs in-app purchases through the Play billing service and reports each purchase receipt to a
 * game server. initialize binds the billing service, and mService is filled in later by
 * mServiceConn, so buy, getProductPrice and consumeAll only work once that connection has arrived.
 * A purchase starts with buy, comes back through onActivityResultRequestBuy, and its purchase data
 * and signature are posted to HOST by reqeustPurchaseToServer. When the server answers, the
 * purchase is consumed and the native onCompletedPurchase hook is called. consumeAll replays every
 * owned purchase through the same server-then-consume path.
 */
package com.cyledex.android.mmiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.cyledex.android.mmiap.util.Security;
import com.cyledex.http.AsyncConnection;

import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleInAppBillingSession {
	/**
	 * Base address for every AsyncConnection.post; it stays empty until initialize or
	 * setNetworkInfo sets it.
	 */
	public static String HOST = "";

	/**
	 * These codes are compared with the RESPONSE_CODE value in bundles and intents returned by the
	 * billing service; 0 means success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	// 사용자가 구매를 취소한 경우
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// 구글플레이에서 구매가 불가능한 경우
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// 상품 정보를 가져올 수 없음
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	// 개발자 문제
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	// 오류
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	// 이미 구매함 에러(영수증 아직 안갔을 때)
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	// 구매안한 item 소비시도
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Maps a response code to a short message for the log. Codes that have no branch here, such as
	 * 0 or 2, give an empty string.
	 */
	static String getErrorString(int code) {
		String errorStr = "";
		if (code == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			errorStr = "User canceled";
		} else if (code == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
			errorStr = "Billing unavailable";
		} else if (code == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) {
			errorStr = "Item unavailable";
		} else if (code == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR) {
			errorStr = "Developer error";
		} else if (code == BILLING_RESPONSE_RESULT_ERROR) {
			errorStr = "Result error";
		} else if (code == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			errorStr = "Item already owned";
		} else if (code == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
			errorStr = "Item not owned";
		}

		return errorStr;
	}

	public static void log(String str) {
		Log.v("mmiap_log", "mmiap_log: " + str);
	}

	public static native void onCompletedPurchase();

	static Activity activity = null;

	/**
	 * bindService returns before the connection exists, so mService is still null right after this
	 * call. HOST is set after binding, so it is empty if binding throws.
	 */
	public static void initialize(Activity _activity, String host) {
		activity = _activity;

		// 인앱 서비스 연결
		activity.bindService(new Intent(
				"com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);

		HOST = host;
	}

	public static void setNetworkInfo(String host) {
		HOST = host;
	}

	/**
	 * Returns true only when the purchase screen was launched. The purchase result reaches the
	 * activity's onActivityResult under IAB_REQUEST_CODE_BUY. If this is called before the service
	 * connects, mService is null, the exception is caught, and the method returns false.
	 */
	public static boolean buy(String skuName) {
		boolean result = false;

		try {
			log("getBuyIntent " + skuName);
			// Uses billing API version 3, the "inapp" item type and an empty developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3,
					activity.getPackageName(), skuName, "inapp", "");

			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

			if (responseCode != BILLING_RESPONSE_RESULT_OK) {
				log("Can't buy item. " + getErrorString(responseCode));
			} else {
				PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
						.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(pendingIntent
						.getIntentSender(), IAB_REQUEST_CODE_BUY, new Intent(), 0, 0, 0);
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			log(e.toString());
		}

		return result;
	}

	static IInAppBillingService mService = null;

	public static final int IAB_REQUEST_CODE_BUY = 1001;

	/**
	 * The only writer of mService in this code. It clears mService when the service drops, so
	 * later calls fail inside their own try blocks.
	 */
	static ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			log("create ServiceConnection is NULL");
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			log("create ServiceConnection");
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * Queries prices for a delimited list of product IDs and returns them flattened in the same
	 * delimiter. For example, "a;b" with ";" returns "a;<price of a>;b;<price of b>;", including a
	 * trailing delimiter. split reads delim as a regular expression, but the delimiter is appended
	 * literally to the output.
	 */
	public static String getProductPrice(String listOfPid, String delim) {
		try {
			String[] tmp = listOfPid.split(delim);

			ArrayList<String> skuList = new ArrayList<String>();
			for (int i = 0; i < tmp.length; i++) {
				skuList.add(tmp[i]);
			}

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

			Bundle skuDetails = null;
			// If getSkuDetails throws, skuDetails stays null, so the next read throws and the
			// outer catch returns an empty string.
			try {
				skuDetails = mService.getSkuDetails(3,
						activity.getPackageName(), "inapp", querySkus);
			} catch (Exception e) {
				log("mService.getSkuDetails() exception " + e);
			}

			int responseCode = skuDetails.getInt("RESPONSE_CODE");
			if (responseCode == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				String ret = "";
				for (String thisResponse : responseList) {
					JSONObject object;
					// An entry that fails to parse is skipped, and the remaining entries are still
					// added.
					try {
						object = new JSONObject(thisResponse);

						String sku = object.getString("productId");
						String price = object.getString("price");

						ret += sku;
						ret += delim;
						ret += price;
						ret += delim;

					} catch (JSONException e) {
						e.printStackTrace();
						log(e.toString());
					}
				}

				return ret;
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Reads only the first page of owned purchases, because the continuation token stays null. It
	 * then posts a log request to HOST whether or not that read succeeded.
	 */
	void printPurchased() {
		String continuationToken = null;

		// 인앱 정보를 가져옴
		try {
			Bundle ownedItems = mService.getPurchases(3,
					activity.getPackageName(), "inapp", continuationToken);

			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			if (responseCode == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				log("\nPurchase Data List");
				for (int i = 0; i < purchaseDataList.size(); ++i) {

					JSONObject jo = new JSONObject(purchaseDataList.get(i));
					String orderId = jo.getString("orderId");
					String packageName = jo.getString("productId");

					log(orderId + " : " + packageName);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			log(e.toString());

		}

		AsyncConnection asyncConn = new AsyncConnection() {
			// 결과 처리
			public void onCompleted(String[] result) {
				log("Connection result : " + result[0] + "  " + result[1]);

				if (TextUtils.isEmpty(result[0])) {
					log("Connection failed");
				}
			}
		};

		asyncConn.post(HOST, "c=ITEM&sc=GET_LOG", "");
	}

	/**
	 * Returns false for null or empty data or an empty signature without building a key. Otherwise
	 * it checks the signature against the base64 public key through Security.
	 */
	public static boolean verifyPurchase(String base64PublicKey,
			String signedData, String signature) {
		if (signedData == null
				|| TextUtils.isEmpty(signature) || TextUtils.isEmpty(signedData)) {
			return false;
		}

		PublicKey key = Security.generatePublicKey(base64PublicKey);
		boolean result = Security.verify(key, signedData, signature);
		return result;
	}

	/**
	 * If any JSON field is missing, the fields not yet read stay empty and the post is still sent.
	 */
	public static void reqeustPurchaseToServer(String purchaseData, String dataSignature,
			String uid) {
		if (purchaseData == null) {
			log("purchaseData == null");
		} else {
			log("purchaseData: " + purchaseData);
			String signature = dataSignature;
			log("signature: " + signature + " " + signature.length());

			// itemName은 json 데이터 중 productId임
			String itemName = "";
			String purchaseToken = "";
			String orderId = "";
			try {
				JSONObject jo = new JSONObject(purchaseData);
				itemName = jo.getString("productId");
				purchaseToken = jo.getString("purchaseToken");
				orderId = jo.getString("orderId");
			} catch (Exception e) {
				log(e.toString());
			}

			// The one-argument URLEncoder.encode uses the platform's default charset.
			String uePurchaseData = URLEncoder.encode(purchaseData);
			String ueSignature = URLEncoder.encode(signature);
			String store = "A";

			// 서버로 영수증 정보 전송
			String postData = "c=ITEM&sc=ADD_LOG" + "&name=" + itemName
							+ "&store=" + store + "&store_order_id=" + orderId + "&store_purchase_data="
							+ uePurchaseData + "&store_purchase_data_signature=" + ueSignature
							+ "&uid=" + uid;

			// The callback needs the purchase token to consume the item, so setUserData hands it
			// over before post is called.
			AsyncConnection asyncConn = new AsyncConnection() {
				String purchaseToken = "";

				public void setUserData(String data) {
					purchaseToken = data;
				}

				// 결과 처리
				public void onCompleted(String[] result) {
					log("Connection result : " + result[0] + "  " + result[1]);

					if (result == null || TextUtils.isEmpty(result[0])) {
						log("Connection failed");
					} else {
						try {
							int responseCode = mService.consumePurchase(3,
									activity.getPackageName(), purchaseToken);
							if (responseCode == BILLING_RESPONSE_RESULT_OK) {
								log("consumed");
							} else {
								log("consume failed " + responseCode);
							}
						} catch (Exception e) {
							log("Error consume " + e);
							log(e.toString());
						}
					}

					log("Done onActivityResultRequestBuy");

					// Called after every server reply, whether it failed, was consumed or failed
					// to consume.
					SimpleInAppBillingSession.onCompletedPurchase();
				}
			};

			asyncConn.setUserData(purchaseToken);

			asyncConn.post(HOST, postData, "");
		}
	}

	/**
	 * Sends every owned purchase from the first page to the server, pairing data and signature by
	 * index and stopping at the shorter list. Each item that the server accepts is then consumed
	 * by the callback in reqeustPurchaseToServer.
	 */
	public static void consumeAll(String uid) {
		try {
			log("consumeAll uid: " + uid);
			String continuationToken = null;

			Bundle ownedItems = mService.getPurchases(3,
					activity.getPackageName(), "inapp", continuationToken);

			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			log("consumeAll responseCode: " + responseCode);

			if (responseCode == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems
						.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				log("consumeAll purchaseDataListSize: " + purchaseDataList.size() +
						" signatureListSize: " + signatureList.size());

				for (int i = 0; i < purchaseDataList.size() && i < signatureList.size(); ++i) {
					log("consumeAll reqeustPurchaseToServer index: "
							+ i + " " + purchaseDataList.get(i) + " " + signatureList.get(i));
					reqeustPurchaseToServer(purchaseDataList.get(i), signatureList.get(i), uid);
				}

				log("consumeAll Done");
			}
		} catch (Exception e) {
			log("Error consumeAll " + e);
			e.printStackTrace();
			log(e.toString());
		}
	}

	public static void onActivityResultRequestBuy(int requestCode,
			int resultCode, Intent data, String uid) {
		// A canceled purchase screen can return no intent, which reads as one without extras.
		if (data == null)
			data = new Intent();
		// A missing RESPONSE_CODE extra reads as 0, which equals BILLING_RESPONSE_RESULT_OK. With
		// RESULT_OK, that case goes on to reqeustPurchaseToServer, where null purchase data is
		// only logged.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data
				.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK) {
			if (responseCode == BILLING_RESPONSE_RESULT_OK) {
				reqeustPurchaseToServer(purchaseData, dataSignature, uid);

			} else {
				log(getErrorString(responseCode));
			}
		} else {
			log("Request Buy Failed");
		}

	}

	/**
	 * Requires initialize to have run, because it unbinds through the stored activity.
	 */
	public static void onDestroy() {
		if (mServiceConn != null) {
			activity.unbindService(mServiceConn);
		}
	}

}
